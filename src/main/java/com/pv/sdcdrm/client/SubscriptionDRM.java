package com.pv.sdcdrm.client;

import com.pv.sdcdrm.crypto.DrmSession;
import com.pv.sdcdrm.crypto.StringCipher;
import com.pv.sdcdrm.crypto.SubscriptionUpdater;

/**
 * Static access to subscription license handling.
 *
 */
public class SubscriptionDRM {

	private static final String noPublicKeyMessage = StringCipher
			.decrypt("aHNdK36hMn6KW6mHdd");

	private static final String nullArgumentMessage = StringCipher
			.decrypt("HPd6KW6mHdd");

	private static final String notInitializedMessage = StringCipher
			.decrypt("Ec86KW6mHdd");

	/**
	 * Created once when the class loads and shared by all the static methods.
	 */
	private static final DrmSession core = DrmSession.getInstance();

	private SubscriptionDRM() {
		// static access only
	}

	/**
	 * deletes subscription license from device
	 */
	public final static int deleteSubscriptionLicense() {
		return core.deleteLicense();
	}

	/**
	 * get current subscription DRM status
	 */
	public final static int getSubscriptionDRMStatus() {
		return core.getCount();
	}

	/**
	 * get details about current license. <br>
	 * 
	 * @return details as long array
	 */
	public static long[] getSubscriptionDRMStatusDetails() {
		return DrmSession.getUsageLimits();
	}

	/**
	 * initialize subscription update using a synchronous call. <br>
	 * Progress information is sent with the corresponding progress listener.
	 * 
	 * @param sdcContainer
	 *            sdc container
	 * @param progressListener
	 *            listener that will receive status updates during license exchange
	 * @throws Exception
	 *             if something goes wrong
	 */
	public static void updateLicense(String sdcContainer, SubscriptionDownloadListener progressListener)
			throws Exception {

		// check preconditions
		if (sdcContainer == null) {
			// The checks run in order, and each throws IllegalArgumentException before any keys
			// are regenerated or the update starts.
			throw new IllegalArgumentException(nullArgumentMessage);
		}

		if (DrmSession.getInstance() == null) {
			throw new IllegalArgumentException(notInitializedMessage);
		}

		// A null public key means there is none, the same test hasPublicKey uses.
		if (DrmSession.getInstance().getPublicKey() == null) {
			throw new IllegalArgumentException(noPublicKeyMessage);
		}
		
		// Keys are regenerated on every update, after the checks pass and before the updater runs.
		DrmSession.getInstance().refresh();

		//initialize
		new SubscriptionUpdater(sdcContainer,progressListener).update();
	}

	
}
