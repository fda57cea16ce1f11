package com.pv.sdcdrm.client;

import com.pv.sdcdrm.crypto.DrmSession;
import com.pv.sdcdrm.crypto.SdcMetadataReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class stands for an SDC container with all its header, footer, cover and
 * audio data. It should be consumed by a player application.
 */
public class SDCContainer {

	private InputStream stream;
	/**
	 * Filled on the first getMetadata call. After that, stream is the one returned by openStream,
	 * so the header is read only once.
	 */
	private SdcMetadataReader cachedMetadata;
	private DrmSession drmCore;
	/**
	 * Set by either content method. Both then refuse further calls, so a container yields at most
	 * one wrapped or decrypted stream.
	 */
	private boolean consumed;
	private boolean addSecureBlock = false;

	protected SDCContainer(DrmSession drmCore, InputStream sdcContainer, boolean flag) {
		this.drmCore = drmCore;
		stream = sdcContainer;
		addSecureBlock = flag;
	}

	/**
	 * Add DRM data into the stream; the stream can only be consumed once
	 * 
	 * @return new stream with the DRM data
	 * @throws Exception
	 *             if anything goes wrong
	 */
	public final InputStream addDrmDataToNetworkStream(int[] initVec,
			String tokenURL, int mode) throws Exception {

		// A second content call throws IllegalAccessException.
		if (consumed)
			throw new IllegalAccessException();

		// addDrmData receives the stream returned by getMetadata, not the original.
		SDCContainerMetadata lic = getMetadata();
		consumed = true;
		stream = drmCore.addDrmData(stream, lic.getMetadata(),
				lic.getEncoding(), initVec, tokenURL, mode, addSecureBlock);

		return stream;
	}

	public void close() throws IOException {
		// Closes whichever stream is current, which is the wrapped one after a content call.
		stream.close();
	}

	/**
	 * returns metadata of the container
	 * @throws Exception
	 */
	public SDCContainerMetadata getMetadata() throws Exception {
		if (cachedMetadata != null)
			return cachedMetadata;

		cachedMetadata = new SdcMetadataReader();
		stream = cachedMetadata.openStream(stream);

		return cachedMetadata;
	}

	/**
	 * gets the initialized sdcContainer for plain content and returns a stream
	 * with decrypted content
	 * 
	 * @param playerInfo
	 *            information about the player for decryption
	 * 
	 * @return InputStream to the plain content of the container
	 * @throws Exception
	 *             if decryption is not possible
	 */
	public InputStream getPlainContent(Object[] playerInfo) throws Exception {

		if (consumed)
			throw new IllegalAccessException();

		// Makes sure cachedMetadata and stream both come from openStream before decryption.
		if (cachedMetadata == null)
			getMetadata();

		consumed = true;
		stream = drmCore.openContent(stream, cachedMetadata, playerInfo);
		return stream;
	}
	
}
