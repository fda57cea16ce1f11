/*
 * Runs a task off the main thread while a progress dialog that cannot be cancelled shows the
 * current step. AsyncTask drives the order of calls. onPreExecute shows the first message,
 * doInBackground calls run and keeps any exception in mError, onProgressUpdate puts each published
 * step on the dialog and in the log, and onPostExecute closes the dialog before showing either the
 * error dialog or calling onSuccess.
 */
package com.pf.inktera.activities.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.versentbooks.core.Application;
import com.versentbooks.util.ActivityUtil;

/**
 * A background task behind a progress dialog. run() reports its steps through setMessage; an
 * exception from run() is shown in an error dialog, otherwise onSuccess gets the result.
 */
public abstract class Spinner<P, R> extends AsyncTask<P, String, R> {
    private static final String TAG = Application.TAG("Spinner");

    private final Activity mActivity;
    private final ProgressDialog mDialog;
    private final String mMessage;
    /**
     * Only doInBackground sets this. A null value means run returned normally, even when the
     * result itself is null.
     */
    private Exception mError;

    public Spinner(Activity activity, String message) {
        mActivity = activity;
        mMessage = message;
        mDialog = new ProgressDialog(activity);
        mDialog.setCancelable(false);
    }

    protected abstract R run(P... params) throws Exception;

    protected abstract void onSuccess(R result);

    /** May be called from run(): the dialog shows the message. */
    protected void setMessage(String message) {
        publishProgress(message);
    }

    @Override
    protected void onPreExecute() {
        // This goes through onProgressUpdate so the opening message is logged and set the same way
        // as later steps, before the dialog appears.
        onProgressUpdate(mMessage);
        mDialog.show();
    }

    @Override
    protected R doInBackground(P... params) {
        try {
            return run(params);
        } catch (Exception e) {
            Log.e(TAG, "task failed", e);
            mError = e;
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        // Only the first message of each update is used, and setMessage publishes one message at a
        // time.
        Log.i(TAG, messages[0]);
        mDialog.setMessage(messages[0]);
    }

    @Override
    protected void onPostExecute(R result) {
        mDialog.dismiss();
        if (mError != null) {
            // Only the exception's toString reaches the user, and onSuccess is skipped entirely.
            ActivityUtil.showErrorDialog(mActivity, "Error", mError.toString());
        } else {
            onSuccess(result);
        }
    }
}
