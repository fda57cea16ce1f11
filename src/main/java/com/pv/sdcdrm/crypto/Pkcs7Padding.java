/*
 * Fills and reads block padding in which each pad byte holds the pad length.
 */
package com.pv.sdcdrm.crypto;

public final class Pkcs7Padding implements BlockPadding {

    @Override
    public final int getPaddingLength(byte[] bytes) {
        // The last byte is read unsigned; a count above the array length throws error 80.
        int lastByt = bytes[bytes.length - 1] & 0xff;

        if (lastByt > bytes.length) {
            throw new ErrorCodeException(80);
        }

        return lastByt;
    }

    @Override
    public final int addPadding(byte[] input, int len) {
        // A 16-byte block with len 11 gets five bytes of value 5.
        byte padValue = (byte) (input.length - len);
        for (int i = len; i < input.length; i++) {
            input[i] = padValue;
        }

        return padValue;
    }
}
