package com.pv.sdcdrm.client;

import com.pv.sdcdrm.crypto.DeviceIdRequest;
import com.pv.sdcdrm.crypto.DrmSession;
import com.pv.sdcdrm.crypto.LicenseManager;
import com.pv.sdcdrm.crypto.SdcEnvelopeReader;
import com.pv.sdcdrm.crypto.StringCipher;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * This class is used by the DRM library client. Use <br>
 * {@link com.pv.sdcdrm.client.DRMAndroidEngine} for containers and stuff used
 * by Android DRM client application
 */
public class DRMCoreEngine {
	/**
	 * This pair is put into the DrmSession config on every construction. configValue is also what
	 * loadKeyPair returns.
	 */
	private static final String configKey = StringCipher
	.decrypt("MPP.PMY.T");
	private static final String configValue = StringCipher
	.decrypt("OMnxBKP6mjb6BZBKdBNdM.");

	/**
	 * Set by the subclass init and stays null until then.
	 */
	protected static DRMCoreEngine instance = null;

	protected DrmSession drmCore;
	/**
	 * Never changed in this class, so every container gets false as its flag.
	 */
	private boolean addSecureBlock = false;

	/**
	 * The steps run in a fixed order: the config is set first, then the two requests run, then
	 * LicenseManager is created. Only after that is the shared session read into drmCore.
	 */
	protected DRMCoreEngine(boolean flag) {
		Hashtable cfg = new Hashtable();
		cfg.put(configKey, configValue);
		DrmSession.setStrings(cfg);
		new DeviceIdRequest(9,
				DrmSession.createKeyGenerator()).execute();
		new SdcEnvelopeReader(DrmSession.getStrings(),
				9, DrmSession.createKeyGenerator())
				.execute();
		new LicenseManager();
		drmCore = DrmSession.getInstance();
	}

	/**
	 * returns the engine instance set at initialization
	 */
	public static DRMCoreEngine getInstance() {
		return instance;
	}

	/**
	 * removes a value from the secure storage of the device
	 * 
	 * @param key -
	 *            key the value is associated with
	 * @throws Exception
	 *             in case of an error during removing the data
	 */
	public void deleteFromSecureStorage(final String key) throws Exception {
		DrmSession.removeCachedEntry(key);
	}

	/**
	 * Deletes existing keypair from storage.
	 */
	public void deleteKeyPair() throws Exception {
		drmCore.runCode(1000);
	}

	/**
	 * Re-/generates DRM keypair.
	 */
	public void generateKeyPair() throws Exception {
		// Keys are generated on the shared session instance, and drmCore is refreshed afterwards.
		DrmSession.getInstance().refresh();
		drmCore.refresh();
	}

	/**
	 * returns the IMEI value of the device
	 */
	public String getIMEI() {
		return (drmCore.getSecondaryId());
	}

	/**
	 * read SIM card IMSI string from device
	 */
	public String getIMSI() throws Exception {
		return drmCore.getDeviceId();
	}

	/**
	 * returns public key string
	 */
	public String getPublicKey() {
		return (drmCore.getPublicKey());
	}

	/**
	 * returns the IMSI string or null if it could not be read
	 */
	public String getRawIMSI() {
		// Any exception from getIMSI is swallowed and reported as null, the same as a null result.
		String ri = null;
		try {
			ri = getIMSI();
		} catch (Exception e) {
			ri = null;
		}

		return ri;
	}

	/**
	 * get current status of device security
	 */
	public final DRMSecurityManager getSecurityManager() {
		return drmCore.getSecurityManager();
	}

	/**
	 * check whether there is an entry for the given key in the secure storage.
	 * 
	 * @param key -
	 *            key to check
	 */
	public boolean hasInSecureStorage(String key) throws Exception {
		return DrmSession.hasCachedEntry(key);
	}

	/**
	 * Checks whether a public key is available.
	 */
	public boolean hasPublicKey() {
		// A public key counts as available exactly when getPublicKey returns non-null.
		return drmCore.getPublicKey() != null;
	}

	/**
	 * reads existing keypair; returns null if it loads, otherwise the configured
	 * value
	 */
	public String loadKeyPair() {
		String ret = drmCore.loadKeyPair();

		// The load result itself is never returned. Its presence only picks configValue over null.
		if (ret != null)
			ret = configValue;

		return ret;
	}

	protected SDCContainer openContainer(InputStream sdcContainer) {
		// Every container shares this engine's session.
		return new SDCContainer(drmCore, sdcContainer, addSecureBlock);
	}

	/**
	 * reads a value from the secure storage of the device
	 * 
	 * @param key -
	 *            key the value is associated with
	 * @throws Exception
	 *             in case of an error during reading the data
	 * @return secure storage data as byte array
	 */
	public byte[] readFromSecureStorage(String key) throws Exception {
		return drmCore.loadEncrypted(key);
	}

	/**
	 * writes a value to the secure storage of the device
	 * 
	 * @param key -
	 *            key to associate data to
	 * @param data -
	 *            data to store
	 * @throws Exception
	 *             in case of an error during saving the data
	 */
	public void writeToSecureStorage(String key, byte[] data) throws Exception {
		drmCore.saveEncrypted(key, data);
	}
}
