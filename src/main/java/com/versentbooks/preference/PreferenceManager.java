/*
 * Writes string values into private shared preferences through one singleton.
 */
package com.versentbooks.preference;

import android.content.Context;

import com.versentbooks.core.Application;

/**
 * The app's preferences, kept in the shared preferences file "account" under the preference name.
 */
public class PreferenceManager {
    public static final String PREFS_NAME = "account";

    private static final PreferenceManager sInstance = new PreferenceManager();

    public static PreferenceManager getInstance() {
        return sInstance;
    }

    public void put(AccountPref pref, String value) {
        // apply saves to disk in the background, so put returns without waiting, and later reads
        // in the process already see the value.
        Application.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(pref.name(), value).apply();
    }
}
