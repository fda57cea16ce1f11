/*
 * Static helpers that decrypt through the session's compatible core, through a block cipher, or
 * through RSA key parts, and read identifiers from the DrmSession singleton. An instance collects
 * bytes with append until digest hashes them. Failures surface as CodedException codes.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMException;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public final class DrmUtils {
    private ByteArrayOutputStream buffer;

    /**
     * Asks the session singleton for a core matching the metadata. Code 672 means no core matched,
     * and a DRMException from the core becomes code 905.
     */
    public static byte[] decryptWithSession(byte[] data, Hashtable metadata)
            throws CodedException {
        LicenseCore session = (LicenseCore) DrmSession.getInstance();
        LicenseCore core = (LicenseCore) session.findCompatibleCore(metadata);
        if (core == null) {
            throw new CodedException(672);
        }
        try {
            return core.decryptContent(data);
        } catch (DRMException e) {
            throw new CodedException(905, e.toString());
        }
    }

    public static byte[] decryptWithKey(byte[] data, byte[] key) {
        BlockCipherWrapper cipher = new BlockCipherWrapper(key, true);
        return cipher.process(data);
    }

    /**
     * Builds KeyMaterial from the parts and runs the RSA cipher's encrypt over data; any exception
     * becomes code 904.
     */
    public static byte[] decryptWithParts(byte[][] keyParts, byte[] data)
            throws CodedException {
        try {
            KeyMaterial keys = new KeyMaterial(keyParts);
            RsaCipher cipher = new RsaCipher(keys);
            return cipher.encrypt(data);
        } catch (Exception e) {
            throw new CodedException(904, e.toString());
        }
    }

    /**
     * Returns the session's model string, and code 906 covers both a missing session and a missing
     * model.
     */
    public static String getPublicKey() throws CodedException {
        DrmSession session = DrmSession.getInstance();
        if (session == null) {
            throw new CodedException(906);
        }
        String publicKey = session.getModel();
        if (publicKey == null) {
            throw new CodedException(906);
        }
        return publicKey;
    }

    /**
     * Repeats the key cyclically to 16 bytes: a 5-byte key becomes bytes 0-4, 0-4, 0-4, then byte
     * 0. A longer key is cut to its first 16 bytes, and an empty key throws ArithmeticException
     * from i % 0.
     */
    private static byte[] padKey(byte[] rawKey) {
        if (rawKey.length != 16) {
            byte[] padded = new byte[16];
            for (int i = 0; i < padded.length; i++) {
                padded[i] = rawKey[i % rawKey.length];
            }
            return padded;
        }
        return rawKey;
    }

    /**
     * Returns the session's secondary id in the platform default charset. Any exception, including
     * a null session or id, yields an empty array.
     */
    public static byte[] getDeviceId() {
        byte[] result = null;
        try {
            DrmSession session = DrmSession.getInstance();
            String deviceId = session.getSecondaryId();
            result = deviceId.getBytes();
        } catch (Exception e) {
            result = new byte[0];
        }
        return result;
    }

    /**
     * Returns the session's getDeviceId value as bytes, or an empty array on any exception.
     */
    public static byte[] getSimId() {
        byte[] result = null;
        try {
            DrmSession session = DrmSession.getInstance();
            String simId = session.getDeviceId();
            result = simId.getBytes();
        } catch (Exception e) {
            result = new byte[0];
        }
        return result;
    }

    /**
     * The buffer is created lazily, so append can follow a digest that cleared it.
     */
    public final void append(byte[] data) {
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
        }
        buffer.write(data, 0, data.length);
    }

    /**
     * Hashes all bytes appended so far with SHA-256 into 32 bytes. Code 990 means nothing was
     * appended. The buffer is then dropped, so the next append starts a new message.
     */
    public final byte[] digest() throws CodedException {
        if (buffer == null || buffer.size() == 0) {
            throw new CodedException(990);
        }
        Sha256 digester = new Sha256();
        byte[] inputData = buffer.toByteArray();
        digester.update(inputData, 0, inputData.length);
        byte[] hash = new byte[32];
        digester.doFinal(hash, 0);
        buffer = null;
        return hash;
    }

    public final byte[] encrypt(byte[] input, byte[] key) {
        // The key is padded to 16 bytes before use, as in decrypt.
        BlockCipherWrapper cipher = new BlockCipherWrapper(0, true, padKey(key));
        return cipher.process(input);
    }

    public final byte[] decrypt(byte[] input, byte[] key) {
        BlockCipherWrapper cipher = new BlockCipherWrapper(0, false, padKey(key));
        return cipher.process(input);
    }
}
