/*
 * Runs SubscriptionDRM's licence update against a local LicenseServer that refuses it, then checks
 * the status and details left behind and the deletion of a stored licence. It also checks the
 * preconditions that throw before any request is sent. DrmSession.applyLicense is tested on
 * licences with a wrong length or another device's public key. The listener records each event as
 * a {type, data, status} triple, in order.
 */
package com.pv.sdcdrm.client;

import static org.junit.Assert.*;

import com.pv.sdcdrm.crypto.DrmSession;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.LicenseServer;

/** A subscription update against the licence server's stand-in, the licence's status and deletion. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionDRMTest {
    // the licence's storage name and length key, as the code hides them
    private static final String LICENCE_FILE = " HNW3PKxbKjmcMmbBdpK3MmWM.dK3";
    private static final String LENGTH_KEY = "3jmbBKmMP.dMmYb2.VBZB";

    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<Object[]> events = new ArrayList<>();
    private final SubscriptionDownloadListener listener = (type, data, status) -> events.add(new Object[] {type, data, status});

    @Test
    public void updateIsRefusedByTheLicenceServerAndNoLicenceIsStored() throws Exception {
        DRMAndroidEngine engine = TestDevice.init();
        engine.generateKeyPair();
        // Kept so the test can show that the update replaced the key pair.
        String oldKey = engine.getPublicKey();
        // The server is created with 0, and the URL uses whatever port getPort reports.
        LicenseServer server = new LicenseServer(0);
        String url = "http://127.0.0.1:" + server.getPort() + "/subscription.sdc";
        try {
            SubscriptionDRM.updateLicense(url, listener);
        } finally {
            // Stopped in finally so that a failing update does not leave the port open.
            server.stop();
        }
        assertNotEquals(oldKey, engine.getPublicKey());
        // Two progress events of type 1, with status 10 and then 20, followed by one
        // download-error event.
        assertEquals(3, events.size());
        assertArrayEquals(new Object[] {1, 10}, new Object[] {events.get(0)[0], events.get(0)[2]});
        assertArrayEquals(new Object[] {1, 20}, new Object[] {events.get(1)[0], events.get(1)[2]});
        assertEquals(SubscriptionDownloadListener.EVENT_ERROR_DOWNLOAD, events.get(2)[0]);
        // The error's data is a String array: [1] the URL, [2] the server's status as text, [3]
        // its content type and [4] its reason.
        String[] error = (String[]) events.get(2)[1];
        assertEquals(url, error[1]);
        assertEquals("" + LicenseServer.REFUSED, error[2]);
        assertEquals("text/plain", error[3]);
        assertEquals(LicenseServer.REASON, error[4]);

        // The details array starts with the same status; the remaining values are what this
        // refusal leaves.
        assertEquals(360, SubscriptionDRM.getSubscriptionDRMStatus());
        assertArrayEquals(new long[] {360, 0, 0, 0, 0, 269}, SubscriptionDRM.getSubscriptionDRMStatusDetails());

        // A byte written under the licence's storage name acts as a stored licence; deletion
        // returns 0 and removes it.
        engine.writeToSecureStorage(LICENCE_FILE, new byte[] {1});
        assertEquals(0, SubscriptionDRM.deleteSubscriptionLicense());
        assertFalse(engine.hasInSecureStorage(LICENCE_FILE));
    }

    @Test
    public void preconditionsFailBeforeAnythingIsSent() throws Exception {
        TestDevice.init();
        String url = "http://127.0.0.1:9/subscription.sdc";
        // The checks run in order: a null URL, then a valid URL with no public key, then after
        // TestDevice.device has reset the engine. Each throws IllegalArgumentException, and the
        // listener is never called.
        assertRefused(null);
        assertRefused(url); // no public key
        TestDevice.device(TestDevice.IMEI, TestDevice.IMSI); // no engine
        assertRefused(url);
        assertTrue(events.isEmpty());
    }

    private void assertRefused(String url) throws Exception {
        try {
            SubscriptionDRM.updateLicense(url, listener);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void licenceWithoutItsRightLengthIsNotStored() throws Exception {
        TestDevice.init();
        // applyLicense takes a raw Hashtable of headers and the licence bytes.
        Hashtable headers = new Hashtable();
        DrmSession.applyLicense(headers, new byte[4]);
        // With no headers, status 280; with a length of 5 against 4 bytes, status 281. Neither
        // stores the licence.
        assertEquals(280, SubscriptionDRM.getSubscriptionDRMStatus());
        headers.put(LENGTH_KEY, "5");
        DrmSession.applyLicense(headers, new byte[4]);
        assertEquals(281, SubscriptionDRM.getSubscriptionDRMStatus());
        assertFalse(DRMAndroidEngine.getInstance().hasInSecureStorage(LICENCE_FILE));
    }

    @Test
    public void licenceForAnotherDevicesKeyIsRemoved() throws Exception {
        DRMAndroidEngine engine = TestDevice.init();
        engine.generateKeyPair();
        Hashtable headers = new Hashtable();
        // The length matches the 4 bytes, so the refusal comes from cipher.publicKey.1 not being
        // this device's key, and the licence is removed.
        headers.put(LENGTH_KEY, "4");
        headers.put("container.length.java", "4");
        headers.put("cipher.publicKey.1", "another device's key");
        DrmSession.applyLicense(headers, new byte[4]);
        assertEquals(672, SubscriptionDRM.getSubscriptionDRMStatus());
        assertFalse(engine.hasInSecureStorage(LICENCE_FILE));
    }
}
