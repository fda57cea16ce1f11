/*
 * File-backed SecureStorage whose files sit directly under one directory. The first construction
 * fixes that directory for all instances. Each constructor also reads the telephony device and
 * subscriber identifiers and checks their lengths, failing with a DRMException. The identifiers it
 * keeps are what getDeviceId, getSubscriberId and getKeyMaterial return. store, loadBytes and
 * remove report problems as CodedException codes in the 6000s.
 */
package com.pv.sdcdrm.crypto;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pv.sdcdrm.client.DRMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * File-backed storage under the app's private files directory. Each instance also captures the
 * device and subscriber identifiers that getDeviceId, getSubscriberId and getKeyMaterial return.
 */
public final class FileDrmStorage extends SecureStorage {

    private static final String SUBSCRIBER_LOOKUP;
    private static final String SECURITY_FAILURE;
    private static final String UNUSED_MESSAGE_1;
    private static final String REFLECTION_CLASS;
    private static final String UNUSED_MESSAGE_2;
    private static final String STORAGE_SUBDIR;
    private static final String UNUSED_TEXT;
    private static final String UNUSED_MESSAGE_3;
    private static final String LOAD_FAILURE;
    private static final String UNUSED_MESSAGE_4;
    private static final String INVALID_SUBSCRIBER_ID;
    private static final String UNUSED_MESSAGE_5;
    private static final String INVALID_DEVICE_ID;
    private static final String REFLECTION_METHOD;
    private static final String UNUSED_MESSAGE_6;
    private static final String PATH_SEPARATOR;
    /**
     * Static and set once, by the first constructor's Context; later contexts do not change it.
     */
    private static String storageRoot;
    private static boolean warningShown = false;
    private String deviceId;
    private String subscriberId;

