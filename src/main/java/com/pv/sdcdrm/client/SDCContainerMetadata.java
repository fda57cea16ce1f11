package com.pv.sdcdrm.client;

import com.pv.sdcdrm.crypto.DrmSession;
import com.pv.sdcdrm.crypto.SdcContainerKeys;
import com.pv.sdcdrm.crypto.StringCipher;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class contains all metadata of an SDC container.
 */
public class SDCContainerMetadata {

	private static final String logTagValue = StringCipher.decrypt(" E44jmbBKmMP8MbBkBbB");

	protected static final String logTag = logTagValue;
	
	private static final String videoMimePrefix = StringCipher.decrypt("ZKkMj");

	private static final String errorPrefix = StringCipher.decrypt("aPjxMPbn6");

	private static final String parseErrorSuffix = StringCipher.decrypt("6KWm'b6Bm6KmbMYMP6");

	private static final String notFoundSuffix = StringCipher.decrypt("6mjb6qjHmk6Km63jmbBKmMP");

	
	private static final String encodingMarkerSource = StringCipher.decrypt("Mm3jkKmY=");

	/**
	 * getBytes uses the platform default charset.
	 */
	protected static final byte[] sharedBytes = encodingMarkerSource.getBytes();

	private static final String sharedTextSource = StringCipher
				.decrypt("7 uIIft5T");
	
	protected static final String sharedText = sharedTextSource;
	
	/**
	 * Raw Hashtable of String keys to String values. Subclasses fill it, together with
	 * headerLength and encoding.
	 */
	protected Hashtable metadata = new Hashtable();

	protected int headerLength;
	
	protected String encoding;

	/**
	 * Header length plus the optional keyAlias value plus "container.length.java", which must be
	 * present. Example: 100 + 16 + 2000 = 2116.
	 */
	private final int computeContainerLength() throws Exception {
		int ret = headerLength;

		// keyAlias entry adds to the container length when present
		if (metadata.containsKey(SdcContainerKeys.keyAlias))
			ret += getInt(SdcContainerKeys.keyAlias);

		ret += getInt("container.length.java");

		return ret;
	}

	/**
	 * get integer value from metadata <br>
	 * just a convenience function for the outside world
	 * 
	 * @param key
	 *            property key
	 * @param props
	 *            property table
	 * @return integer value for given property key
	 * @throws exception -
	 *             if something is wrong with the given key
	 */
	public static final int getInt(String key, Hashtable props) throws Exception {
		Object value = props.get(key);
		int ret;

		// A missing key is an error except for TRACK_LEN_PUBLIC, which counts as 0.
		if (value == null) {
			if (key.equals(SDCContainerConstants.TRACK_LEN_PUBLIC)) {
				// this one is allowed to be missing
				ret = 0;
			} else {
				throw new Exception(errorPrefix + key + notFoundSuffix);
			}
		} else {
			try {
				// Integer.parseInt does not trim, unlike getString. Surrounding spaces,
				// non-numeric text or a non-String value all land in the catch and are rethrown
				// with the key named.
				ret = Integer.parseInt((String) value);
			} catch (Exception e) {
				throw new Exception(errorPrefix + key + parseErrorSuffix + e.toString());				
			}
		}

		return ret;
	}

	public final void debugMetadata() {
		// Hashtable enumeration order is unspecified, so the log order can vary.
		Enumeration e = metadata.keys();

		while (e.hasMoreElements()) {
			
			String key = (String) e.nextElement();
			
			DrmSession.logInfo(logTag,key  + ": " + metadata.get(key));
		}
	}

	public final String getAlbum() {
		return getString(SDCContainerConstants.TRACK_ALBUM);
	}

	public final String getArtist() {
		return getString(SDCContainerConstants.TRACK_ARTIST);
	}

	/**
	 * Example: container 2116 + public 1000 + private ciphered 50000 = 53116. The sums are int, so
	 * totals above Integer.MAX_VALUE wrap negative.
	 */
	public final int getCalculatedLen() throws Exception {
		return computeContainerLength() + getCipheredContentLength();
	}

	public final int getCipheredContentLength() throws Exception {
		return getInt(SDCContainerConstants.TRACK_LEN_PUBLIC)
				+ getInt(SDCContainerConstants.TRACK_LEN_PRIVATE_CIPHERED);
	}

