/*
 * Exception that carries an integer error code from the constants below, an optional additional
 * message and an optional wrapped exception. The shorter constructors pass null for the parts they
 * lack and chain to the three-argument one. toString renders the code and, when present, the
 * message.
 */
package com.pv.sdcdrm.client;

import com.pv.sdcdrm.crypto.StringCipher;

/**
 * Exception thrown by and used within the DRM library
 *
 */
public class DRMException extends Exception {

	public static final int FS_CORRUPT = 0;
	
	public static final int IO_ERROR = 5;
	
	public static final int AES_ERROR = 6;
	
	public static final int RSA_ERROR = 7;
	
	public static final int RSA_DECRYPT_ERROR = 8;
	
	public static final int CORRUPTED_CONTAINER = 9;
	
	public static final int LICENSE_NOT_VALID = 10;
	
	public static final int NO_AUTHENTICATION = 11;
	
	public static final int TRACK_DOWNLOADED_WITH_OTHER_SIM = 13;
	
	public static final int INVALID_SUBSCRIPTION_RENTAL_LICENSE = 14;
	
	public static final int INVALID_KEYPAIR_FILE = 52;
	
	public static final int HARDWARE_ANCHOR_ERROR =73;
	
	public static final int HARDWARE_ANCHOR_SECURITY_ERROR = 74;
	
	
	
	/**
	 * toString joins these. It writes labelPrefix and the code, then adds separatorMarker, the
	 * message and closeMarker only when additionalMessage is non-empty. Code 9 with message "x"
	 * gives labelPrefix+"9"+separatorMarker+"x"+closeMarker. With a null or empty message it gives
	 * just labelPrefix+"9".
	 */
	private static final String labelPrefix = StringCipher.decrypt("Ec8oQ3MxbKjm:6");
	private static final String separatorMarker = StringCipher.decrypt("6(");
	private static final String closeMarker = StringCipher.decrypt(")");

	/**
	 * No argument reaches the Exception superclass, so the wrapped exception is available only
	 * through getOrgException, not getCause.
	 */
	private Exception orgException;
	
	private String additionalMessage;
	
	private int errorCode;

	public DRMException(int errorCode) {
		this(errorCode, null);
	}

	public DRMException(int errorCode, String additionalMessage) {
		this(errorCode, additionalMessage, null);
	}

	public DRMException(int errorCode, String additionalMessage,
			Exception exception) {

		this.errorCode = errorCode;
		this.additionalMessage = additionalMessage;
		this.orgException = exception;
	}
	
	public String getAdditionalMessage() {
		return additionalMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Exception getOrgException() {
		return orgException;
	}
	
	@Override
	public String toString() {
		String ret = labelPrefix + errorCode;
		
		if(additionalMessage != null && additionalMessage.length() > 0)
			ret += separatorMarker + additionalMessage + closeMarker;
		
		return ret;
	}

}
