/*
 * Prepares a device for each test as if the library had never run in the process. device() nulls
 * the library's statics through reflection and grants READ_PHONE_STATE. It then sets the IMEI and
 * IMSI on Robolectric's TelephonyManager shadow, and init() builds the engine on that application.
 * clearLoadedKeys and storedFile reach into the same statics to drop the loaded key pair or to
 * read a storage file's raw bytes.
 */
package com.pv.sdcdrm.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's telephony stand-in as the device: an IMEI and an IMSI of 15 digits,
 * READ_PHONE_STATE granted. Each test starts from a process in which the library was never
 * initialised, as an app does.
 */
public final class TestDevice {
    /**
     * Both values are 15 digits; DRMAndroidEngineTest passes null or a non-digit variant instead
     * to reach the error paths.
     */
    public static final String IMEI = "356938035643809";
    public static final String IMSI = "310260000000000";

    /**
     * Each row is a class name and a static field name. storedFile uses row 2, and clearLoadedKeys
     * uses rows 4 and 5, so reordering the rows breaks them; a name that does not exist makes
     * field() throw.
     */
    private static final String[][] STATICS = {
        {"com.pv.sdcdrm.client.DRMAndroidEngine", "androidInstance"},
        {"com.pv.sdcdrm.client.DRMCoreEngine", "instance"},
        {"com.pv.sdcdrm.crypto.FileDrmStorage", "storageRoot"},
        {"com.pv.sdcdrm.crypto.AndroidDrmProvider", "drmTempDirectory"},
        {"com.pv.sdcdrm.crypto.LicenseSession", "assKey"},
        {"com.pv.sdcdrm.crypto.LicenseSession", "assSalt"},
        {"com.pv.sdcdrm.crypto.DrmEngine", "template"},
    };

    private static Field field(String[] s) throws Exception {
        // getDeclaredField finds only fields declared by that class, not inherited ones, and
        // setAccessible lets get and set reach private ones.
        Field f = Class.forName(s[0]).getDeclaredField(s[1]);
        f.setAccessible(true);
        return f;
    }

    /** Forgets the key pair loaded in memory, as a new process would. */
    public static void clearLoadedKeys() throws Exception {
        // A null target in Field.set writes the static field.
        field(STATICS[4]).set(null, null);
        field(STATICS[5]).set(null, null);
    }

    /** The raw bytes of a secure-storage entry as they lie in the app's files. */
    public static byte[] storedFile(String name) throws Exception {
        // The path is the storage root's string form, "/", then the entry name; the root is set
        // only once the engine is initialised.
        return Files.readAllBytes(Paths.get(field(STATICS[2]).get(null) + "/" + name));
    }

    public static Application device(String imei, String imsi) throws Exception {
        // Every static is reset before the device is configured; a previous test's engine would
        // otherwise make init throw IllegalArgumentException.
        for (String[] s : STATICS) {
            field(s).set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
        shadowOf(tm).setSubscriberId(imsi);
        return app;
    }

    public static DRMAndroidEngine init() throws Exception {
        return DRMAndroidEngine.init(device(IMEI, IMSI));
    }
}
