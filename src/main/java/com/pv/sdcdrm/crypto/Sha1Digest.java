package com.pv.sdcdrm.crypto;

/**
 * SHA-1 digest. processBlock receives one 4-byte word at a time, and every 16 words (64 bytes) are
 * compressed into the five hash words.
 */
public final class Sha1Digest extends BlockDigest
{
    /*
     * these are the r constants
     */
    private static final int rotate5 = 5;
    private static final int rotate30 = 30;

    static
    {
    	StringCipher.decode(" yw-T");
    }
    
    /*
     * first element of buffer
     */
    private static final int A = 0x67452301;

    /*
     * second element of buffer
     */
    private static final int B = 0xefcdab89;

    /*
     * third element of buffer
     */
    private static final int C = 0x98badcfe;

    /*
     * fourth element of buffer
     */
    private static final int D = 0x10325476;

    /*
     * fifth element of buffer
     */
    private static final int E = 0xC3D2E1F0;

    private int hash0, hash1, hash2, hash3, hash4; /* 5 words holding hash value */

    private int  wordIndex;

    private int[] schedule = new int[80];

    /**
     * Used only with shifts of 1, 5 and 30.
     */
    private static int rotateLeft(int x, int n)
    {
        return (x << n) | (x >>> (32 - n));
    }

    /*
     * f1 - perform Choose - return ((x AND y) OR ((NOT x) AND z))
     */
    private static int choose(int x, int y, int z)
    {
        return (x & y) | ((~x) & z);
    }

    /*
     * f2 - perform Parity - return (x XOR y XOR z)
     */
    private static int parity(int x, int y, int z)
    {
        return x ^ y ^ z;
    }

    /*
     * f3 - perform Majority - return ((x AND y) OR (x AND z) OR (y AND z))
     */
    private static int majority(int x, int y, int z)
    {
        return (x & y) | (x & z) | (y & z);
    }

    /**
     * write a 32-bit word big-endian into the byte array.
     */
    private static void writeWord(int word, byte[] out, int offset)
    {
        out[offset] = (byte) (word >>> 24);
        out[offset + 1] = (byte) (word >>> 16);
        out[offset + 2] = (byte) (word >>> 8);
        out[offset + 3] = (byte) word;
    }

    /**
     * Standard constructor
     */
    public Sha1Digest()
    {
        reset();
    }

    /**
     * Reset the message digest to initial value
     */
    @Override
    public final void reset()
    {
        super.reset();

        /* SHA-1 initialization constants */
        hash0 = A;
        hash1 = B;
        hash2 = C;
        hash3 = D;
        hash4 = E;

        wordIndex = 0;
        for (int i = 0; i != schedule.length; i++)
        {
            schedule[i] = 0;
        }
    }

    // Adjust the hashes
    @Override
    protected final void finishBlock()
    {
        /*
         * expand 16 word block of 16 * 4 = 64 bytes into 80 words
         */
        for (int i = 16; i <= 79; i++)
        {
            // Expands the 16 input words into the 80-word message schedule.
            schedule[i] = rotateLeft((schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16]), 1);
        }

        // These locals shadow the static initial constants A to E. Here they hold the working
        // state copied from the current hash.
        int A = this.hash0;
        int B = this.hash1;
        int C = this.hash2;
        int D = this.hash3;
        int E = this.hash4;

        /*
         * first round of operations set by choose
         */
        for (int i = 0; i <= 19; i++)
        {
            // int addition wraps modulo 2^32, which is exactly what SHA-1 requires.
            int t = rotateLeft(A, rotate5) + choose(B, C, D) + E + schedule[i] + 0x5a827999;
            E = D;
            D = C;
            C = rotateLeft(B, rotate30);
            B = A;
            A = t;
        }

        /*
         * second round of operations set by parity
         */
        for (int i = 20; i <= 39; i++)
        {
            int t = rotateLeft(A, rotate5) + parity(B, C, D) + E + schedule[i] + 0x6ed9eba1;
            E = D;
            D = C;
            C = rotateLeft(B, rotate30);
            B = A;
            A = t;
        }

        /*
         * third round of operations set by majority
         */
        for (int i = 40; i <= 59; i++)
        {
            int t = rotateLeft(A, rotate5) + majority(B, C, D) + E + schedule[i] + 0x8f1bbcdc;
            E = D;
            D = C;
            C = rotateLeft(B, rotate30);
            B = A;
            A = t;
        }

        /*
         * fourth round of operations set by parity
         */
        for (int i = 60; i <= 79; i++)
        {
            int t = rotateLeft(A, rotate5) + parity(B, C, D) + E + schedule[i] + 0xca62c1d6;
            E = D;
            D = C;
            C = rotateLeft(B, rotate30);
            B = A;
            A = t;
        }

        /*
         * add the variables A,B,C,D,E to result buffers
         */
        hash0 += A;
        hash1 += B;
        hash2 += C;
        hash3 += D;
        hash4 += E;

        /*
         * reset the word index
         */
        wordIndex = 0;

        // The schedule is cleared so padding and length words of a following block start from
        // zero.
        for (int i = 0; i != schedule.length; i++)
        {
            schedule[i] = 0;
        }
    }

    /**
     * Reads 4 bytes at inOff as one big-endian word, so bytes 0x61 0x62 0x63 0x80 give 0x61626380.
     * The sixteenth word triggers compression.
     */
    @Override
    protected final void processBlock(byte[] input, int inOff)
    {
        // save each word in schedule[]
        schedule[wordIndex++] =
                ((input[inOff] & 0xff) << 24) |
                        ((input[inOff + 1] & 0xff) << 16) |
                        ((input[inOff + 2] & 0xff) << 8) |
                        ((input[inOff + 3] & 0xff));

        // Indicate that we've used up all the words
        if (wordIndex == 16)
        {
            finishBlock();
        }
    }

    /**
     * Words 14 and 15 hold the 64-bit length. If 15 words are already filled, the current block is
     * compressed first and the length goes into a fresh zeroed block.
     */
    @Override
    protected final void processLength(long length)
    {
        /*
         * if no room left in the message to add the length, finish the block
         */
        if (wordIndex > 14)
        {
            finishBlock();
        }

        /*
         * add the length of the input before the padding occurred to the end of the block
         */
        schedule[14] = (int)(length >>> 32);
        schedule[15] = (int)(length & 0xffffffff);
    }

    /**
     * Pads the message, writes 20 bytes, and resets so the instance can be reused. Returns 160 / 8
     * = 20.
     */
    public final int finish(byte[] output, int outOff)
    {
        finish();

        /*
         * write the result buffer to the byte array
         */
        writeWord(hash0, output, outOff);
        writeWord(hash1, output, outOff + 4);
        writeWord(hash2, output, outOff + 8);
        writeWord(hash3, output, outOff + 12);
        writeWord(hash4, output, outOff + 16);

        reset();

        return (160 / 8);
    }
}
