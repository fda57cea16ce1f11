/*
 * Checked exception that carries an integer code and optional detail text. toString renders it as
 * a decoded prefix, then the code, then the detail after a space when there is one.
 */
package com.pv.sdcdrm.crypto;

public final class CodedException extends Exception {
    private static final String errorPrefix = StringCipher.decrypt("X8oQ3MxbKjm6");
    private String detail = null;
    private int code;

    /**
     * Leaves detail null, so toString prints only the prefix and the code.
     */
    public CodedException(int code) {
        this(code, null);
    }

    public CodedException(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public final int getCode() {
        return this.code;
    }

    public final String toString() {
        String result = errorPrefix + this.code;
        return this.detail != null ? result + " " + this.detail : result;
    }
}
