package com.pv.sdcdrm.crypto;

/**
 * Hex conversion and line-splitting utilities.
 */
public final class HexUtil {

    private static final String HEX_CHARSET_LABEL;
    private static final String TOO_FEW_LINES_MESSAGE;
    private static final String charsetName;

    /**
     * Encode a byte array to an ASCII hex string (2 chars per byte).
     * Java bytes are signed, but hex encoding uses unsigned values,
     * so each value is shifted by 128 before encoding.
     */
    public static String toHex(byte[] data) {
        byte[] hexChars = new byte[data.length * 2];
        int pos = 0;
        for (int i = 0; i < data.length; i++) {
            // Here val is 0..255. Low digit goes to pos+1, high to pos, and idx >= 0 forces two
            // digits even for zero: -128 gives "00", 0 gives "80".
            int val = data[i] + 128;
            int idx = 1;
            while (val != 0 || idx >= 0) {
                int digit = (val % 16) + 48;
                val = val / 16;
                // Values above '9' skip 7 to land on 'A': 10 + 48 = 58, then 65. Output is
                // uppercase only.
                if (digit > 57) {
                    digit += 7;
                }
                hexChars[pos + idx] = (byte) digit;
                idx--;
            }
            pos += 2;
        }
        String result = null;
        try {
            result = new String(hexChars, charsetName);
        } catch (Exception e) {
            // On charset failure, the error is logged and null is returned.
            DrmSession.logException(43643635, e);
        }
        return result;
    }

    /**
     * Expects uppercase digits, as toHex writes them; "80" decodes to 0. An odd length or any
     * other failure is logged and returns null.
     */
    public static byte[] fromHex(String hex) {
        byte[] result = null;
        try {
            byte[] hexBytes = hex.getBytes(charsetName);
            result = new byte[hexBytes.length / 2];
            int ri = 0;
            for (int i = 0; i < hexBytes.length; i += 2) {
                int hi;
                if (hexBytes[i] >= 65) {
                    hi = (hexBytes[i] - 7) - 48;
                } else {
                    hi = hexBytes[i] - 48;
                }
                hi *= 16;
                int lo;
                if (hexBytes[i + 1] >= 65) {
                    lo = (hexBytes[i + 1] - 7) - 48;
                } else {
                    lo = hexBytes[i + 1] - 48;
                }
                // subtract 128 to convert from unsigned to signed byte
                result[ri++] = (byte) ((hi + lo) - 128);
            }
        } catch (Exception e) {
            DrmSession.logException(43643634, e);
            result = null;
        }
        return result;
    }

    /**
     * Split a byte array containing newline-separated lines into a String array.
     * Returns exactly 10 lines, or throws if fewer than 10 lines are found.
     */
    public static String[] splitLines(byte[] data) throws Exception {
        // Splits on byte 10 only, so '\r' stays in the line. Bytes after the tenth line are
        // ignored, a trailing newline adds no empty line, and decoding uses the default charset.
        String[] lines = new String[10];
        int count = 0;
        int pos = 0;
        int dataLen = data.length;
        while (pos < dataLen) {
            int start = pos;
            while (pos < dataLen && data[pos] != 10) {
                pos++;
            }
            lines[count] = new String(data, start, pos - start);
            pos++;
            count++;
            if (count == lines.length) {
                break;
            }
        }
        if (count < lines.length) {
            throw new Exception(TOO_FEW_LINES_MESSAGE);
        }
        return lines;
    }

    static {
        // The same charset is used for encoding and decoding, so both directions match.
        HEX_CHARSET_LABEL = StringCipher.decode("7 uIIft5T");
        TOO_FEW_LINES_MESSAGE = StringCipher.decode("3h");
        charsetName = DrmSession.DEFAULT_ENCODING;
    }
}
