/*
 * Computes SHA-256 digests on top of BlockDigest, whose update and finish it calls. Input arrives
 * one 32-bit word at a time through processBlock into a 64-entry schedule. Every 16 words,
 * finishBlock expands the schedule and runs the 64 compression rounds into the eight state words.
 * processLength puts the message length in the last two words before the final compression.
 * doFinal writes the state out as 32 big-endian bytes and then resets, so one instance can hash
 * one message after another.
 */
package com.pv.sdcdrm.crypto;

public final class Sha256 extends BlockDigest {

    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    private int stateE;
    private int stateF;
    private int stateG;
    private int stateH;
    private int wordIndex;
    /**
     * Words 0 to 15 hold the current block; finishBlock fills words 16 to 63.
     */
    private int[] schedule = new int[64];

    private static int[] roundConstants;


    static {
        StringCipher.decrypt(" yw-CfL");
        // The standard SHA-256 round constants, one per round, written as signed ints.
        roundConstants = new int[] { 1116352408, 1899447441, -1245643825,
                - 373957723, 961987163, 1508970993,
                -1841331548, -1424204075,- 670586216,
                310598401, 607225278, 1426881987,
                1925078388, -2132889090, -1680079193,
                -1046744716, -459576895, -272742522,
                264347078, 604807628, 770255983,
                1249150122, 1555081692, 1996064986,
                -1740746414, -1473132947, -1341970488,
                -1084653625, -958395405, -710438585,
                113926993,  338241895,  666307205,
                773529912,  1294757372, 1396182291,
                1695183700, 1986661051, -2117940946,
                -1838011259, -1564481375, -1474664885,
                -1035236496, -949202525, -778901479,
                -694614492, -200395387, 275423344,
                430227734,  506948616,  659060556,
                883997877,  958139571,  1322822218,
                1537002063, 1747873779, 1955562222,
                2024104815, -2067236844, -1933114872,
                -1866530822, -1538233109, -1090935817,
                -965641998 };
    }

    /**
     * Loads the initial state, so the instance is ready without a separate reset call.
     */
    public Sha256 () {
        reset();
    }

    private int bigSigma0(int val) {
        return (rotateRight(val, 2) ^ rotateRight(val, 13)) ^ rotateRight(val, 22);
    }

    /**
     * Bits shifted out on the right come back on the left; rotateRight(1, 1) is 0x80000000.
     */
    private static int rotateRight(int val, int amt) {
        return val >>> amt | val << (32 - amt);
    }

    private static int choose(int val, int left, int right) {
        // Each bit of val takes the bit from left where val is set and from right where it is
        // clear. For val 0xF0, left 0xAA and right 0x55 this gives 0xA0 | 0x05 = 0xA5.
        return (val & left) ^ ((val ^ -1) & right);
    }

    /**
     * Writes the word most significant byte first.
     */
    private static void writeWord(int word, byte[] output, int offset) {
        output[offset] = (byte) (word >>> 24);
        output[offset + 1] = (byte) (word >>> 16);
        output[offset + 2] = (byte) (word >>> 8);
        output[offset + 3] = (byte) word;
    }

    private int bigSigma1(int val) {
        return (rotateRight(val, 6) ^ rotateRight(val, 11)) ^ rotateRight(val, 25);
    }

    /**
     * Each result bit is set where at least two of the three inputs have it set; 0b110, 0b101 and
     * 0b011 give 0b111.
     */
    private static int majority(int x, int y, int z) {
        return ((x & y) ^ (x & z)) ^ (y & z);
    }

    private int smallSigma0(int val) {
        return (rotateRight(val, 7) ^ rotateRight(val, 18)) ^ (val >>> 3);
    }

    private int smallSigma1(int val) {
        return (rotateRight(val, 17) ^ rotateRight(val, 19)) ^ (val >>> 10);
    }

    protected final void processLength(long length) {
        // The length needs words 14 and 15. If word 14 is already filled, the block is compressed
        // first and the length goes into the fresh, zeroed schedule.
        if (this.wordIndex > 14) {
            finishBlock();
        }
        // The high 32 bits go in word 14 and the low 32 bits in word 15.
        this.schedule[14] = (int) (length >>> 32);
        this.schedule[15] = (int) (length & 4294967295L);
    }

