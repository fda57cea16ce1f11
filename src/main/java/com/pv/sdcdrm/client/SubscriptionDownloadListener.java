/*
 * Callback for license-update progress: progress is 1, completion 4, and download and upload
 * errors 2 and 3.
 */
package com.pv.sdcdrm.client;

public interface SubscriptionDownloadListener {

	/**
	 * error happened during downloading
	 */
	public static final int EVENT_ERROR_DOWNLOAD = 2;

	/**
	 * error happened during uploading
	 */
	public static final int EVENT_ERROR_UPLOAD = 3;

	public static final int LAST_STEP = 240;
	public static final int EVENT_LICENSE_UPDATE_DONE = 4;
	public static final int EVENT_PROGRESS = 1;
	
	public void handleEvent(int evtType, Object data, int evtData);
	
}
