/*
 * Computes MD5 digests. processBlock packs each 4-byte group little-endian into a 16-word block,
 * and every full block is compressed by finishBlock into the four chaining words. processLength
 * places the 64-bit message bit length in words 14 and 15. finish then writes the chaining words
 * out as 16 bytes and resets, so the same object can hash another message.
 */
package com.pv.sdcdrm.crypto;

public final class MD5Digest extends BlockDigest {
  static {
    StringCipher.decode("8Ef");

  }

  /**
   * Number of words already stored for the current block. It stays between 0 and 15 between calls,
   * because reaching 16 triggers compression and a reset to 0.
   */
  private int wordCount;
  /**
   * The 16 message words of the block being filled; words not yet filled stay zero.
   */
  private int[] blockWords = new int[16];
  /**
   * Chaining words carried from block to block; their final values, written in the order A to D,
   * form the digest.
   */
  private int stateA;
  private int stateB;
  private int stateC;
  private int stateD;

  public MD5Digest() {
    reset();

  }

  /**
   * Round-one function: each bit comes from y where x has a 1 and from z where x has a 0.
   */
  private static int choose(int x, int y, int z) {
    return x & y | ~x & z;

  }

  /**
   * Runs the inherited finish, writes A, B, C and D as little-endian words into 16 bytes at
   * outOff, then resets for the next message; returns 16.
   */
  private int finish(byte[] out, int outOff) {
    finish();
    writeIntLE(this.stateA, out, outOff);
    writeIntLE(this.stateB, out, outOff + 4);
    writeIntLE(this.stateC, out, outOff + 8);
    writeIntLE(this.stateD, out, outOff + 12);
    reset();
    return 16;

  }

  /**
   * Round-four function, (x | ~z) ^ y, with operands in the order the steps pass them.
   */
  private static int iFunction(int x, int y, int z) {
    return (~z | x) ^ y;

  }

  /**
   * Circular left shift. The steps use only shifts from 4 to 23, so neither partial shift reaches
   * 32.
   */
  private static int rotateLeft(int value, int shift) {
    return value << shift | value >>> 32 - shift;

  }

  /**
   * Round-two function: bits of x where z has a 1, bits of y where z has a 0.
   */
  private static int selectBits(int x, int y, int z) {
    return x & z | ~z & y;

  }

  /**
   * Round-three function: the bitwise parity of the three words.
   */
  private static int xorBits(int x, int y, int z) {
    return x ^ y ^ z;

  }

  /**
   * Hashes the whole array as one message and returns a new 16-byte digest, leaving the state
   * reset.
   */
  public final byte[] digest(byte[] input) {
    byte[] out = new byte[16];
    this.update(input, 0, input.length);
    this.finish(out, 0);
    return out;

  }

