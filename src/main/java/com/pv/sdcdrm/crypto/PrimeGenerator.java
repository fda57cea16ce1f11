/*
 * Sieve over odd offsets where bit i stands for 2i+1. The private constructor builds DEFAULT,
 * marking bit 0 and the odd composites below 19200; the public constructor uses DEFAULT's unmarked
 * bits as small odd primes and marks each i for which exp + 2i + 1 is divisible by one of them.
 * findCandidate then tests only unmarked offsets.
 */
package com.pv.sdcdrm.crypto;

final class PrimeGenerator {
    private PrimeGenerator() {
        this.limit = 9600;
        this.bitmap = new long[wordIndex(9600-1)+1];
        int u = 0;
        int v = 1;
        int w = 3;
        mark(u); 
        do {
            // Index v + w stands for 3w, so stepping by w in index steps by 2w in value and marks
            // the odd multiples; for w = 3 it marks 9, 15, 21 and on.
            markMultiples(9600, v + w, w);
            v++;
            v = nextClearBit(9600, v);
            w = v * 2 + 1;
        } while (v > 0 && w < 9600);
    }

    PrimeGenerator(BigNumber exp, int limits) {
        this.bitmap = new long[wordIndex(limits-1)+1];
        this.limit = limits;
        int v = DEFAULT.nextClearBit(DEFAULT.limit, 0);
        int s = v * 2 + 1;
        MutableBigNumber b1 = new MutableBigNumber();
        MutableBigNumber b2 = new MutableBigNumber();
        do {
            b1.copyValue(exp.magnitude);
            b1.divide(s, b2);
            // The word left in b1 after divide is read as exp mod s; correction becomes the
            // smallest odd offset with exp + correction divisible by s. For s = 3 and remainder 1:
            // 2 is even, so 5, giving index 2.
            int correction = s - b1.value[b1.offset];
            if (correction % 2 == 0) {
                correction += s;
            }
            correction--; 
            markMultiples(limits, correction / 2, s);
            v = DEFAULT.nextClearBit(DEFAULT.limit, v + 1);
            s = v * 2 + 1;
        } while (v > 0);
    }

    final BigNumber findCandidate(BigNumber d, int certainty) {
        int p = 1;
        for (int i = 0; i < this.bitmap.length; i++) {
            // Inverting turns unmarked offsets into set bits; whole 64-bit words are scanned, so
            // offsets past limits up to the word end are tried too.
            long b = ~this.bitmap[i];
            for (int j = 0; j < 64; j++) {
                if ((b & 1) == 1) { 
                    BigNumber candidate = d
                            .add(BigNumber.valueOf((long) p));
                    if (candidate.isProbablePrime(certainty)) {
                        return candidate;
                    }
                }
                b >>>= 1;
                p += 2;
            }
        }
        // Null when no unmarked offset passes the primality test.
        return null;
    }

    private static int wordIndex(int bitIndex) {
        return bitIndex >>> 6;
    }

    private int nextClearBit(int upperLimit, int fromIndex) {
        if (fromIndex < upperLimit) {
            while (true) {
                if (!isMarked(fromIndex)) {
                    break;
                }
                ++fromIndex;
                // Gives -1 on reaching upperLimit - 1, which ends both constructor loops.
                if (fromIndex >= upperLimit - 1) {
                    fromIndex = -1;
                    break;
                }
            }
        } else {
            fromIndex = -1;
        }
        return fromIndex;
    }

    private void markMultiples(int upperLimit, int start, int stepsize) {
        while (start < upperLimit) {
            mark(start);
            start += stepsize;
        }
    }

    private static long bitMask(int bitIndex) {
        return 1L << (bitIndex & 63);
    }

    private boolean isMarked(int bitIndex) {
        int i = wordIndex(bitIndex);
        return (bitmap[i] & bitMask(bitIndex)) != 0;
    }

    private void mark(int n) {
        int i = wordIndex(n);
        bitmap[i] |= bitMask(n);
    }


    private int limit;
    private long[] bitmap;

    /**
     * Built at class load; the public constructor reads its primes.
     */
    private static PrimeGenerator DEFAULT = new PrimeGenerator();
}
