/*
 * Checks the library's crypto building blocks against the JDK, with plain JUnit. It generates a
 * key pair, round-trips its keys through text and encrypts and decrypts with RSA. It compares
 * BlockCipherWrapper with javax.crypto ECB and PKCS5 padding for triple DES, DES and AES, and
 * checks that ciphers and digests honour their offsets. It also checks that BigNumber makes a
 * probable prime of the requested bit length.
 */
package com.pv.sdcdrm.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoPrimitivesTest {

    /**
     * Parses hex while keeping leading zero bytes: the "01" prefix keeps BigInteger positive and
     * every digit in place, and dropping the first byte removes it. "00ff" becomes 0x0100ff, then
     * {01,00,ff}, then {00,ff}.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** The device key pair as DrmSession makes it; the public text and the stored private parts. */
    @Test(timeout = 60000)
    public void generatedKeyPairSurvivesTextAndEncryptsRoundTrip() throws Exception {
        KeyGenerator generator = new KeyGenerator();
        // 512-bit keys and low strength keep generation within the 60-second timeout.
        generator.useSmallKeys(512);
        generator.setStrengthLow(20);
        generator.execute();
        // A public key rebuilt from its text must print the same text.
        HexPair publicKey = new HexPair(generator.getPublicKey().toString());
        assertEquals(generator.getPublicKey().toString(), publicKey.toString());
        byte[][] parts = generator.getPrivateKey().getKeys();
        for (int i = 0; i < parts.length; i++) {
            // Each private part goes through hex and back before use.
            parts[i] = HexUtil.fromHex(HexUtil.toHex(parts[i]));
        }
        byte[] data = "device key pair check".getBytes();
        byte[] sealed = new RsaCipher(publicKey).encrypt(data);
        // A 512-bit modulus gives 64-byte blocks.
        assertEquals(64, sealed.length);
        // The private key's RsaCipher is also driven through encrypt; the test shows this returns
        // the original data.
        assertArrayEquals(data, new RsaCipher(new KeyMaterial(parts)).encrypt(sealed));
    }

    private static void assertEcb(String algorithm, byte[] key, BlockCipherWrapper encryptor,
            BlockCipherWrapper decryptor) throws Exception {
        byte[] data = "a text of several blocks, not a whole number of them".getBytes();
        // The JDK reference for the same key and data.
        Cipher jdk = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        byte[] sealed = encryptor.process(data);
        assertArrayEquals(jdk.doFinal(data), sealed);
        assertArrayEquals(data, decryptor.process(sealed));
    }

    /** Triple DES (the stored key pair), single DES and AES through BlockCipherWrapper. */
    @Test
    public void blockCipherWrapperMatchesStandardCiphers() throws Exception {
        // A 24-byte key; the DES and AES checks use its first 8 and 16 bytes.
        byte[] des3 = hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
        assertEcb("DESede", des3, new BlockCipherWrapper(des3, true, true),
                new BlockCipherWrapper(des3, false, true));
        byte[] des = Arrays.copyOf(des3, 8);
        // With the last flag false, the wrapper is given all 24 bytes yet matches JDK DES on the
        // first 8.
        assertEcb("DES", des, new BlockCipherWrapper(des3, true, false),
                new BlockCipherWrapper(des3, false, false));
        byte[] aes = Arrays.copyOf(des3, 16);
        assertEcb("AES", aes, new BlockCipherWrapper(0, true, aes), new BlockCipherWrapper(aes, true));
    }

    /** Ciphers and digests read and write at the offsets they are given, not at 0. */
    @Test
    public void offsetsAreHonoured() throws Exception {
        byte[] des3 = hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
        byte[] data = "a text of several blocks".getBytes();
        // The data starts at offset 3 of the input, and the output is written from offset 5, so a
        // cipher that reads or writes at 0 fails the comparison.
        byte[] in = new byte[3 + data.length];
        System.arraycopy(data, 0, in, 3, data.length);
        Cipher jdk = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3, "DESede"));
        byte[] expected = jdk.doFinal(data);

        PaddedBlockCipher padded = new BlockCipherWrapper(des3, true, true).getCipher();
        byte[] out = new byte[5 + expected.length];
        // processBytes returns what it has written so far, and finishInto adds the padded last
        // block after it. 24 data bytes plus a full 8-byte padding block make 32, the JDK's
        // length.
        int n = padded.processBytes(in, 3, data.length, out, 5);
        n += padded.finishInto(out, 5 + n);
        assertEquals(expected.length, n);
        assertArrayEquals(expected, Arrays.copyOfRange(out, 5, out.length));

        // An anonymous subclass whose initializer sets engine and an 8-byte buffer, one triple DES
        // block.
        BlockBufferCipher blocks = new BlockBufferCipher() {
            {
                engine = new TripleDesEngine();
                buffer = new byte[8];
            }
        };
        blocks.init(true, new KeyParameter(des3));
        out = new byte[5 + 16];
        // 20 input bytes give 16 output bytes, two whole blocks; the other 4 stay buffered, and
        // the output matches the first 16 bytes of the JDK result.
        assertEquals(16, blocks.processBytes(in, 3, 20, out, 5));
        assertArrayEquals(Arrays.copyOf(expected, 16), Arrays.copyOfRange(out, 5, out.length));

        Sha1Digest sha1 = new Sha1Digest();
        sha1.update(data, 0, data.length);
        out = new byte[4 + 20];
        // finish writes the 20-byte SHA-1 digest from offset 4, and doFinal below writes the
        // 32-byte SHA-256 digest from offset 4.
        sha1.finish(out, 4);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), Arrays.copyOfRange(out, 4, out.length));
        Sha256 sha256 = new Sha256();
        sha256.update(data, 0, data.length);
        out = new byte[4 + 32];
        sha256.doFinal(out, 4);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), Arrays.copyOfRange(out, 4, out.length));
    }

    @Test(timeout = 30000)
    public void bigNumberMakesProbablePrimeOfBitLength() {
        // 256 bits at certainty 100; the JDK check below uses the same certainty.
        BigNumber prime = new BigNumber(256, 100, new SecureRandom());
        assertEquals(256, prime.bitLength());
        assertTrue(new BigInteger(prime.toByteArray()).isProbablePrime(100));
    }
}
