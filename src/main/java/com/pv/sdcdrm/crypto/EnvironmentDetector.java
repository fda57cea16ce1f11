/*
 * Gathers runtime environment checks into a bit mask: 2 when the process listing yields no names,
 * 4 when this class's simple name has three or more characters, 0x100 when no telephony software
 * version is reported, 0x200 when the app is debuggable and 0x400 when the class name contains a
 * marker string. getFlags recomputes the mask on each call and drops the bits in 0xFF00 when the
 * device identifier read at class load appears in the known identifier list. The Context comes
 * from ProviderHolder's instance, which must be an AndroidDrmProvider.
 */
package com.pv.sdcdrm.crypto;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class EnvironmentDetector {
    private EnvironmentDetector() {
    }

    public static long getFlags() {
        long computedFlags = computeFlags();
        if (identifierKnown) {
            // For example 0x306 becomes 0x006.
            computedFlags &= ~0xff00L;
        }
        return computedFlags;
    }

    private static boolean hasDeviceId(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService("phone");
        if (telephonyManager != null) {
            // False when the phone service is absent or reports no software version.
            return telephonyManager.getDeviceSoftwareVersion() != null;
        }
        return false;
    }

    private final static String readHackSignature() {
        try {
            return DrmSession.getInstance().getDeviceId();
        } catch (Exception e) {
            // Any exception falls back to the default identifier, so the static lookup at class
            // load still completes.
            DrmSession.logError("AndroidHackDetector", errorMessage + e);
            return defaultIdentifier;
        }
    }

    private static boolean isDebuggable(Context ctx) {
        // Bit 2 is ApplicationInfo.FLAG_DEBUGGABLE.
        return (ctx.getApplicationInfo().flags & 2) != 0;
    }

    private static long computeFlags() {
        if (!logged && !constantMatch) {
            logged = true;
            for (int i = 0; i < 5; i++) {
                DrmSession.logInfo("AndroidHackDetector", noticeMessage);
            }
        }
        Context ctx = ((AndroidDrmProvider) ProviderHolder.getInstance())
                .getContext();
        List list = listProcesses();
        long result = 0;
        // A command that fails or prints an unexpected header also leaves the list empty, so it
        // sets this bit too.
        if (list.size() == 0) {
            result |= 2L;
        }
        if (!hasDeviceId(ctx)) {
            result |= 0x100L;
        }
        if (isDebuggable(ctx)) {
            result |= 0x200L;
        }
        if (!hasNoNameMarker()) {
            result |= 0x400L;
        }
        if (!hasShortClassSuffix()) {
            result |= 4L;
        }
        return result;
    }

    private static List listProcesses() {
        ArrayList list = new ArrayList();
        Process proc = null;
        try {
            proc = new ProcessBuilder(listProcessesCommand)
                    .redirectErrorStream(true).start();
            BufferedReader br = new BufferedReader(new InputStreamReader(proc
                    .getInputStream()), 8192);
            String line = br.readLine();
            // Lines are only collected when the first line ends with the expected header suffix.
            if (line != null && line.endsWith(listProcessesHeaderSuffix)) {
                while (true) {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    // Keeps the text after the last space (32) as the name; lines with no space,
                    // or only a leading one, are skipped.
                    int pos = line.lastIndexOf(32);
                    if ((pos > 0) && (pos < line.length())) {
                        list.add(line.substring(pos + 1));
                    }
                }
            }
        } catch (Exception e) {
            // an empty or partial list is returned
        } finally {
            if (proc != null) {
                // Destroyed in every case so no child process outlives the call.
                proc.destroy();
            }
        }
        return list;
    }

    private static boolean hasShortClassSuffix() {
        // Length of the text after the last '.' (46); for a name a.b.cd this is 2.
        return className.length() - className.lastIndexOf(46) - 1 < 3;
    }

    private static boolean hasNoNameMarker() {
        return className.indexOf(nameMarker) == -1;
    }

    private static final String identifierListTail = StringCipher.decode("CrrRfCsTRTIISRT");
    private final static String defaultIdentifier = StringCipher.decode("mHdd");
    private static final String identifierListHead = StringCipher.decode("CSrTRCISRRLffRL");
    private final static String noticeMessage = StringCipher.decode("9pwU 6euO");
    private final static String errorMessage = StringCipher.decode(" E86");

    private static final String listProcessesCommand = StringCipher.decode("xW");

    private final static String nameMarker = StringCipher.decode(".Wk3kP1.");

    private static final String listProcessesHeaderSuffix = StringCipher.decode("ew8o");

    private static boolean optFlag = false;
    private final static String className = new EnvironmentDetector()
            .getClass().getName();
    private static long optLong = 1799;
    private final static boolean constantMatch = 1799L == 1799L;
    private static boolean logged = false;

    private final static String knownIdentifiers = identifierListHead + identifierListTail
            + "228018020033410228021612013923";

    private static boolean identifierKnown;

    static {
        StringCipher.decode("oQ3MxbKjm6PMBkKmY6xPj3MWWMW:6");
        StringCipher.decode("J4aE08a5c0ee7eU");
        StringCipher.decode("0euv90 4wJoE5waa59pwU");
        StringCipher.decode("eu5acu4o  o 5EoJo4JoE");
        StringCipher.decode("euJ5EoX74o59pwU");
        StringCipher.decode("YMbEMZK3M jqb_BPMXMPWKjm=");
        StringCipher.decode("0euv90 4wJoE5Ec859pwU");
        StringCipher.decode("Eov0UUwvpo59pwU");
        StringCipher.decode("wmkPjKkyB3hEMbM3bjP:6");

        // Runs after knownIdentifiers is built; prefixing "" turns a null identifier into the text
        // null before the search.
        identifierKnown = knownIdentifiers.indexOf("" + readHackSignature()) != -1;
    }
}
