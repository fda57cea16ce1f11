/*
 * Keeps one public key (assKey) and one set of key arrays (assSalt) in static fields shared by
 * every session, and turns them into content decryption. initialize fetches the license bytes,
 * generates and round-trip checks a key pair, encrypts the serialised keys with a 24-byte key
 * built from those bytes and writes them to HeaderStore, reading them back to confirm. invoke
 * later rebuilds the keys from a metadata block in the container or from the stored header, then
 * wraps the container stream in a decrypting stream. Keys taken from a container are dropped again
 * once the stream is built.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class LicenseSession extends LicenseCore {
    private static HexPair assKey;
    private static KeyMaterial assSalt;
    private CryptoOperation source;
    private String defaultMessage;
    private String statusText;
    
    /**
     * Any failure of the operation, or of reading its keys, becomes code 51.
     */
    private final void loadKeyMaterial() throws DRMException {
        try {
            source.execute();
            assSalt = source.getPrivateKey();
            assKey = source.getPublicKey();
        } catch (Exception e) {
            throw new DRMException(51, e.toString());
        }
    }

    private final String getFallbackMessage() {
        return getString(fallbackMessageKey);
    }

    private byte[] fetchLicenseBytes() throws DRMException {
        byte[] fetchedBytes;
        try {
            fetchedBytes = fetchRawBytes();
        } catch (Exception e) {
            statusText = "213 " + e.toString();
            logError(213, statusText);
            throw new DRMException(56, e.toString());
        }
        // Fewer than 4 bytes counts as no license and raises code 11 with the default message; a
        // failing fetch raises code 56.
        if (fetchedBytes == null || fetchedBytes.length < 4) {
            statusText = this.defaultMessage;
            logError(214, statusText);
            throw new DRMException(11, statusText);
        }
        return fetchedBytes;
    }

    private final static void verifyKeyMaterial() throws DRMException {
        try {
            byte[] data = verificationTargetString.getBytes();
            // Passing the text through the public key and then the private key must give it back
            // unchanged; any mismatch or failure clears both keys and raises code 52. Needs
            // loadKeyMaterial to have run first.
            data = new RsaCipher(assKey).encrypt(data);
            data = new RsaCipher(assSalt).encrypt(data);
            if (!new String(data).equals(verificationTargetString))
                throw new Exception(verificationFailedMessage);
        } catch (Exception e) {
            assSalt = null;
            assKey = null;
            throw new DRMException(52, e.toString());
        }
    }

    private final byte[] encryptPayload(String payload) throws DRMException {
        try {
            byte[] rawKey = fetchLicenseBytes();
            rawKey = padKeyTo24(rawKey);
            // Uses the same padded key as parseLicense, with the second argument true here and
            // false there.
            BlockCipherWrapper encryptor = new BlockCipherWrapper(rawKey, true, true);
            byte[] data = payload.getBytes();
            return encryptor.process(data);
        } catch (Exception e) {
            logException(20034, e);
            throw new DRMException(54, e.toString());
        }
    }

    private String parseLicense(byte[] licenseData) {
        String initErrorMsg = null;
        // Null or shorter than 500 bytes is not parsed and returns null, which callers read as
        // success, leaving the keys as they were.
        if (licenseData != null && licenseData.length >= 500) {
            try {
                byte[] licenseKeyBytes = fetchLicenseBytes();
                licenseKeyBytes = padKeyTo24(licenseKeyBytes);
                BlockCipherWrapper decryptor = new BlockCipherWrapper(licenseKeyBytes,
                        false, true);
                byte[] decrypted = decryptor.process(licenseData);
                // lines[0] holds the prefix written by initialize, lines[1] the public key, and
                // the eight key arrays are read from lines[2] to lines[9].
                String[] lines = HexUtil.splitLines(decrypted);
                assKey = new HexPair(lines[1]);
                byte[][] keyTriples = new byte[8][];
                for (int i = 0; i < 8; i++) {
                    byte[] triple = HexUtil.fromHex(lines[i + 2]);
                    keyTriples[i] = triple;
                }
                assSalt = new KeyMaterial(keyTriples);
            } catch (IOException ioe) {
                initErrorMsg = getFallbackMessage();
            } catch (DRMException drme) {
                initErrorMsg = drme.getAdditionalMessage();
            } catch (Exception e) {
                initErrorMsg = getFallbackMessage() + additionalInfoSeparator
                        + e;
            }
        }
        return initErrorMsg;
    }

    private final static String serializeKeys() {
        // Format: the public key, then each key array in hex, each followed by a newline.
        StringBuffer buf = new StringBuffer(assKey.toString()).append('\n');
        byte[][] arr = assSalt.getKeys();
        for (int i = 0; i < arr.length; i++) {
            buf.append(HexUtil.toHex(arr[i])).append('\n');
        }
        return buf.toString();
    }

    protected LicenseSession(CryptoOperation source) {
        this.defaultMessage = defaultErrorMessageText;
        this.source = source;
    }

    private final static byte[] padKeyTo24(byte[] rawKey) {
        // Shorter keys are padded with byte 65 and longer ones cut to their first 24 bytes: 20
        // bytes gain four, 30 lose six.
        if (rawKey.length != 24) {
            byte[] newKey = new byte[24];
            for (int i = 0; i < 24; i++) {
                if (i < rawKey.length)
                    newKey[i] = rawKey[i];
                else
                    newKey[i] = (byte) 65;
                        
            }
            return newKey;
        }
        return rawKey;
    }

    @Override
    public final Object invoke(DrmContainerBase container, Object[] options,
            boolean doParse) throws Exception {
        Hashtable props = container.getProperties();
        InputStream fileReader = container.getStream();
        // Without properties the container stream is returned undecrypted.
        if (props != null) {
            boolean needInit = false;

            DrmSession core;
            String error = null;
            byte[] contentData = null;
            if (getSecondaryCore() == null
                    || props.get(SdcContainerKeys.contentKey) == null) {
                // The result of this first call is discarded; core comes from the second.
                selectCore();
                core = selectCore();
                if (core instanceof LicenseSession) {
                    // If core is not a LicenseSession, nothing is read here and the keys come only
                    // from loadKeys below.
                    contentData = readMetadataBlock(fileReader, props);
                    // Prefixing "" makes a missing type compare as the text null instead of
                    // failing.
                    if (!"subscriptionPlayback".equals(""
                            + props.get("license.type"))
                            && contentData != null && contentData.length > 100) {
                        error = ((LicenseSession) core).parseLicense(contentData);
                        // When parsing fails or the public key does not match, the error is
                        // cleared and the stored header is tried instead.
                        if (error != null || !containsPublicKey(props, core
                                .getModel())) {
                            core.clearError();
                            contentData = HeaderStore.readSecure();
                            error = ((LicenseSession) core)
                                    .parseLicense(contentData);
                        }
                        // Marks the keys as taken from this container so they are cleared once the
                        // stream is built.
                        needInit = true;
                        if (error != null) {
                            logError(210, error);
                            // Cover bytes are read before each failure, as on success, before code
                            // 13 is raised.
                            readCoverBytes(fileReader, props, options);
                            throw new DRMException(13, "");
                        }

                    } else {
                        // Subscription playback, or a metadata block of 100 bytes or less, uses
                        // only the stored header.
                        contentData = HeaderStore.readSecure();
                        error = ((LicenseSession) core).parseLicense(contentData);
                        if (error != null) {
                            logError(219, error);
                            readCoverBytes(fileReader, props, options);
                            throw new DRMException(13, "");
                        }
                    }
                    readCoverBytes(fileReader, props, options);
                }
            } else {
                LicenseSession activeSession = (LicenseSession) getSecondaryCore();
                contentData = activeSession.readMetadataBlock(fileReader, props);
                // An empty metadata block leaves the keys as loaded before; needInit stays false
                // so they are kept.
                if (contentData.length != 0) {
                    error = activeSession.parseLicense(contentData);
                    needInit = true;
                }
                if (error != null) {
                    logError(209, error);
                    readCoverBytes(fileReader, props, options);
                    throw new DRMException(13, "");
                }
                ((LicenseCore) getSecondaryCore()).readCoverBytes(fileReader,
                        props, options);
                core = getSecondaryCore();
            }
            // Fills in keys still missing from the stored header; any message it returns raises
            // code 11.
            error = core.loadKeys();
            if (error != null)
                throw new DRMException(11, error);
            try {
                BlockCipherWrapper cipherWrapper = ((LicenseCore) core).getLicenseKey(
                        props, doParse);
                InputStream contentStream;
                final int minSize = 2048;
                // A positive track.len.public marks that many leading bytes as plain; they pass
                // through a LimitedInputStream and the rest of the same reader is decrypted.
                final int segmentSize = getIntValue("track.len.public", props);
                if (segmentSize > 0) {
                    InputStream[] streams = new InputStream[2];
                    streams[0] = new LimitedInputStream(fileReader, segmentSize);
                    streams[1] = wrapStream(fileReader, cipherWrapper,
                            minSize);
                    contentStream = new ConcatenatedInputStream(streams);
                } else {
                    contentStream = wrapStream(fileReader, cipherWrapper,
                            minSize);
                }
                // The cipher was already taken from the keys, so they can be dropped before the
                // stream is returned.
                if (needInit) {
                    needInit = false;
                    assKey = null;
                    assSalt = null;
                }

                return contentStream;
            } catch (Exception e) {
                // Keys from this container are also dropped when building the stream fails, before
                // rethrowing.
                if (needInit) {
                    assKey = null;
                    assSalt = null;
                }
                throw e;
            }
        }
        return fileReader;
    }

    @Override
    protected final void applyCode(int code) throws Exception {
        switch (code) {
        // Code 1000 forgets the keys and the stored header; every other code does nothing.
        case 1000:
            assKey = null;
            assSalt = null;
            HeaderStore.clearStored();
        default:
            return;
        }
    }

    @Override
    protected final KeyMaterial getSaltBytes() {
        return assSalt;
    }

    public void registerAsCores() {
        setPrimaryCore(this);
        setSecondaryCore(this);
    }

    @Override
    protected final String loadKeys() {
        String initErrorMsg = null;
        // Only reloads when a key is missing; a stored header under 500 bytes returns null and
        // leaves them missing.
        if (assKey == null || assSalt == null) {
            try {
                byte[] contentData = HeaderStore.readSecure();
                initErrorMsg = parseLicense(contentData);
            } catch (IOException ioe) {
                logException(215, ioe);
                initErrorMsg = getFallbackMessage();
            } catch (DRMException drme) {
                logException(216, drme);
                initErrorMsg = drme.getAdditionalMessage();
            } catch (Exception e) {
                logException(217, e);
                initErrorMsg = getFallbackMessage() + additionalInfoSeparator
                        + e;
            }
        }
        return initErrorMsg;
    }

    protected abstract byte[] fetchRawBytes() throws Exception;

    private static InputStream wrapStream(InputStream fileReader,
            BlockCipherWrapper cipherWrapper, int cipherLen) {

        // The decrypting stream is built with a fixed size of 2048.
        return new DecryptingInputStream(fileReader, cipherWrapper.getCipher(), 2048);
    }

    @Override
    protected final void initialize() throws Exception {
        clearError();

        // Called first so a missing or short license fails before any keys are generated;
        // encryptPayload fetches again.
        fetchLicenseBytes();
        loadKeyMaterial();
        verifyKeyMaterial();
        String licenseText = serializedKeysPrefix + serializeKeys();
        byte[] byteBuf = encryptPayload(licenseText);
        HeaderStore.writeSecure(byteBuf);
        // Reads the header back and compares length and every byte; any difference clears both
        // keys and raises an IOException.
        byte[] readBuf = HeaderStore.readSecure();
        if (readBuf.length != byteBuf.length) {
            assSalt = null;
            assKey = null;
            throw new IOException(sizeMismatchMessage + readBuf.length
                    + sizeSeparator + byteBuf.length);
        }
        for (int i = 0; i < byteBuf.length; i++) {
            if (byteBuf[i] != readBuf[i]) {
                assSalt = null;
                assKey = null;
                throw new IOException(contentMismatchMessage);
            }
        }
    }

    @Override
    public final String getModel() {
        // invoke compares this text with the container properties through containsPublicKey.
        return assKey == null ? null : assKey.toString();
    }

    private final static String fallbackMessageKey = StringCipher.decode("MPP.PMY.T");
    private final static String contentMismatchMessage = StringCipher.decode("Oalo6N");
    private final static String verificationText = StringCipher
            .decode("w6gHK3h6NPj_m6qjQ6VH1xW6jZMP6b2M6dBGn6kjY");
    private final static String verificationFailedMessage = StringCipher.decode("Oe4");
    private final static String defaultErrorMessageText = StringCipher
            .decode("mj6BHb2MmbK3BbKjm6CTr");
    private final static String serializedKeysPrefix = StringCipher.decode("kH11n\n");
    private final static String additionalInfoSeparator = StringCipher
            .decode("\n\noPPjP:6");
    private final static String sizeSeparator = StringCipher.decode("!=");
    private final static String sizeMismatchMessage = StringCipher.decode("Oalo6B:6");
    private final static String verificationTargetString = verificationText;
}
