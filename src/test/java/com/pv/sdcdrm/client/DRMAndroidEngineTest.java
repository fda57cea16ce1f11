/*
 * Tests the engine singleton on a device that TestDevice prepares by resetting the library's
 * statics first. It covers one init per process, and a missing IMEI failing without leaving an
 * engine behind. It also covers the key pair's life across a simulated restart, reading back the
 * device ids and rejecting a bad IMSI. The last checks are that secure-storage entries are not
 * kept in plain text on disk, and that making the app debuggable sets one bit of the security
 * status.
 */
package com.pv.sdcdrm.client;

import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine, the device key pair, the device ids, secure storage, security. */
@RunWith(RobolectricTestRunner.class)
public class DRMAndroidEngineTest {

    @Test
    public void initReturnsTheOneEngineAndRefusesASecond() throws Exception {
        // One init gives one object, which is at once the Android engine's and the core engine's
        // singleton.
        DRMAndroidEngine engine = TestDevice.init();
        assertTrue(DRMAndroidEngine.isInitialized());
        assertSame(engine, DRMAndroidEngine.getInstance());
        assertSame(engine, DRMCoreEngine.getInstance());
        // A second init in the same process throws IllegalArgumentException, even for a valid
        // application.
        try {
            DRMAndroidEngine.init(RuntimeEnvironment.getApplication());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deviceWithoutImeiIsAHardwareAnchorError() throws Exception {
        // A null IMEI makes init fail with HARDWARE_ANCHOR_ERROR, and isInitialized stays false
        // afterwards.
        try {
            DRMAndroidEngine.init(TestDevice.device(null, TestDevice.IMSI));
            fail();
        } catch (DRMException e) {
            assertEquals(DRMException.HARDWARE_ANCHOR_ERROR, e.getErrorCode());
        }
        assertFalse(DRMAndroidEngine.isInitialized());
    }

    @Test
    public void keyPairIsGeneratedStoredLoadedAndDeleted() throws Exception {
        DRMAndroidEngine engine = TestDevice.init();
        // loadKeyPair returns non-null when there is no stored pair and null when it loaded one,
        // as the asserts at each stage show.
        assertNotNull(engine.loadKeyPair());
        assertFalse(engine.hasPublicKey());

        engine.generateKeyPair();
        String publicKey = engine.getPublicKey();
        assertTrue(engine.hasPublicKey());
        assertNotNull(publicKey);

        // a new process loads the stored pair
        TestDevice.clearLoadedKeys();
        // After clearLoadedKeys drops the in-memory pair, a matching getPublicKey proves that the
        // pair was read back from storage.
        assertNull(engine.loadKeyPair());
        assertEquals(publicKey, engine.getPublicKey());

        engine.deleteKeyPair();
        assertFalse(engine.hasPublicKey());
        assertNull(engine.getPublicKey());
        // After deleteKeyPair nothing is stored, so loadKeyPair is back to its non-null result.
        assertNotNull(engine.loadKeyPair());
    }

    @Test
    public void deviceIds() throws Exception {
        DRMAndroidEngine engine = TestDevice.init();
        // Both ids come straight from the telephony values that TestDevice.device set.
        assertEquals(TestDevice.IMEI, engine.getIMEI());
        assertEquals(TestDevice.IMSI, engine.getIMSI());
        assertEquals(TestDevice.IMSI, engine.getRawIMSI());
    }

    @Test
    public void imsiThatFailsValidationGivesNoRawImsi() throws Exception {
        // "31026000000000x" has 15 characters, but the last one is not a digit; init still
        // succeeds, while both IMSI getters return null.
        DRMAndroidEngine engine = DRMAndroidEngine.init(TestDevice.device(TestDevice.IMEI, "31026000000000x"));
        assertNull(engine.getIMSI());
        assertNull(engine.getRawIMSI());
    }

    @Test
    public void secureStorageKeepsBytesEncrypted() throws Exception {
        DRMAndroidEngine engine = TestDevice.init();
        byte[] data = "account token".getBytes();
        // A missing entry gives false from hasInSecureStorage and null from the read, not an
        // exception.
        assertFalse(engine.hasInSecureStorage("token"));
        assertNull(engine.readFromSecureStorage("token"));

        engine.writeToSecureStorage("token", data);
        assertTrue(engine.hasInSecureStorage("token"));
        assertArrayEquals(data, engine.readFromSecureStorage("token"));
        // The raw file under the storage root does not contain the plain text, yet the read
        // returns the original bytes.
        assertFalse(new String(TestDevice.storedFile("token")).contains("account token"));

        engine.deleteFromSecureStorage("token");
        assertFalse(engine.hasInSecureStorage("token"));
    }

    @Test
    public void securityStatusIsTheDetectorsBitField() throws Exception {
        DRMAndroidEngine engine = TestDevice.init();
        // The status is compared as a bit field: bit 0x200 starts clear.
        long status = engine.getSecurityManager().getSecurityStatus();
        assertEquals(0, status & 0x200);
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Setting FLAG_DEBUGGABLE adds exactly bit 0x200 and leaves every other bit as it was.
        assertEquals(status | 0x200, engine.getSecurityManager().getSecurityStatus());
    }
}
