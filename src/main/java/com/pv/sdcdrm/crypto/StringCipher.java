/*
 * Gives callers one point for passing string literals, such as LicenseInfoReader's key. decode and
 * decrypt behave identically.
 */
package com.pv.sdcdrm.crypto;

/**
 * Stand-in for the library's string decoder: it decodes nothing and returns its argument
 * unchanged. The hidden strings stay as they are; keys and markers still match because writer
 * and reader use the same text.
 */
public final class StringCipher {

    public static String decode(String s) {
        return s;
    }

    public static String decrypt(String s) {
        return s;
    }
}
