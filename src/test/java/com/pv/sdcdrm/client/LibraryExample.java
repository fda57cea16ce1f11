/*
 * Runs the library's usual sequence once and prints what it returns. The engine is initialised on
 * a test device, the key pair is generated, and the ids and public key are printed. Two
 * secure-storage entries are written and read back, and the security status is printed in hex.
 * Nothing is asserted; a failing call throws and so fails the run.
 */
package com.pv.sdcdrm.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run on Robolectric's device stand-in:
 * mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        DRMAndroidEngine drm = DRMAndroidEngine.init(TestDevice.device(TestDevice.IMEI, TestDevice.IMSI));
        drm.generateKeyPair();
        System.out.println("IMEI: " + drm.getIMEI());
        System.out.println("IMSI: " + drm.getIMSI());
        System.out.println("Public key: " + drm.getPublicKey());

        // Entries are stored by name; the reads below return the bytes written, decoded with the
        // platform charset.
        drm.writeToSecureStorage("user", "alice".getBytes());
        drm.writeToSecureStorage("token", "0f3a9c".getBytes());
        System.out.println("user: " + new String(drm.readFromSecureStorage("user")));
        System.out.println("token: " + new String(drm.readFromSecureStorage("token")));

        System.out.println("Security status: 0x"
                + Long.toHexString(drm.getSecurityManager().getSecurityStatus()));
    }
}
