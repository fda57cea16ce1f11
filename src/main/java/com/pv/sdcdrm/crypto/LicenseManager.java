package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.SDCContainerMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class LicenseManager implements LicenseHandle {

    private static final String TAG_TEXT = StringCipher.decode(" 8p-X8");
    private static final String LOG_TAG = TAG_TEXT;
    private static final String FALLBACK_DECODE_MESSAGE = StringCipher.decode("8MbMPKmY63jmZMPbMk6qPj16T.f6bj6T.L");
    private static final String EXPECTED_PREFIX = StringCipher.decode("<bPB3hKmY");
    private static final String FLAGS_LABEL = StringCipher.decode("31k:6");
    private static final String KEY_SUFFIX = StringCipher.decode("Z1.");
    private static final String LENGTH_KEY = StringCipher.decode("3jmbBKmMP.dMmYb2.VBZB");
    private static final String SECRET_SUFFIX = StringCipher.decode("T");
    private static final String STORAGE_NAME = StringCipher.decode(" HNW3PKxbKjmcMmbBdpK3MmWM.dK3");
    private static final String STORAGE_FILE = STORAGE_NAME;
    private static int instanceCount = 0;
    private int errorCode = 0;
    private BlockCipherWrapper decryptor = null;
    private Hashtable metadata = null;
    private byte[] licenseBytes = null;
    private BytecodeInterpreter engine = null;
    private int payloadVersion = 0;
    private long validity = 0;
    private boolean registered = false;
    private SecureStorage storage;

    public LicenseManager() {
        storage = SecureStorage.getInstance();
        DrmEngine.setListener(this);
    }

    private int readContainer(InputStream input, SDCContainerMetadata metadata) {
        int result = 0x1cf;
        if (errorCode != 0) {
            result = errorCode;
        } else {
            validity = 0;
            byte[] containerData;
            try {
                int expectedLen = metadata.getInt("container.length.java");
                if (expectedLen < 0) {
                    return result;
                }
                byte[] chunk = new byte[8192];
                ByteArrayOutputStream collected = new ByteArrayOutputStream(
                        Math.min(expectedLen, chunk.length));
                int bytesRead = 0;
                while (bytesRead < expectedLen) {
                    int read = input.read(chunk, 0,
                            Math.min(chunk.length, expectedLen - bytesRead));
                    if (read < 0) {
                        break;
                    }
                    collected.write(chunk, 0, read);
                    bytesRead += read;
                }
                if (bytesRead != expectedLen) {
                    return result;
                }
                containerData = collected.toByteArray();
            } catch (Exception e) {
                return result;
            }

            LicenseCore session = (LicenseCore) DrmSession.getInstance();
            LicenseCore core = (LicenseCore) session.findCompatibleCore(this.metadata);
            if (core == null) {
                result = 672;
            } else {
                result = 473;
                byte[] cipherKey = null;
                BlockCipherWrapper decryptor;
                try {
                    if (hasCipherKey(this.metadata)) {
                        String corePublicKey = core.getModel();
                        int i = 1;
                        while (i < 100) {
                            String keyName = "cipher.publicKey." + i;
                            String stored = (String) this.metadata.get(keyName);
                            if (stored == null) {
                                break;
                            }
                            if (!stored.equals(corePublicKey)) {
                                i++;
                            } else {
                                keyName = (String) this.metadata.get("cipher.secretKey." + KEY_SUFFIX + i);
                                cipherKey = HexUtil.fromHex(keyName);
                                break;
                            }
                        }
                    }
                    if (cipherKey == null) {
                        return result;
                    }
                    byte[] decryptedKey = core.decryptContent(cipherKey);
                    decryptor = new BlockCipherWrapper(decryptedKey, true);
                } catch (Exception e) {
                    return result;
                }
                byte[] decrypted = decryptor.process(containerData);
                if (decrypted[0] != 'S' || decrypted[1] != 'D' || decrypted[2] != 'C') {
                    return 478;
                }
                validity = (long) decrypted[3] * 256 + (long) decrypted[4];
                payloadVersion = ((decrypted[5] & 0xFF) << 8) | (decrypted[6] & 0xFF);
                licenseBytes = new byte[decrypted.length - 7];
                System.arraycopy(decrypted, 7, licenseBytes, 0, licenseBytes.length);
                return 0;
            }
        }
        return result;
    }

    private void notifyEngine(int flags) {
        if (engine != null && licenseBytes != null && errorCode == 0) {
            try {
                errorCode = 0;
                engine.run(licenseBytes, payloadVersion, flags);
            } catch (CodedException e) {
                e.printStackTrace();
                DrmSession.logError(LOG_TAG, "5582" + FLAGS_LABEL + flags
                        + " " + e.toString());
                errorCode = e.getCode();
            }
        }
    }

    private static boolean hasCipherKey(Hashtable metadata) {
        return metadata.get("cipher.secretKey." + SECRET_SUFFIX) != null;
    }

    private void clearStorage() {
        try {
            if (storage.contains(STORAGE_FILE)) {
                storage.remove(STORAGE_FILE);
            }
        } catch (CodedException e) {
            if (errorCode == 0) {
                errorCode = 570;
            }
            DrmSession.logError(LOG_TAG, "738266" + e.toString());
        }
    }

    private void loadStored() {
        if (metadata == null && errorCode == 0) {
            try {
                if (!storage.contains(STORAGE_FILE)) {
                    errorCode = 360;
                    return;
                }
                SdcMetadataReader reader = new SdcMetadataReader();
                InputStream stream = reader.openStream(
                        new ByteArrayInputStream(storage.loadBytes(STORAGE_FILE)));
                metadata = reader.getMetadata();
                errorCode = readContainer(stream, reader);
            } catch (Exception e) {
                errorCode = 463;
            }
        }
    }

    private void createEngine() {
        if (engine == null && errorCode == 0) {
            engine = new BytecodeInterpreter(metadata);
        }
    }

    public final synchronized int getStatus() {
        if (errorCode != 0) {
            return errorCode;
        }
        loadStored();
        if (errorCode != 0) {
            return errorCode;
        }
        createEngine();
        if (errorCode != 0) {
            clearStorage();
            return errorCode;
        }
        boolean hasKey = false;
        if (decryptor == null && hasCipherKey(metadata)) {
            notifyEngine(0);
            byte[] authKey = engine.getSavedKey();
            if (errorCode == 0) {
                decryptor = new BlockCipherWrapper(authKey, true);
                hasKey = true;
            }
        }
        if (errorCode != 0) {
            clearStorage();
            return errorCode;
        }
        if (!hasKey) {
            notifyEngine(BytecodeInterpreter.MODE_ONE);
            if (errorCode == 0) {
                notifyEngine(BytecodeInterpreter.MODE_TWO);
            }
        }
        return errorCode;
    }

    public final synchronized BlockCipherWrapper verifyLicense(Hashtable params) {
        if (!registered) {
            registered = true;
            BackgroundTaskRunner runner = BackgroundTaskRunner.getInstance();
            runner.enqueue(this);
        }
        engine.setAltValues(params);
        notifyEngine(BytecodeInterpreter.FLAG_FOUR);
        return decryptor;
    }

    public final synchronized void storeLicense(Hashtable headers, byte[] payload) {
        errorCode = 0;
        decryptor = null;
        metadata = null;
        licenseBytes = null;
        payloadVersion = 0;
        engine = null;

        String lengthStr = (String) headers.get(LENGTH_KEY);
        if (lengthStr == null) {
            errorCode = 280;
            return;
        }
        if (Integer.parseInt(lengthStr) != payload.length) {
            errorCode = 281;
            return;
        }

        String headerBlock = LicenseCore.serializeParams(headers);
        clearStorage();
        if (errorCode != 0) {
            return;
        }

        try {
            byte[] headerBytes = (headerBlock + '\u0000').getBytes(DrmSession.DEFAULT_ENCODING);
            byte[] combined = new byte[headerBytes.length + payload.length];
            System.arraycopy(headerBytes, 0, combined, 0, headerBytes.length);
            System.arraycopy(payload, 0, combined, headerBytes.length, payload.length);
            storage.store(STORAGE_FILE, combined);
        } catch (Exception e) {
            if (errorCode == 0) {
                errorCode = 578;
            }
            DrmSession.logInfo(LOG_TAG, "738265" + STORAGE_FILE);
        }
        if (errorCode != 0) {
            return;
        }

        loadStored();
        createEngine();
        if (errorCode != 0) {
            clearStorage();
            return;
        }

        if (validity >= 262) {
            notifyEngine(BytecodeInterpreter.FLAG_EIGHT);
            if (errorCode != 0) {
                clearStorage();
            } else {
                getStatus();
            }
        } else {
            getStatus();
            if (errorCode == 152) {
                errorCode = 0;
                notifyEngine(BytecodeInterpreter.MODE_TWO);
                if (errorCode == 0) {
                    getStatus();
                }
            }
        }
    }

    public final long[] getLicenseDetails() {
        long[] result = new long[6];
        result[0] = getStatus();
        if (result[0] == 0) {
            result[1] = Long.parseLong((String) metadata.get("license.startdate.plain"));
            result[2] = Long.parseLong((String) metadata.get("license.enddate.plain"));
            result[3] = Long.parseLong((String) metadata.get("license.graceperiod"));
        }
        result[4] = validity;
        result[5] = 269;
        return result;
    }

    public final int clearLicense() {
        decryptor = null;
        try {
            if (storage.contains(STORAGE_FILE)) {
                storage.remove(STORAGE_FILE);
            }
            if (errorCode == 0) {
                errorCode = 360;
            }
        } catch (Exception e) {
            if (errorCode == 0) {
                errorCode = 570;
            }
            DrmSession.logError(LOG_TAG, "738267" + e.toString());
        }
        return 0;
    }

    public final synchronized byte[] readFromContent() {
        notifyEngine(BytecodeInterpreter.FLAG_SIX);
        byte[] result = null;
        if (errorCode != 0) {
            return null;
        }
        result = (byte[]) engine.getRegister(0);
        try {
            byte[] trimmed = new byte[result.length - 7];
            System.arraycopy(result, 7, trimmed, 0, trimmed.length);
            BytecodeInterpreter.rotateBitsLeft(trimmed, trimmed.length, 67);
            String text = new String(trimmed);
            if (!text.startsWith(EXPECTED_PREFIX)) {
                BytecodeInterpreter.rotateBitsLeft(trimmed, trimmed.length, 69);
                DrmSession.logInfo(LOG_TAG, FALLBACK_DECODE_MESSAGE);
            }
            DrmSession.logInfo(LOG_TAG, new String(trimmed));
        } catch (Exception e) {
            DrmSession.logError(LOG_TAG, "9877" + e.toString());
        }
        return result;
    }

    public final void requestRenewal() {
        notifyEngine(BytecodeInterpreter.FLAG_SEVEN);
    }
}
