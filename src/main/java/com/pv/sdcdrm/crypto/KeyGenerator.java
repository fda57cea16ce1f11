/*
 * Generates an RSA key pair on execute and keeps it as KeyMaterial for the private CRT values and
 * a HexPair for the public ones. The two setters change the size and strength and must be called
 * before execute; both getters return null until it runs.
 */
package com.pv.sdcdrm.crypto;

import java.security.SecureRandom;
import java.util.Random;

public final class KeyGenerator implements CryptoOperation {

    private KeyMaterial keyParams = null;
    private HexPair publicParams = null;
    private int keySize = 1024;
    private int strength = 0;

    @Override
    public final void execute() throws Exception {
        RsaKeyGenerator generator = new RsaKeyGenerator();

        // RsaKeyGenerationParams gets public exponent 17, a SecureRandom, the key size (1024 by
        // default) and the certainty 100.
        BigNumber publicExponent = new BigNumber(17L);
        Random rng = new SecureRandom();
        int numIterations = 100;

        RsaKeyGenerationParams params = new RsaKeyGenerationParams(
                publicExponent, rng, keySize, numIterations);

        KeyPair keyPair = RsaKeyGenerator.generateKeyPair(params, strength);

        // getPrivate holds the private CRT parameters and getPublic the public ones; swapping them
        // breaks these casts.
        RsaPrivateCrtParams privKey = (RsaPrivateCrtParams) keyPair.getPrivate();
        RsaKeyParams pubKey = (RsaKeyParams) keyPair.getPublic();

        // Eight values in this order: modulus, public exponent, private exponent, p, q, the two
        // CRT exponents and the CRT coefficient.
        keyParams = new KeyMaterial(
                privKey.getModulus().toBytes(),
                privKey.getPublicExponent().toBytes(),
                privKey.getExponent().toBytes(),
                privKey.getPrimeP().toBytes(),
                privKey.getPrimeQ().toBytes(),
                privKey.getExponentP().toBytes(),
                privKey.getExponentQ().toBytes(),
                privKey.getCrtCoefficient().toBytes());

        publicParams = new HexPair(
                pubKey.getModulus().toBytes(),
                pubKey.getExponent().toBytes());
    }

    @Override
    public final KeyMaterial getPrivateKey() {
        return keyParams;
    }

    /**
     * The argument is ignored; any call sets strength to 20, which is passed to generateKeyPair.
     */
    public final void setStrengthLow(int flag) {
        strength = 20;
    }

    /**
     * The argument is ignored; any call sets the key size to 512 bits.
     */
    public final void useSmallKeys(int flag) {
        keySize = 512;
    }

    @Override
    public final HexPair getPublicKey() {
        return publicParams;
    }
}
