/*
 * Wraps a BigInteger so that crypto code gets value-style arithmetic, and each arithmetic method
 * returns a fresh instance. Every constructor ends in the private one, which fills magnitude from
 * the absolute value, so magnitude always agrees with number. MutableBigNumber comes back in
 * through the package constructor and reuses toWords. The prime constructor hands sieving to
 * PrimeGenerator and checks the bit length of each candidate itself.
 */
package com.pv.sdcdrm.crypto;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * An immutable signed integer that hands its arithmetic on to BigInteger. magnitude holds the
 * absolute value as 32-bit words, most significant first.
 */
public final class BigNumber {

    public static final BigNumber ONE = new BigNumber(BigInteger.ONE);

    /**
     * This is package-visible. When number is zero it is an empty array, because zero has
     * bitLength 0.
     */
    final int[] magnitude;
    private final BigInteger number;

    private BigNumber(BigInteger number) {
        this.number = number;
        this.magnitude = toWords(number.abs());
    }

    public BigNumber(byte[] val) {
        this(new BigInteger(val));
    }

    public BigNumber(int signum, byte[] val) {
        this(new BigInteger(signum, val));
    }

    public BigNumber(String val, int radix) {
        this(new BigInteger(val, radix));
    }

    public BigNumber(long val) {
        this(BigInteger.valueOf(val));
    }

    /**
     * sign multiplies the unsigned magnitude: 1 keeps it, -1 negates it, and 0 gives zero.
     */
    BigNumber(MutableBigNumber val, int sign) {
        this(val.toBigInteger().multiply(BigInteger.valueOf(sign)));
    }

    /**
     * A probable prime of bitLength bits. From a random even start with the top bit set, the first
     * offset that PrimeGenerator's sieve leaves and that passes isProbablePrime(certainty) is
     * taken; short lengths are left to BigInteger.
     */
    public BigNumber(int bitLength, int certainty, Random rnd) {
        this(findPrime(bitLength, certainty, rnd));
    }

    private static BigInteger findPrime(int bitLength, int certainty, Random rnd) {
        if (bitLength < 95)
            return new BigInteger(bitLength, certainty, rnd);
        // The search window grows with the size. For 1024 bits it is 1024 / 20 = 51 (integer
        // division), times 64 = 3264.
        int searchLen = bitLength / 20 * 64;
        while (true) {
            // new BigInteger(bitLength, rnd) can come out shorter, so setBit pins the length to
            // exactly bitLength bits.
            BigNumber base = new BigNumber(new BigInteger(bitLength, rnd).setBit(bitLength - 1).clearBit(0));
            BigNumber candidate = new PrimeGenerator(base, searchLen).findCandidate(base, certainty);
            // A null candidate, or one that grew past bitLength bits, is discarded and the loop
            // draws a new start. The loop has no other exit.
            if (candidate != null && candidate.bitLength() == bitLength)
                return candidate.number;
        }
    }

    /**
     * Expects val to be non-negative. It turns the two's-complement bytes into big-endian words,
     * left-padded with zeros. For 256 the bytes are {1, 0} and bitLength is 9, which gives one
     * word and padding {0, 0, 1, 0}. For 2^32 - 1 there are five bytes, with a leading zero sign
     * byte, and len caps the copy at the last four.
     */
    static int[] toWords(BigInteger val) {
        byte[] bytes = val.toByteArray();
        int[] words = new int[(val.bitLength() + 31) / 32];
        byte[] padded = new byte[words.length * 4];
        int len = Math.min(bytes.length, padded.length);
        System.arraycopy(bytes, bytes.length - len, padded, padded.length - len, len);
        // ByteBuffer is big-endian by default, which matches magnitude's order with the most
        // significant word first.
        ByteBuffer.wrap(padded).asIntBuffer().get(words);
        return words;
    }

    public static BigNumber valueOf(long val) {
        return new BigNumber(val);
    }

    public BigNumber add(BigNumber val) {
        return new BigNumber(number.add(val.number));
    }

    public BigNumber subtract(BigNumber val) {
        return new BigNumber(number.subtract(val.number));
    }

    public BigNumber multiply(BigNumber val) {
        return new BigNumber(number.multiply(val.number));
    }

    public BigNumber mod(BigNumber m) {
        return new BigNumber(number.mod(m.number));
    }

    public BigNumber remainder(BigNumber val) {
        return new BigNumber(number.remainder(val.number));
    }

    public BigNumber modPow(BigNumber exponent, BigNumber m) {
        return new BigNumber(number.modPow(exponent.number, m.number));
    }

    public BigNumber modInverse(BigNumber m) {
        return new BigNumber(number.modInverse(m.number));
    }

    public BigNumber gcd(BigNumber val) {
        return new BigNumber(number.gcd(val.number));
    }

    public BigNumber max(BigNumber val) {
        // On a tie, this is returned rather than val.
        return number.compareTo(val.number) >= 0 ? this : val;
    }

    public int bitLength() {
        return number.bitLength();
    }

    public boolean isProbablePrime(int certainty) {
        return number.isProbablePrime(certainty);
    }

    public byte[] toByteArray() {
        return number.toByteArray();
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    @Override
    public boolean equals(Object x) {
        // Equality and hashCode use number only. magnitude is derived from it, so it adds nothing
        // to compare.
        return x instanceof BigNumber && number.equals(((BigNumber) x).number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }

    @Override
    public String toString() {
        return number.toString();
    }

    public String toString(int radix) {
        return number.toString(radix);
    }
}
