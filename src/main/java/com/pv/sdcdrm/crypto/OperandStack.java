/*
 * Typed stack for mixed operands: ints are stored as decimal Strings, longs as Long and byte
 * arrays as they are, and each typed pop checks the top element and throws a CodedException with
 * its own code on a wrong type.
 */
package com.pv.sdcdrm.crypto;

import java.util.Stack;

public final class OperandStack {
    private Stack stack = new Stack();

    public OperandStack() {
    }

    public final int size() {
        return this.stack.size();
    }

    public final void pushInt(int n) {
        // Stored as text, so peekIsString is true for these and popInt parses them back.
        this.stack.push(String.valueOf(n));
    }

    public final void pushLong(long l) {
        this.stack.push(new Long(l));
    }

    public final void push(Object o) {
        this.stack.push(o);
    }

    public final void pushBytes(byte[] b) {
        this.stack.push(b);
    }

    public final byte[] popBytes() throws CodedException {
        if (this.stack.size() == 0) {
            throw new CodedException(982);
        }
        Object o = this.stack.pop();
        if (!(o instanceof byte[])) {
            throw new CodedException(980);
        }
        return (byte[]) o;
    }

    /**
     * Unlike the typed pops, this and the peek methods throw java.util.EmptyStackException on an
     * empty stack.
     */
    public final Object pop() {
        return this.stack.pop();
    }

    public final long popLong() throws CodedException {
        if (this.stack.size() == 0) {
            throw new CodedException(983);
        }
        Object o = this.stack.pop();
        if (!(o instanceof Long)) {
            throw new CodedException(981);
        }
        return ((Long) o).longValue();
    }

    public final boolean peekIsLong() {
        return this.stack.peek() instanceof Long;
    }

    public final boolean peekIsString() {
        return this.stack.peek() instanceof String;
    }

    public final boolean peekIsBytes() {
        return this.stack.peek() instanceof byte[];
    }

    public final int popInt() throws CodedException {
        if (this.stack.isEmpty()) {
            throw new CodedException(910);
        }
        Object o = this.stack.pop();
        if (!(o instanceof String)) {
            throw new CodedException(910);
        }
        // A non-numeric String added through push fails here with NumberFormatException.
        return Integer.parseInt((String) o);
    }

    public final String popString() throws CodedException {
        // Expects a byte array, not a String, and decodes it with the platform charset; an empty
        // stack throws EmptyStackException.
        Object o = this.stack.pop();
        if (!(o instanceof byte[])) {
            throw new CodedException(911);
        }
        return new String((byte[]) o);
    }
}