  @Override
  protected final void finishBlock() {
    // Works on copies so the 64 steps can overwrite them. Each step adds a round function, one
    // message word and a fixed constant, rotates, then adds the neighbouring word, cycling the
    // roles a, d, c, b.
    int a = this.stateA;
    int b = this.stateB;
    int c = this.stateC;
    int d = this.stateD;

    // round 1
    a = rotateLeft(a + choose(b, c, d) + blockWords[0] - 680876936, 7) + b;
    d = rotateLeft(d + choose(a, b, c) + blockWords[1] - 389564586, 12) + a;
    c = rotateLeft(c + choose(d, a, b) + blockWords[2] + 606105819, 17) + d;
    b = rotateLeft(b + choose(c, d, a) + blockWords[3] - 1044525330, 22) + c;
    a = rotateLeft(a + choose(b, c, d) + blockWords[4] - 176418897, 7) + b;
    d = rotateLeft(d + choose(a, b, c) + blockWords[5] + 1200080426, 12) + a;
    c = rotateLeft(c + choose(d, a, b) + blockWords[6] - 1473231341, 17) + d;
    b = rotateLeft(b + choose(c, d, a) + blockWords[7] - 45705983, 22) + c;
    a = rotateLeft(a + choose(b, c, d) + blockWords[8] + 1770035416, 7) + b;
    d = rotateLeft(d + choose(a, b, c) + blockWords[9] - 1958414417, 12) + a;
    c = rotateLeft(c + choose(d, a, b) + blockWords[10] - 42063, 17) + d;
    b = rotateLeft(b + choose(c, d, a) + blockWords[11] - 1990404162, 22) + c;
    a = rotateLeft(a + choose(b, c, d) + blockWords[12] + 1804603682, 7) + b;
    d = rotateLeft(d + choose(a, b, c) + blockWords[13] - 40341101, 12) + a;
    c = rotateLeft(c + choose(d, a, b) + blockWords[14] - 1502002290, 17) + d;
    b = rotateLeft(b + choose(c, d, a) + blockWords[15] + 1236535329, 22) + c;

    // round 2
    a = rotateLeft(a + selectBits(b, c, d) + blockWords[1] - 165796510, 5) + b;
    d = rotateLeft(d + selectBits(a, b, c) + blockWords[6] - 1069501632, 9) + a;
    c = rotateLeft(c + selectBits(d, a, b) + blockWords[11] + 643717713, 14) + d;
    b = rotateLeft(b + selectBits(c, d, a) + blockWords[0] - 373897302, 20) + c;
    a = rotateLeft(a + selectBits(b, c, d) + blockWords[5] - 701558691, 5) + b;
    d = rotateLeft(d + selectBits(a, b, c) + blockWords[10] + 38016083, 9) + a;
    c = rotateLeft(c + selectBits(d, a, b) + blockWords[15] - 660478335, 14) + d;
    b = rotateLeft(b + selectBits(c, d, a) + blockWords[4] - 405537848, 20) + c;
    a = rotateLeft(a + selectBits(b, c, d) + blockWords[9] + 568446438, 5) + b;
    d = rotateLeft(d + selectBits(a, b, c) + blockWords[14] - 1019803690, 9) + a;
    c = rotateLeft(c + selectBits(d, a, b) + blockWords[3] - 187363961, 14) + d;
    b = rotateLeft(b + selectBits(c, d, a) + blockWords[8] + 1163531501, 20) + c;
    a = rotateLeft(a + selectBits(b, c, d) + blockWords[13] - 1444681467, 5) + b;
    d = rotateLeft(d + selectBits(a, b, c) + blockWords[2] - 51403784, 9) + a;
    c = rotateLeft(c + selectBits(d, a, b) + blockWords[7] + 1735328473, 14) + d;
    b = rotateLeft(b + selectBits(c, d, a) + blockWords[12] - 1926607734, 20) + c;

    // round 3
    a = rotateLeft(a + xorBits(b, c, d) + blockWords[5] - 378558, 4) + b;
    d = rotateLeft(d + xorBits(a, b, c) + blockWords[8] - 2022574463, 11) + a;
    c = rotateLeft(c + xorBits(d, a, b) + blockWords[11] + 1839030562, 16) + d;
    b = rotateLeft(b + xorBits(c, d, a) + blockWords[14] - 35309556, 23) + c;
    a = rotateLeft(a + xorBits(b, c, d) + blockWords[1] - 1530992060, 4) + b;
    d = rotateLeft(d + xorBits(a, b, c) + blockWords[4] + 1272893353, 11) + a;
    c = rotateLeft(c + xorBits(d, a, b) + blockWords[7] - 155497632, 16) + d;
    b = rotateLeft(b + xorBits(c, d, a) + blockWords[10] - 1094730640, 23) + c;
    a = rotateLeft(a + xorBits(b, c, d) + blockWords[13] + 681279174, 4) + b;
    d = rotateLeft(d + xorBits(a, b, c) + blockWords[0] - 358537222, 11) + a;
    c = rotateLeft(c + xorBits(d, a, b) + blockWords[3] - 722521979, 16) + d;
    b = rotateLeft(b + xorBits(c, d, a) + blockWords[6] + 76029189, 23) + c;
    a = rotateLeft(a + xorBits(b, c, d) + blockWords[9] - 640364487, 4) + b;
    d = rotateLeft(d + xorBits(a, b, c) + blockWords[12] - 421815835, 11) + a;
    c = rotateLeft(c + xorBits(d, a, b) + blockWords[15] + 530742520, 16) + d;
    b = rotateLeft(b + xorBits(c, d, a) + blockWords[2] - 995338651, 23) + c;

    // round 4
    a = rotateLeft(a + iFunction(b, c, d) + blockWords[0] - 198630844, 6) + b;
    d = rotateLeft(d + iFunction(a, b, c) + blockWords[7] + 1126891415, 10) + a;
    c = rotateLeft(c + iFunction(d, a, b) + blockWords[14] - 1416354905, 15) + d;
    b = rotateLeft(b + iFunction(c, d, a) + blockWords[5] - 57434055, 21) + c;
    a = rotateLeft(a + iFunction(b, c, d) + blockWords[12] + 1700485571, 6) + b;
    d = rotateLeft(d + iFunction(a, b, c) + blockWords[3] - 1894986606, 10) + a;
    c = rotateLeft(c + iFunction(d, a, b) + blockWords[10] - 1051523, 15) + d;
    b = rotateLeft(b + iFunction(c, d, a) + blockWords[1] - 2054922799, 21) + c;
    a = rotateLeft(a + iFunction(b, c, d) + blockWords[8] + 1873313359, 6) + b;
    d = rotateLeft(d + iFunction(a, b, c) + blockWords[15] - 30611744, 10) + a;
    c = rotateLeft(c + iFunction(d, a, b) + blockWords[6] - 1560198380, 15) + d;
    b = rotateLeft(b + iFunction(c, d, a) + blockWords[13] + 1309151649, 21) + c;
    a = rotateLeft(a + iFunction(b, c, d) + blockWords[4] - 145523070, 6) + b;
    d = rotateLeft(d + iFunction(a, b, c) + blockWords[11] - 1120210379, 10) + a;
    c = rotateLeft(c + iFunction(d, a, b) + blockWords[2] + 718787259, 15) + d;
    b = rotateLeft(b + iFunction(c, d, a) + blockWords[9] - 343485551, 21) + c;

    // The block's result is added to the previous chaining values rather than replacing them,
    // which ties each block to all earlier ones.
    this.stateA += a;
    this.stateB += b;
    this.stateC += c;
    this.stateD += d;

    // Clearing the words lets the next block start from zeros, which the final block relies on for
    // the words that are never written.
    this.wordCount = 0;
    for (int i = 0; i != this.blockWords.length; i++)
      this.blockWords[i] = 0;

  }

