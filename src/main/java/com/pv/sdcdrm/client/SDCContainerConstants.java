/*
 * Keys under which SDC container header values are stored in the metadata table, as read by
 * SDCContainerMetadata, plus the container file extension.
 */
package com.pv.sdcdrm.client;

/**
 * This class contains the constants used as identifiers in the header of every SDC container.
 */
public class SDCContainerConstants {

	public static final String CONTAINER_DATE = "server.date";

	public static final String CONTENT_LEN = "content.len";

	public static final String CONTENT_URL = "content.url";

	/**
	 * getCoverSize returns 0 when this key is missing or not an integer.
	 */
	public static final String COVER_LEN = "cover.length";

	public static final String SERVER_NAME = "server.name";

	public static final String SERVER_VERSION = "server.version";
	
	public static final String TRACK_DATE = "track.date";

	public static final String TRACK_ALBUM = "track.album.name";
	
	public static final String TRACK_ALBUM_NUMBER = "track.album.number";

	public static final String TRACK_ARTIST = "track.artist";

	public static final String TRACK_GENRE = "track.genre";

	public static final String TRACK_ID = "track.id";

	/**
	 * Ciphered length is public plus private ciphered. Plain length is public plus private plain.
	 * Public 1000 and private plain 5000 give 6000.
	 */
	public static final String TRACK_LEN_PRIVATE_CIPHERED = "track.len.private.ciphered";

	public static final String TRACK_LEN_PRIVATE_PLAIN = "track.len.private.plain";

	/**
	 * getInt lets only this key be missing, and then counts it as 0.
	 */
	public static final String TRACK_LEN_PUBLIC = "track.len.public";

	public static final String TRACK_MIME = "track.mime";

	public static final String TRACK_NUMBER = "track.number";

	public static final String TRACK_TITLE = "track.title";
	
	public static final String LICENSE_TYPE = "license.type";
		
	public static final String SL_LICENSE = "subscriptionPlayback";

	public static final String LICENSE_TYPE_PPD = "unlimitedPlayback";
	
	public static final String LICENSE_TYPE_TBL = "timeLimitedPlayback";
	
	/**
	 * When present it is used directly. Otherwise seconds come from plain length divided by
	 * track.playrate with integer division, so 6000/2000 gives 3.
	 */
	public static final String TRACK_LEN_SECONDS = "track.len.seconds";
	
	public static final String CBL_PLAYCOUNT_KEY = "license.playCount";

	public static final String LICENSE_TYPE_CBL = "counterLimitedPlayback";
	
	public static final String TRACK_PLAYRATE = "track.playrate";
	
	public static final String SHOP_GET_LICENSE_URL = "shop.getLicense.url";
	
	public static final String SL_METALICENSE = "subscriptionMetaLicense";

	public static final String SL_STARTDATE = "license.startdate.plain";
	public static final String SL_GRACE_MILLIS = "license.graceperiod";
	public static final String SL_ENDDATE = "license.enddate.plain";
	
	public static final String SL_TRACKING_URL = "license.tracking.url";
	
	/**
	 * The leading dot means it is appended directly to a base name.
	 */
	public static final String CONTAINER_FILE_EXTENSION = ".sdc";
	
	
}
