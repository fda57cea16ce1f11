/*
 * Sets up a padded block cipher over AES, triple DES or single DES for one direction and runs
 * whole byte arrays through it. Each constructor sets the algorithm flags, the direction and the
 * key parameter, then calls initCipher. initCipher picks the engine from the flags, AES first,
 * then triple DES, then DES, and initialises it once. process then reuses that same cipher on
 * every call.
 */
package com.pv.sdcdrm.crypto;

public final class BlockCipherWrapper {

    private PaddedBlockCipher cipher = null;
    private boolean forEncryption;
    /**
     * This default matters: the two-argument constructor never sets this flag, so it stays true
     * there, and passing useAes false to that constructor yields triple DES.
     */
    private boolean useTripleDes = true;
    private boolean useAes = false;
    private KeyParameter params = null;

    /**
     * Always selects AES with the full key, whatever mode is passed.
     */
    public BlockCipherWrapper(int mode, boolean encrypt, byte[] keyData) {
        this.forEncryption = encrypt;
        useAes = true;
        useTripleDes = false;
        if (!useTripleDes && !useAes) {
            this.params = new KeyParameter(copyPrefix(keyData, 8));
        } else {
            this.params = new KeyParameter(keyData);
        }
        initCipher();
    }

    /**
     * Builds a decrypting cipher with the whole key: AES when useAes is true, otherwise triple DES
     * through the default flag.
     */
    public BlockCipherWrapper(byte[] keyData, boolean useAes) {
        this.useAes = useAes;
        this.forEncryption = false;
        this.params = new KeyParameter(keyData);
        initCipher();
    }

    /**
     * useAes keeps its default false here, so this picks either triple DES with the whole key or
     * single DES with only the first 8 key bytes.
     */
    public BlockCipherWrapper(byte[] keyData, boolean encrypt, boolean useTripleDes) {
        this.useTripleDes = useTripleDes;
        this.forEncryption = encrypt;
        if (useTripleDes) {
            this.params = new KeyParameter(keyData);
        } else {
            this.params = new KeyParameter(copyPrefix(keyData, 8));
        }
        initCipher();
    }

    /**
     * Copies the first length bytes. A shorter array throws ArrayIndexOutOfBoundsException, so a
     * DES key needs at least 8 bytes.
     */
    private static byte[] copyPrefix(byte[] data, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = data[i];
        }
        return result;
    }

    private void initCipher() {
        if (useAes) {
            this.cipher = new PaddedBlockCipher(new AesEngine());
        } else if (useTripleDes) {
            this.cipher = new PaddedBlockCipher(new TripleDesEngine());
        } else {
            this.cipher = new PaddedBlockCipher(new DesEngine());
        }
        // Runs only after params and forEncryption are set, because init reads both.
        this.cipher.init(forEncryption, this.params);
    }

    /**
     * Returns the live cipher, so calls made on it share state with process.
     */
    public final PaddedBlockCipher getCipher() {
        return this.cipher;
    }

    public final byte[] process(byte[] data) {
        // Sizes the output from the cipher's padded length for this input; processBytes returns
        // the count of bytes it wrote.
        byte[] buffer = new byte[this.cipher.paddedLength(data.length)];
        int offset = this.cipher.processBytes(data, 0, data.length, buffer, 0);
        // The final block is flushed only when the processed bytes have not already filled the
        // buffer; finishInto returns the extra count.
        if (offset != buffer.length) {
            offset += this.cipher.finishInto(buffer, offset);
        }
        // When fewer bytes come out than were reserved, the result is copied into an array of
        // exactly that length.
        if (offset < buffer.length) {
            byte[] truncated = new byte[offset];
            for (int i = 0; i < offset; i++) {
                truncated[i] = buffer[i];
            }
            buffer = truncated;
        }
        return buffer;
    }

}//BlockCipherWrapper