    public FileDrmStorage(Context context) throws DRMException {
        // Only the first construction computes the root and creates the directory with mkdirs. Its
        // result is not checked, so a failure shows up later as a store or load error.
        if (storageRoot == null) {
            storageRoot = context.getFilesDir().getAbsolutePath() + STORAGE_SUBDIR;

            File dir = new File(storageRoot);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        try {
            // "phone" is the value of Context.TELEPHONY_SERVICE.
            TelephonyManager phoneData = (TelephonyManager) context.getSystemService("phone");

            deviceId = phoneData.getDeviceId();
            // A null id or one shorter than 14 characters is rejected with HARDWARE_ANCHOR_ERROR.
            if (deviceId == null || deviceId.length() < 14) {
                throw new DRMException(DRMException.HARDWARE_ANCHOR_ERROR, INVALID_DEVICE_ID + deviceId + "'");
            }

            subscriberId = phoneData.getSubscriberId();
            // A 6-character subscriber id triggers a reflective call to a static String-taking
            // method. Its result replaces the id only if it is exactly 15 characters, and any
            // reflection failure keeps the 6-character id.
            if (subscriberId != null && subscriberId.length() == 6) {
                try {
                    Class<?> factory = Class.forName(REFLECTION_CLASS);
                    Method method = factory.getDeclaredMethod(REFLECTION_METHOD, String.class);
                    String resolved = (String) method.invoke(null, SUBSCRIBER_LOOKUP);
                    if (resolved != null && resolved.length() == 15) {
                        subscriberId = resolved;
                    }
                } catch (Exception ignored) {
                }
            }

            // A null subscriber id passes, and getKeyMaterial then returns an empty array. A
            // non-null id under 15 characters fails, so a 6-character id that was not replaced
            // ends here.
            if (subscriberId != null && subscriberId.length() < 15) {
                throw new DRMException(DRMException.HARDWARE_ANCHOR_ERROR, INVALID_SUBSCRIBER_ID + "'" + subscriberId + "'");
            }
        } catch (SecurityException e) {
            throw new DRMException(DRMException.HARDWARE_ANCHOR_SECURITY_ERROR, SECURITY_FAILURE, e);
        } catch (DRMException e) {
            throw e;
        } catch (Exception e) {
            throw new DRMException(DRMException.HARDWARE_ANCHOR_ERROR, LOAD_FAILURE, e);
        }
    }

    /**
     * Every operation resolves names here, which relies on a constructor having set storageRoot.
     */
    private static final File storageFile(String name) {
        return new File(storageRoot + PATH_SEPARATOR + name);
    }

    @Override
    public final void store(String name, byte[] data) throws CodedException {
        File target = storageFile(name);
        // An existing file is deleted before writing. If the delete fails, the call stops with
        // 6002 and the old content stays.
        if (target.exists() && !target.delete()) {
            throw new CodedException(6002, name);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            out.write(data);
        } catch (IOException e) {
            throw new CodedException(6003, name + " " + e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public final boolean contains(String name) {
        return storageFile(name).exists();
    }

    @Override
    public final String getDeviceId() {
        return deviceId;
    }

    @Override
    public final byte[] loadBytes(String name) throws CodedException {
        File source = storageFile(name);
        // A missing file gives 6004, while an I/O failure while reading gives 6005 with the name.
        if (!source.exists()) {
            throw new CodedException(6004);
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(source);
            return StreamUtil.readFully(in, -1);
        } catch (IOException e) {
            throw new CodedException(6005, name + " " + e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public final String getSubscriberId() {
        return subscriberId;
    }

    @Override
    public final void remove(String name) throws CodedException {
        File target = storageFile(name);
        // Code 6000 means the file is absent, and 6001 means the delete returned false.
        if (!target.exists()) {
            throw new CodedException(6000, name);
        }
        if (!target.delete()) {
            throw new CodedException(6001, name);
        }
    }

    @Override
    public final byte[] getKeyMaterial() {
        // Uses the default charset; a null subscriber id gives an empty array.
        return subscriberId == null ? new byte[0] : subscriberId.getBytes();
    }

    @Override
    public final long getTimestamp() {
        // Returns the flags value from EnvironmentDetector.
        return EnvironmentDetector.getFlags();
    }

    static {
        // Sets every string constant at class load, before any constructor can use STORAGE_SUBDIR
        // or PATH_SEPARATOR.
        SUBSCRIBER_LOOKUP = StringCipher.decode("PKd.78 7");
        SECURITY_FAILURE = StringCipher.decode("Bm32jP6WM3HPKbn6MPPjP");
        UNUSED_MESSAGE_1 = StringCipher.decode("_PKbMaPKZBbM9KdM:6");
        REFLECTION_CLASS = StringCipher.decode("BmkPjKk.jW. nWbM1aPjxMPbKMW");
        UNUSED_MESSAGE_2 = StringCipher.decode("4PMBbMk6xPKZBbMcjjbEKP:6");
        STORAGE_SUBDIR = StringCipher.decode("/xPKZBbM");
        UNUSED_TEXT = StringCipher.decode("Eov0U5ac7XwJo5Ec7Xo57u");
        UNUSED_MESSAGE_3 = StringCipher.decode("kMdMbMaPKZBbM9KdM:6");
        LOAD_FAILURE = StringCipher.decode("Bm32jP6MPPjP");
        UNUSED_MESSAGE_4 = StringCipher.decode("xPKZBbMcjjbEKP:6");
        INVALID_SUBSCRIBER_ID = StringCipher.decode("KmZBdKk6K1WK:6+");
        UNUSED_MESSAGE_5 = StringCipher.decode("PMBkaPKZBbM9KdM:6");
        INVALID_DEVICE_ID = StringCipher.decode("KmZBdKk6K1MK:6'");
        REFLECTION_METHOD = StringCipher.decode("YMb");
        UNUSED_MESSAGE_6 = StringCipher.decode("2BWaPKZBbM9KdM:6");
        PATH_SEPARATOR = StringCipher.decode("/");
    }
}
