/*
 * Sends DRM log output to Android logcat under the fixed tag SDCDRM, with the caller's tag in
 * front of each message.
 */
package com.pv.sdcdrm.crypto;

import android.util.Log;

/**
 * Writes log output to Android logcat.
 */
public final class LogcatLogger implements DrmLogger {

    @Override
    public final void logCodeError(int code, String message, Throwable error) {
        // Builds "ID: code: " only for a non-zero code, then the error text, then the message. For
        // example, code 905 with message "x" logs "ID: 905: x" under tag DRM.
        StringBuffer sb = new StringBuffer();
        if (code != 0) {
            sb.append("ID: ").append(code).append(": ");
        }
        if (error != null) {
            sb.append(error.toString()).append(' ');
        }
        if (message != null) {
            sb.append(message);
        }
        logError("DRM", sb.toString());
    }

    @Override
    public final void logError(String tag, String message) {
        Log.e("SDCDRM", tag + " - " + message);
    }

    @Override
    public final void logInfo(String tag, String message) {
        Log.i("SDCDRM", tag + " - " + message);
    }
}
