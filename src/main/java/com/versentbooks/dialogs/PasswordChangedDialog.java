/*
 * Shows a one-button alert about the changed password. OK has no listener, so tapping it only
 * closes the dialog.
 */
package com.versentbooks.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Tells the user that the account's password was changed.
 */
public class PasswordChangedDialog {

    public static void showDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Password changed")
                .setMessage("Your password has been changed. Please sign in again.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
