/*
 * Offers MD5, SHA-256 and RSA operations that take their arguments from an OperandStack and push
 * their results back onto it. Each public method pops its operands, calls a private helper that
 * builds a fresh digest or cipher, and pushes the output. Callers must therefore push operands in
 * the reverse of the pop order.
 */
package com.pv.sdcdrm.crypto;

public final class CryptoOperations {

    private static byte[] digestMd5(final byte[] bytes) {
        return new MD5Digest().digest(bytes);
    }

    public final void md5Digest(OperandStack opStack) throws CodedException {
        opStack.pushBytes(digestMd5(opStack.popBytes()));
    }

    /**
     * Runs the whole array through PKCS padding and RSA as one block. The key is flagged
     * non-private here, unlike in decryptRsa.
     */
    private static byte[] encryptRsa(final byte[] modulus, final byte[] exponent, final byte[] data) {
        final PkcsPaddedCipher cypher = new PkcsPaddedCipher(new RsaBlockCipher());
        cypher.init(true, new RsaKeyParams(false, new BigNumber(modulus), new BigNumber(exponent)));
        return cypher.processBlock(data, 0, data.length);
    }

    private static byte[][] newRsaKeys(final int publicExponent, final int strength) {
        final RsaKeyGenerationParams generationParams = new RsaKeyGenerationParams(new BigNumber(publicExponent), new DigestRandom(), strength, 100);
        new RsaKeyGenerator();
        final RsaPrivateCrtParams params = (RsaPrivateCrtParams) RsaKeyGenerator.generateKeyPair(generationParams, 20).getPrivate();
        return new byte[][]{params.getModulus().toByteArray(), params.getPublicExponent().toByteArray(),
                params.getExponent().toByteArray()};
    }

    public final void generateRsaKeys(final OperandStack opStack) throws CodedException {
        // Java evaluates arguments left to right, so the top of the stack is the public exponent
        // and the value below it is the strength.
        final byte[][] keys = newRsaKeys((int) opStack.popLong(), (int) opStack.popLong());
        // Pushes the modulus, then the public exponent, then the exponent that the CRT key passed
        // to its superclass, which leaves that last one on top.
        opStack.pushBytes(keys[0]);
        opStack.pushBytes(keys[1]);
        opStack.pushBytes(keys[2]);
    }

    public final void rsaEncrypt(final OperandStack opStack) throws CodedException {
        // Pops the modulus first, then the exponent, then the data, so the caller pushes data,
        // exponent and modulus in that order.
        opStack.pushBytes(encryptRsa(opStack.popBytes(), opStack.popBytes(), opStack.popBytes()));
    }

    private static byte[] digestSha256(final byte[] bytes) {
        return new Sha256().hash(bytes);
    }

    public final void sha256Digest(final OperandStack opStack) throws CodedException {
        opStack.pushBytes(digestSha256(opStack.popBytes()));
    }

    private static byte[] decryptRsa(final byte[] modulus, final byte[] exponent, final byte[] data) {
        final PkcsPaddedCipher cypher = new PkcsPaddedCipher(new RsaBlockCipher());
        // The key is flagged private here, the same flag that RsaPrivateCrtParams passes along
        // with its private exponent.
        cypher.init(false, new RsaKeyParams(true, new BigNumber(modulus), new BigNumber(exponent)));
        return cypher.processBlock(data, 0, data.length);
    }

    public final void rsaDecrypt(final OperandStack opStack) throws CodedException {
        // Uses the same pop order as rsaEncrypt: modulus on top, then exponent, then data.
        opStack.pushBytes(decryptRsa(opStack.popBytes(), opStack.popBytes(), opStack.popBytes()));
    }

}//CryptoOperations
