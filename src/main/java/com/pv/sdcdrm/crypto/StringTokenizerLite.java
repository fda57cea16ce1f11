/*
 * Splits a string on one delimiter character, reading forward from a position that nextToken and
 * remainder advance; reset reuses the object for new input.
 */
package com.pv.sdcdrm.crypto;

/**
 * Simple tokenizer splitting a string on a single delimiter character.
 */
public final class StringTokenizerLite
{
    static
    {
        StringCipher.decode("3j1.xZ.Wk3kP1");
    }

    public StringTokenizerLite(String input, char delimiter)
    {
        reset(input, delimiter);
    }

    public final void reset(String input, char delimiter)
    {
        length = input.length();
        string = input;
        this.delimiter = delimiter;
        position = 0;
    }

    public final boolean hasMoreTokens()
    {
        // An empty input has no tokens.
        return position < length;
    }

    public final String nextToken()
    {
        int end;
        String result;
        // Empty tokens between adjacent delimiters are kept, so "a,,b" gives "a", "", "b". A
        // trailing delimiter moves position to the length, so "a," gives only "a". Called with
        // nothing left, this returns an empty string.
        end = string.indexOf(delimiter, position);
        if(end != -1)
        {
            result = string.substring(position, end);
            position = end + 1;
        } else
        {
            result = string.substring(position);
            position = length;
        }
        return result;
    }

    public final String remainder()
    {
        // Returns the unread rest, delimiters included, and exhausts the tokenizer.
        String result = string.substring(position);
        position = length;
        return result;
    }

    /** Current read position. */
    private int position;
    /** The backing string */
    private String string;
    /** The length of the backing string */
    private int length;
    /** The delimiter character */
    private char delimiter;
}
