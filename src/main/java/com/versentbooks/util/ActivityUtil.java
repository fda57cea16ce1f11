/*
 * Shows a titled error alert whose OK button only closes it. Spinner uses it to report a failed
 * task.
 */
package com.versentbooks.util;

import android.app.Activity;
import android.app.AlertDialog;

public class ActivityUtil {

    public static void showErrorDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