  @Override
  protected final void processBlock(byte[] in, int offset) {
    // Packs four bytes low byte first, so bytes 01 02 03 04 become 0x04030201; the & 255 keeps the
    // sign of negative bytes out of the higher bits.
    this.blockWords[this.wordCount++] = (in[offset] & 255) | ((in[(offset + 1)] & 255) << 8) | ((in[(offset + 2)] & 255) << 16) | ((in[(offset + 3)] & 255) << 24);
    if (this.wordCount == 16)
      finishBlock();

  }

  @Override
  protected final void processLength(long bitLength) {
    // Words 14 and 15 must be free for the length, so a block already holding 15 words is
    // compressed first and the length goes into a fresh zeroed block.
    if (this.wordCount > 14)
      finishBlock();
    // The low 32 bits of the bit count go in word 14 and the high 32 bits in word 15; a 3-byte
    // message gives 24 and 0.
    this.blockWords[14] = ((int) (9223372036854775807L & bitLength));
    this.blockWords[15] = ((int) (bitLength >>> 32));

  }

  @Override
  public final void reset() {
    super.reset();
    // Fixed initial chaining values, restored on every reset along with clearing the block.
    this.stateA = 1732584193;
    this.stateB = -271733879;
    this.stateC = -1732584194;
    this.stateD = 271733878;
    this.wordCount = 0;
    for (int i = 0; i != this.blockWords.length; i++)
      this.blockWords[i] = 0;

  }

  private static final void writeIntLE(int value, byte[] out, int offset) {
    // Writes low byte first, the inverse of processBlock's packing: 0x04030201 becomes 01 02 03
    // 04.
    out[offset] = ((byte) value);
    out[(offset + 1)] = ((byte) (value >>> 8));
    out[(offset + 2)] = ((byte) (value >>> 16));
    out[(offset + 3)] = ((byte) (value >>> 24));

  }
}