	/**
	 * Integer division truncates: 480000 / 16000 gives 30. A playrate of 0 throws
	 * ArithmeticException.
	 */
	public final int getContentLengthSeconds() throws Exception {
		if (metadata.containsKey(SDCContainerConstants.TRACK_LEN_SECONDS))
			return getInt(SDCContainerConstants.TRACK_LEN_SECONDS);
		else
			return (getPlainContentLength())
					/ getInt(SDCContainerConstants.TRACK_PLAYRATE);
	}

	/**
	 * get MIME type of content downloaded. <br>
	 * 
	 * @return MIME type
	 */
	public final String getContentMIMEType() {
		return getString(SDCContainerConstants.TRACK_MIME);
	}

	/**
	 * get offset into container to get the cover data
	 * 
	 * @return offset
	 */
	public final int getCoverOffset() {
		// An unparsable keyAlias is ignored, and the offset falls back to headerLength alone.
		// Example: 100 + 16 = 116.
		int ret = 0;

		try {
			if (metadata.containsKey(SdcContainerKeys.keyAlias))
				ret += getInt(SdcContainerKeys.keyAlias);
		} catch (Exception e) {
			// ignored
		}

		return ret + headerLength;
	}

	/**
	 * get size of cover data with in the container
	 * 
	 * @return size in bytes
	 */
	public final int getCoverSize() {
		int ret = 0;

		try {
			ret = getInt(SDCContainerConstants.COVER_LEN);
		} catch (Exception e) {
			// ignored
		}

		return ret;
	}

	/**
	 * get the download size of this chunk. <br>
	 * 
	 * @return download size or -1 if not available
	 */
	public final int getDownloadSize() {
		// -1 keeps a missing or invalid length apart from a real 0.
		int ret = -1;

		try {
			ret = getInt(SDCContainerConstants.CONTENT_LEN);
		} catch (Exception e) {
			/* don't care */
		}

		return ret;
	}

	/**
	 * get the download URL as string
	 * 
	 * @return downloadURL as string
	 */

	public final String getDownloadURL() {
		return getString(SDCContainerConstants.CONTENT_URL);
	}

	/**
	 * get the encoding used for the metadata block contained in this chunk. <br>
	 * 
	 * @return encoding used for creating this metadata
	 */
	public final String getEncoding() {
		return encoding;
	}

	/**
	 * get integer value from metadata
	 * 
	 * @param key
	 *            property key
	 * @return integer value for given property key
	 * @throws exception -
	 *             if something is wrong with the given key
	 */
	public final int getInt(String key) throws Exception {
		return getInt(key, metadata);
	}

	/**
	 * get URL to query for a new license of this track. <br>
	 * 
	 * @return shop.getLicense.url - which is the url for getting a license
	 */
	public final String getLienceUpdateURL() {
		return getString(SDCContainerConstants.SHOP_GET_LICENSE_URL);
	}

	/**
	 * get Hashtable which contains all metadata of the response chunk
	 * 
	 * @return metadata
	 */
	public final Hashtable getMetadata() {
		// Returns the live table, not a copy, so changes show up in this object.
		return metadata;
	}

	/**
	 * get plain size of content of the file - in bytes
	 * 
	 * @return plain content size in bytes
	 * @throws exception -
	 *             if something is wrong with the given key
	 */
	public final int getPlainContentLength() throws Exception {
		// A missing public length counts as 0. The private plain length is required.
		return getInt(SDCContainerConstants.TRACK_LEN_PUBLIC)
				+ getInt(SDCContainerConstants.TRACK_LEN_PRIVATE_PLAIN);
	}

	/**
	 * get string value from metadata
	 * 
	 * @param key
	 *            property key
	 * @return string value for given property key
	 */
	public final String getString(String key) {
		// Returns null for a missing key and trims the value otherwise.
		String ret = (String) metadata.get(key);

		if (ret != null)
			ret = ret.trim();

		return ret;
	}

	public final String getTitle() {
		return getString(SDCContainerConstants.TRACK_TITLE);
	}

	public final String getTrackNr() {
		return getString(SDCContainerConstants.TRACK_NUMBER);
	}

	public final boolean isVideo() {		
		// Needs TRACK_MIME. If it is missing, getString returns null and this call throws
		// NullPointerException.
		return getContentMIMEType().startsWith(videoMimePrefix);
	}
}
