package com.pv.sdcdrm.client;

import android.app.Application;

import com.pv.sdcdrm.crypto.DrmSession;
import com.pv.sdcdrm.crypto.SdcMetadataReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used for containers and stuff used by Android DRM client application. 
 */
public final class DRMAndroidEngine extends DRMCoreEngine {
	/**
	 * Set only by init and mirrored into the inherited instance field, so both getInstance methods
	 * return the same engine.
	 */
	private static DRMAndroidEngine androidInstance = null;
	
	private DRMAndroidEngine() {
		super(false);
	}
	
	/**
	 * Returns null until init has run.
	 */
	public static DRMAndroidEngine getInstance() {
		return androidInstance;
	}

	/**
	 * create and set instance of Android specific DRM Engine 
	 */
	public static DRMAndroidEngine init(Application application) throws DRMException {
		// Only the first init succeeds. Later calls throw instead of replacing the engine.
		if (androidInstance != null)
			throw new IllegalArgumentException("DRM library already initialized.");
		
		// The logger and provider are set up before the engine is constructed, because the base
		// constructor already calls into DrmSession.
		DrmSession.setLogger(new com.pv.sdcdrm.crypto.LogcatLogger());
			
		com.pv.sdcdrm.crypto.AndroidDrmProvider.create(application);
		
		// Both static fields end up pointing at the one engine.
		instance = androidInstance = new DRMAndroidEngine();
		
		return androidInstance;
	}
	
	public static boolean isInitialized() {
		return androidInstance != null;
	}
	
	/**
	 * retrieve license info within a sdc container
	 */
	public final Object[] getContainerLicenseInfo(File sdcContainer)
			throws FileNotFoundException {
		InputStream in = new BufferedInputStream(new FileInputStream(
				sdcContainer));
		try {
			return drmCore.getLicenseInfo(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
	
	public final SDCContainer openContainer(File sdcContainer)
			throws FileNotFoundException {
		// The opened FileInputStream is now owned by the returned container, and
		// SDCContainer.close closes it.
		return openContainer(new FileInputStream(sdcContainer));
	}

	@Override
	public final SDCContainer openContainer(InputStream sdcContainer) {
		return super.openContainer(sdcContainer);
	}

	/**
	 * read container meta data and return as {@link SDCContainerMetadata} instance
	 */
	public final SDCContainerMetadata readMetadata(File sdcContainerFile)
			throws Exception {
		InputStream fis = new FileInputStream(sdcContainerFile);

		// The file stream is closed in finally, whether reading succeeds or throws.
		try {
			return readMetadataFromStream(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * The reader itself is returned as the metadata object.
	 */
	private static SDCContainerMetadata readMetadataFromStream(InputStream rawIn)
			throws Exception {
		SdcMetadataReader reader = new SdcMetadataReader();
		reader.openStream(rawIn);
		return reader;
	}

	/**
	 * update license for container specified by its container meta data
	 * @param follow license info for new license
	 * @throws Exception
	 */
	public final void updateLicense(File oldContainerName,
			InputStream follow, File newContainerName) throws Exception {
		// The output file is created, or truncated if it exists, before the old container is
		// opened. The nested finally blocks close the input first, then the output.
		OutputStream os = new BufferedOutputStream(new FileOutputStream(newContainerName));
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(oldContainerName));
			SdcMetadataReader metadata = new SdcMetadataReader();
			try {
				// follow is read for its metadata first; updateLicense goes on with the stream
				// openStream returns, which holds the bytes it read past the header.
				InputStream rest = metadata.openStream(follow);
				
				drmCore.updateLicense(is, metadata.getMetadata(), os, rest, metadata.getEncoding());
			} finally {
				is.close();
			}
		} finally {
			os.close();	
		}
	}

	/**
	 * update license for container specified by its container meta data
	 * @param oldContainer container input stream
	 * @param follow license info for new license
	 * @param newContainer
	 * @throws Exception
	 */
	public final void updateLicense(InputStream oldContainer, InputStream follow,
			OutputStream newContainer) throws Exception {
		// Same order as the file variant. These streams belong to the caller and are not closed
		// here.
		SdcMetadataReader metadata = new SdcMetadataReader();
		InputStream rest = metadata.openStream(follow);
		
		drmCore.updateLicense(oldContainer, metadata.getMetadata(), newContainer, rest, metadata.getEncoding());
	}
}
