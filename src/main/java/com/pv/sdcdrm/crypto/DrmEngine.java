/*
 * Common base for DRM engines. It provides static logging helpers that write to a DrmLogger when
 * one is set, and to standard error or output otherwise. It also holds a lookup table of message
 * strings and a template session. Instance methods encrypt byte payloads into SecureStorage and
 * decrypt them back out. Each stored payload is prefixed with a fixed salt marker before
 * encryption, and loadEncrypted returns data only when that marker reappears after decryption.
 * Subclasses supply device ids, stream wrapping and parsing, key loading and licensing hooks; the
 * secondary id also feeds the storage key.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMException;
import com.pv.sdcdrm.client.DRMSecurityManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class DrmEngine {
	/**
	 * These prefixes and separators are decoded once, when the class loads, and are then reused by
	 * the logging and storage methods.
	 */
	private static final String errorPrefix = StringCipher.decode("occuc:6");
	private static final String separator = StringCipher.decode(":6");
	private static final String messagePrefix = StringCipher.decode("7e9u:6");
	private static final String saltPrefix = StringCipher.decode("WBdb");
	private static final String saltMarker = StringCipher.decode("dhBWkq2BtRg_s*@");
	private static final String publicValue = StringCipher.decode("7 uIIft5T");
	private static final String partSeparator = StringCipher.decode("\n");
	private static final String missingPrefix = StringCipher.decode("7E6=6");
	private static final String errorCodePrefix = StringCipher.decode("Ec86MPPjP6");
    protected static boolean enabled = true;
    /**
     * Set only through setTemplate, which ignores null, so once set it can be replaced but never
     * cleared.
     */
    private static DrmSession template = null;
    private static Hashtable strings = null;
    protected static LicenseManager listener = null;
    protected static DrmLogger logSink = null;
    public static final String PUBLIC_VALUE = publicValue;
    protected String errorMessage = null;
    private DRMSecurityManager securityManager;

    public static void logErrorCode(int code) {
        logErrorDetails(code, null, null);
    }

    public static void logError(int code, String description) {
        logErrorDetails(code, description, null);
    }

    /**
     * Without a log sink, builds one line: the error-code prefix and code, then the message and
     * the throwable, each after a separator, plus a DRMException's wrapped original. A code of 0
     * drops the code part when a message or throwable is present. For example, code 0 with message
     * "x" prints just "x", while code 0 with nothing else still prints the prefix and 0.
     */
    private static void logErrorDetails(int code, String message, Throwable t) {
        if (logSink != null) {
            logSink.logCodeError(code, message, t);
        } else {
            boolean emptyCode = code == 0 && (message != null || t != null);
            String crashReason = emptyCode ? "" : errorCodePrefix + code;
            if (message != null) {
                // Keeps a leading separator off the line when the code part was dropped.
                if (crashReason.length() != 0) {
                    crashReason += partSeparator;
                }
                crashReason += message;
            }

            if (t != null) {
                crashReason += partSeparator + t;
                if (t instanceof DRMException) {
                    Throwable original = ((DRMException) t).getOrgException();
                    if (original != null) {
                        crashReason += partSeparator + original;
                    }
                }
            }

            System.err.println(crashReason);
        }
    }

    public static void logException(int code, Throwable t) {
        logErrorDetails(code, null, t);
    }

    public static void setListener(LicenseManager licenseManager) {
        listener = licenseManager;
    }

    /**
     * Without a sink, prints the error prefix, key, separator and message to standard error;
     * printMessage follows the same shape on standard output.
     */
    public static void printError(String key, String message) {
        if (logSink != null) {
            logSink.logError(key, message);
        } else {
            String logLine = errorPrefix + key + separator + message;
            System.err.println(logLine);
        }
    }

    public static boolean hasString(String key) {
        return strings != null && strings.containsKey(key);
    }

    /**
     * The key is the MD5 of saltPrefix plus the secondary id, encoded with the platform default
     * charset. Changing getSecondaryId changes the key for every stored entry.
     */
    private final byte[] deriveKey() throws Exception {
        MD5Digest digest = new MD5Digest();
        String keyBase = saltPrefix + getSecondaryId();
        byte[] buffer = keyBase.getBytes();
        return digest.digest(buffer);
    }

    /**
     * A missing key, or a missing table, yields the missing-marker prefix, the key and a trailing
     * space instead of null.
     */
    public static String getString(String key) {
        String value;
        if (strings != null) {
            value = (String) strings.get(key);
            if (value != null) {
                return value;
            }
        }
        return missingPrefix + key + " ";
    }

    public static void printMessage(String key, String message) {
        if (logSink != null) {
            logSink.logInfo(key, message);
        } else {
            String logLine = messagePrefix + key + separator + message;
            System.out.println(logLine);
        }
    }

    protected static void setTemplate(DrmSession session) {
        if (session != null) {
            template = session;
        }
    }

    public static void removeCachedEntry(String key) throws Exception {
        SecureStorage.getInstance().remove(key);
    }

    /**
     * Keeps the caller's table itself, so later changes to it show through getString and
     * hasString.
     */
    public static void setStrings(Hashtable dictionary) {
        strings = dictionary;
    }

    /**
     * Encoded with the platform default charset, the same as the key base in deriveKey.
     */
    private static byte[] getSaltBytes() {
        return saltMarker.getBytes();
    }

    public static boolean hasCachedEntry(String key) {
        return SecureStorage.getInstance().contains(key);
    }

    public static Hashtable getStrings() {
        return strings;
    }

    /**
     * Hands out template.selectCore() rather than the stored session itself.
     */
    public static DrmSession getTemplateCore() {
        return template == null ? null : template.selectCore();
    }

    protected abstract InputStream wrapStream(
            InputStream in, Hashtable properties, String encoding, int[] lengths, String url, int contentSize, boolean withSecureBlock) throws Exception;

    protected abstract void transfer(
            InputStream in, Hashtable properties, OutputStream out, InputStream source, String encoding) throws Exception;

    /**
     * Prepends the salt marker to the payload, encrypts the result with the derived key, and
     * stores it under key. Example: a 10-byte payload with an n-byte marker is encrypted as n + 10
     * bytes. The marker lets loadEncrypted reject data decrypted with a different key.
     */
    public final void saveEncrypted(String key, byte[] payload) throws Exception {
        int len = payload.length;
        byte salt[] = getSaltBytes();
        int saltLen = salt.length;

        byte data[] = new byte[saltLen + len];
        System.arraycopy(salt, 0, data, 0, saltLen);
        System.arraycopy(payload, 0, data, saltLen, len);

        byte keyData[] = deriveKey();

        BlockCipherWrapper wrapper = new BlockCipherWrapper(keyData, true, false);
        byte result[] = wrapper.process(data);

        SecureStorage.getInstance().store(key, result);
    }

    /**
     * Does nothing by default; subclasses may read header metadata into properties.
     */
    protected void processHeader(byte[] metadata, Hashtable properties) throws Exception {
    }

    protected abstract Object[] parseStream(InputStream in);

    protected abstract DrmSession selectCore();

    protected abstract void applyCode(int source) throws Exception;

    /**
     * Returns null when nothing is stored under key, or when the decrypted bytes are shorter than
     * the marker or don't start with it (for example, data written under a different key).
     * Otherwise it strips the marker and returns the rest, which may be empty.
     */
    public final byte[] loadEncrypted(String key) throws Exception {
        byte[] output = null;

        if (!hasCachedEntry(key)) {
            return output;
        }

        byte data[] = SecureStorage.getInstance().loadBytes(key);

        byte keyData[] = deriveKey();
        BlockCipherWrapper bc = new BlockCipherWrapper(keyData, false, false);
        byte result[] = bc.process(data);

        int len = result.length;
        byte salt[] = getSaltBytes();
        int saltLen = salt.length;

        // This length check also keeps the comparison loop from reading past a short result.
        if (saltLen <= result.length) {
            boolean foundSalt = true;

            for (int i = 0; i < saltLen; ++i) {
                if (salt[i] != result[i]) {
                    foundSalt = false;
                    break;
                } // if
            } // for

            if (foundSalt) {
                output = new byte[len - saltLen];
                System.arraycopy(result, saltLen, output, 0, len - saltLen);
            } // if
        }

        return output;
    }

    protected abstract boolean usesSecondaryId();

    public abstract String getDeviceId();

    public abstract String getSecondaryId();

    protected abstract String loadKeys();

    protected abstract void initialize() throws Exception;

    public abstract String getModel();

    protected abstract int clearLicense();

    protected abstract int getRevision();

    /**
     * Only the low 8 bits of the status count. For example, 0x100 passes and 0x101 throws
     * SecurityException.
     */
    public final void checkSecurity() throws Exception {
        long securityStatus = getSecurityManager().getSecurityStatus();
        securityStatus &= 0xFF;
        if (securityStatus != 0) {
            throw new SecurityException();
        }
    }

    /**
     * Creates a DefaultSecurityManager bound to this engine on the first call and returns the same
     * one afterwards.
     */
    public final DRMSecurityManager getSecurityManager() {
        if (securityManager == null) {
            securityManager = new DefaultSecurityManager(this);
        }
        return securityManager;
    }

}
