/*
 * Callback interface through which player and DRM events reach a client, each as an event type, an
 * object payload and an integer detail.
 */
package com.pv.sdcdrm.client;

public interface DRMPlayerListener {

	/**
	 * All player errors are negative
	 */
	public static int PLAYER_ERROR_EVT = -2;
	/**
	 * Error events use -1 to -4 and status events use 1 to 8, so the sign of evtType separates
	 * errors from progress.
	 */
	public static int DRM_ERROR_EVT = -3;
	public static int ODS_ERROR_EVT = -1;
	public static int ODS_BAD_REQUEST_EVT = -4;
	public static int CONNECTING_EVT = 1;
	public static int CONNECTED_EVT = 2;
	public static int META_AVAILABLE_EVT = 3;
	public static int DL_PROGRESS_EVT = 4;
	public static int BUFFERING_DONE = 5;
	public static int COVER_AVAIL_EVT = 6;
	public static int PLAYER_AVAIL_EVT = 7;
	public static int PLAYER_STATE_EVT = 8;

	/**
	 * Player states reuse 0 to 9, overlapping the event codes, so they must be read by context.
	 * Interface fields are implicitly static and final.
	 */
	public static int PS_IDLE = 0;
	public static int PS_END = 1;
	public static int PS_ERROR = 2;
	public static int PS_INITIALIZED = 3;
	public static int PS_PREPARING = 4;
	public static int PS_PREPARED = 5;
	public static int PS_STARTED = 6;
	public static int PS_PAUSED = 7;
	public static int PS_STOPPED = 8;
	public static int PS_PLAYBACKCOMPLETE = 9;
	
	public abstract void handleEvent(int evtType, Object data, int evtData);
}
