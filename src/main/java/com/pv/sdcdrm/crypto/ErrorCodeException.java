/*
 * Unchecked exception whose message is a decoded prefix followed directly by the numeric code.
 */
package com.pv.sdcdrm.crypto;

public final class ErrorCodeException extends RuntimeException {

    private static final String messagePrefix;
    static { messagePrefix=StringCipher.decrypt("4Pnxbj6oPPjP6"); }

    public ErrorCodeException(int code) {
        super(messagePrefix+code);
    }//ErrorCodeException

}//ErrorCodeException