    protected final void processBlock(byte[] input, int inputOffset) {
        // Packs four input bytes big-endian into the next schedule word; bytes 01 02 03 04 become
        // 0x01020304.
        this.schedule[this.wordIndex++] = ((input[inputOffset] & 255) << 24) | ((input[inputOffset + 1] & 255) << 16) |
                ((input[inputOffset + 2] & 255) << 8) | (input[inputOffset + 3] & 255);
        // A full block of 16 words triggers compression, which sets wordIndex back to 0.
        if (this.wordIndex == 16) {
            finishBlock();
        }
    }

    /**
     * One-shot helper: anything already passed to update is hashed together with data, and the
     * instance is reset afterwards.
     */
    public final byte[] hash(byte[] data) {
        byte[] digest = new byte[32];
        update(data, 0, data.length);
        doFinal(digest, 0);
        return digest;
    }

    public final int doFinal(byte[] output, int outOffset) {
        // The inherited finish() runs before the state words are read out.
        finish();
        writeWord(this.stateA, output, outOffset);
        writeWord(this.stateB, output, outOffset + 4);
        writeWord(this.stateC, output, outOffset + 8);
        writeWord(this.stateD, output, outOffset + 12);
        writeWord(this.stateE, output, outOffset + 16);
        writeWord(this.stateF, output, outOffset + 20);
        writeWord(this.stateG, output, outOffset + 24);
        writeWord(this.stateH, output, outOffset + 28);
        reset();
        return 32;
    }

    /**
     * Restores the standard SHA-256 initial hash values and clears the schedule along with the
     * inherited state.
     */
    public final void reset() {
        super.reset();
        this.stateA = 1779033703;
        this.stateB = -1150833019;
        this.stateC = 1013904242;
        this.stateD = -1521486534;
        this.stateE = 1359893119;
        this.stateF = -1694144372;
        this.stateG = 528734635;
        this.stateH = 1541459225;
        this.wordIndex = 0;
        for (int i = 0; i != this.schedule.length; i++) {
            this.schedule[i] = 0;
        }
    }

    protected final void finishBlock() {
        // Expands the 16 block words to 64 using the two small sigma mixes; int addition wraps
        // modulo 2^32, as the algorithm requires.
        for (int i = 16; i <= 63; i++) {
            this.schedule[i] = ((smallSigma1(this.schedule[i - 2]) + this.schedule[i - 7]) +
                    smallSigma0(this.schedule[i - 15])) + this.schedule[i - 16];
        }
        int localA = this.stateA;
        int localB = this.stateB;
        int localC = this.stateC;
        int localD = this.stateD;
        int localE = this.stateE;
        int localF = this.stateF;
        int localG = this.stateG;
        int localH = this.stateH;
        int i = 0;
        while (i <= 63) {
            // t1 here leaves out the schedule word, which t2 then adds, so t2 is the round's full
            // first temporary.
            int t1 = (((localH + bigSigma1(localE)) + choose(localE, localF, localG)) + roundConstants[i]);
            int t2 = ((this.schedule[i] + t1));
            int a2 = (bigSigma0(localA) + majority(localA, localB, localC));
            i++;
            // The registers shift down one place each round; E and A take the new values.
            localH = localG;
            localG = localF;
            localF = localE;
            localE = (localD + t2);
            localD = localC;
            localC = localB;
            localB = localA;
            localA = (t2 + a2);
        }
        // Adds the round results into the running state, wrapping modulo 2^32.
        this.stateA += localA;
        this.stateB += localB;
        this.stateC += localC;
        this.stateD += localD;
        this.stateE += localE;
        this.stateF += localF;
        this.stateG += localG;
        this.stateH += localH;
        // Clears the schedule, so stale words never carry over into the next block or its length
        // words.
        this.wordIndex = 0;
        for (int i2 = 0; i2 != this.schedule.length; i2++) {
            this.schedule[i2] = 0;
        }
    }

}//Sha256
