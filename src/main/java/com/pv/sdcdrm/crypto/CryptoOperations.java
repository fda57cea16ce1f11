package com.pv.sdcdrm.crypto;

public final class CryptoOperations {

    private static byte[] digestMd5(final byte[] bytes) {
        return new MD5Digest().digest(bytes);
    }

    public final void readDigest(OperandStack opStack) throws CodedException {
        opStack.pushBytes(digestMd5(opStack.popBytes()));
    }

    private static byte[] encryptRsa(final byte[] rawKey, final byte[] modulus, final byte[] data) {
        final PkcsPaddedCipher cypher = new PkcsPaddedCipher(new RsaBlockCipher());
        cypher.init(true, new RsaKeyParams(false, new BigNumber(rawKey), new BigNumber(modulus)));
        return cypher.processBlock(data, 0, data.length);
    }

    private static byte[][] deriveKeys(final int keyLength, final int certainty) {
        final RsaKeyGenerationParams random = new RsaKeyGenerationParams(new BigNumber(keyLength), new DigestRandom(), certainty, 100);
        new RsaKeyGenerator();
        final RsaPrivateCrtParams params = (RsaPrivateCrtParams) RsaKeyGenerator.generateKeyPair(random, 20).getPrivate();
        return new byte[][]{params.getModulus().toByteArray(), params.getPublicExponent().toByteArray(),
                params.getExponent().toByteArray()};
    }

    public final void readKeys(final OperandStack opStack) throws CodedException {
        final byte[][] keys = deriveKeys((int) opStack.popLong(), (int) opStack.popLong());
        opStack.pushBytes(keys[0]);
        opStack.pushBytes(keys[1]);
        opStack.pushBytes(keys[2]);
    }

    public final void readEncrypted(final OperandStack opStack) throws CodedException {
        opStack.pushBytes(encryptRsa(opStack.popBytes(), opStack.popBytes(), opStack.popBytes()));
    }

    private static byte[] digestSha256(final byte[] bytes) {
        return new Sha256().hash(bytes);
    }

    public final void writeDigest(final OperandStack opStack) throws CodedException {
        opStack.pushBytes(digestSha256(opStack.popBytes()));
    }

    private static byte[] decryptRsa(final byte[] rawKey, final byte[] modulus, final byte[] data) {
        final PkcsPaddedCipher cypher = new PkcsPaddedCipher(new RsaBlockCipher());
        cypher.init(false, new RsaKeyParams(true, new BigNumber(rawKey), new BigNumber(modulus)));
        return cypher.processBlock(data, 0, data.length);
    }

    public final void writeEncrypted(final OperandStack opStack) throws CodedException {
        opStack.pushBytes(decryptRsa(opStack.popBytes(), opStack.popBytes(), opStack.popBytes()));
    }

}//CryptoOperations
