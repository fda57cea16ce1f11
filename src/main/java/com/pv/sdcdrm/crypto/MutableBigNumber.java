/*
 * Holds a non-negative number as a word array with a window (offset, intLen). Each operation
 * converts to BigInteger, computes, and stores the result back with offset 0 through setValue.
 * BigNumber's package constructor reads it through toBigInteger.
 */
package com.pv.sdcdrm.crypto;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * A mutable magnitude: the intLen words of value from offset, most significant first. Its
 * arithmetic hands on to BigInteger.
 */
class MutableBigNumber {

    int[] value;
    int intLen;
    int offset;

    MutableBigNumber() {
        // The default is zero: intLen 0 makes toBigInteger read no words.
        value = new int[1];
    }

    MutableBigNumber(int val) {
        value = new int[] { val };
        intLen = 1;
    }

    final void copyValue(int[] val) {
        // The array is cloned so that later writes to val do not reach this number.
        setValue(val.clone());
    }

    /**
     * Puts this divided by divisor (unsigned) into quotient and leaves the remainder in
     * value[offset].
     */
    final void divide(int divisor, MutableBigNumber quotient) {
        // Masking treats the divisor as unsigned, so -1 divides by 4294967295. A divisor of 0
        // throws ArithmeticException.
        BigInteger[] qr = toBigInteger().divideAndRemainder(BigInteger.valueOf(divisor & 0xffffffffL));
        quotient.setValue(BigNumber.toWords(qr[0]));
        // intValue keeps the low 32 bits, which hold the whole remainder because it is below the
        // divisor.
        setValue(new int[] { qr[1].intValue() });
    }

    final void addMagnitude(MutableBigNumber addend) {
        setValue(BigNumber.toWords(toBigInteger().add(addend.toBigInteger())));
    }

    /**
     * Makes this the magnitude of this - b and returns the sign of this - b (0 when equal).
     */
    final int subtractMagnitude(MutableBigNumber b) {
        BigInteger diff = toBigInteger().subtract(b.toBigInteger());
        setValue(BigNumber.toWords(diff.abs()));
        return diff.signum();
    }

    final BigInteger toBigInteger() {
        ByteBuffer buf = ByteBuffer.allocate(intLen * 4);
        buf.asIntBuffer().put(value, offset, intLen);
        // Signum 1 reads the words as unsigned, so a top word such as 0x80000000 stays positive.
        return new BigInteger(1, buf.array());
    }

    private void setValue(int[] val) {
        value = val;
        intLen = val.length;
        offset = 0;
    }
}
