/*
 * Logging contract with a coded-error form and tagged error and info forms.
 */
package com.pv.sdcdrm.crypto;

/**
 * DRM logging interface.
 */
public interface DrmLogger {
    void logCodeError(int code, String message, Throwable error);

    void logError(String tag, String message);

    void logInfo(String tag, String message);
}
