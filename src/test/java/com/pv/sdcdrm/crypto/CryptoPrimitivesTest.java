package com.pv.sdcdrm.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoPrimitivesTest {

    private static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** D2: the device key pair as DrmSession makes it; the public text and the stored private parts. */
    @Test(timeout = 60000)
    public void generatedKeyPairSurvivesTextAndEncryptsRoundTrip() throws Exception {
        KeyGenerator generator = new KeyGenerator();
        generator.useSmallKeys(512);
        generator.setStrengthLow(20);
        generator.execute();
        HexPair publicKey = new HexPair(generator.getOutputParams().toString());
        assertEquals(generator.getOutputParams().toString(), publicKey.toString());
        byte[][] parts = generator.getInputParams().getKeys();
        for (int i = 0; i < parts.length; i++) {
            parts[i] = HexUtil.fromHex(HexUtil.toHex(parts[i]));
        }
        byte[] data = "device key pair check".getBytes();
        byte[] sealed = new RsaCipher(publicKey).encrypt(data);
        assertEquals(64, sealed.length);
        assertArrayEquals(data, new RsaCipher(new KeyMaterial(parts)).encrypt(sealed));
    }

    private static void assertEcb(String algorithm, byte[] key, BlockCipherWrapper encryptor,
            BlockCipherWrapper decryptor) throws Exception {
        byte[] data = "a text of several blocks, not a whole number of them".getBytes();
        Cipher jdk = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        byte[] sealed = encryptor.process(data);
        assertArrayEquals(jdk.doFinal(data), sealed);
        assertArrayEquals(data, decryptor.process(sealed));
    }

    /** Triple DES (the stored key pair), single DES and AES through BlockCipherWrapper. */
    @Test
    public void blockCipherWrapperMatchesStandardCiphers() throws Exception {
        byte[] des3 = hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
        assertEcb("DESede", des3, new BlockCipherWrapper(des3, true, true),
                new BlockCipherWrapper(des3, false, true));
        byte[] des = Arrays.copyOf(des3, 8);
        assertEcb("DES", des, new BlockCipherWrapper(des3, true, false),
                new BlockCipherWrapper(des3, false, false));
        byte[] aes = Arrays.copyOf(des3, 16);
        assertEcb("AES", aes, new BlockCipherWrapper(0, true, aes), new BlockCipherWrapper(aes, true));
    }

    @Test(timeout = 30000)
    public void bigNumberMakesProbablePrimeOfBitLength() {
        BigNumber prime = new BigNumber(256, 100, new SecureRandom());
        assertEquals(256, prime.bitLength());
        assertTrue(new BigInteger(prime.toByteArray()).isProbablePrime(100));
    }
}
