/*
 * Gives store screens a title from the subclass at creation. getActivity returns the activity
 * itself, for code written against fragments.
 */
package com.pf.inktera.activities.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the store screens: the title comes from getActionBarTitle().
 */
public abstract class BaseStoreActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside super.onCreate, so a subclass's getActionBarTitle is called before the
        // rest of that subclass's own onCreate body.
        setTitle(getActionBarTitle());
    }

    protected abstract String getActionBarTitle();

    public Activity getActivity() {
        return this;
    }
}
