/*
 * Defines how PaddedBlockCipher pads a partly filled final block and later measures that padding.
 */
package com.pv.sdcdrm.crypto;

/**
 * Adds padding to a block and reports the padding length of a padded block.
 */
public interface BlockPadding
{

    int addPadding(byte block[], int offset);

    int getPaddingLength(byte block[]);

}
