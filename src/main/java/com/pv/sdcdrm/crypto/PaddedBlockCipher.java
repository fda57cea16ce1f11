/*
 * Wraps a block cipher for arbitrary-length input with padding. processBytes collects input in a
 * one-block buffer and sends completed blocks to the engine, and finishInto pads the last block
 * when encrypting or strips its padding when decrypting. A full block is always held back in the
 * buffer, so decryption still has the final block to unpad. init must run first to set the
 * direction, and finishInto resets the state for the next message.
 */
package com.pv.sdcdrm.crypto;

public final class PaddedBlockCipher extends BlockBufferCipher
{

    public PaddedBlockCipher(BlockCipher cipher)
    {
        this(cipher, new Pkcs7Padding());
    }

    private PaddedBlockCipher(BlockCipher cipher, BlockPadding padding)
    {
        engine = cipher;
        this.padding = padding;
        buffer = new byte[cipher.getBlockSize()];
        bufferedCount = 0;
    }

    @Override
    public final int finishInto(byte out[], int outOff)
    {
        int blockSize = engine.getBlockSize();
        int outputCount;
        if(encrypting)
        {
            int processedCount = 0;
            // A full held-back block is encrypted first, so the padding then takes a whole extra
            // block; the check ensures two blocks fit in out.
            if(bufferedCount == blockSize)
            {
                if(blockSize * 2 + outOff > out.length)
                    throw new ErrorCodeException(92);
                processedCount = engine.processBlock(buffer, 0, out, outOff);
                bufferedCount = 0;
            }
            // Padding fills the buffer from bufferedCount to the end; with 8-byte blocks and 5
            // buffered bytes, the output is one 8-byte block.
            padding.addPadding(buffer, bufferedCount);
            int padCount = engine.processBlock(buffer, 0, out, outOff + processedCount);
            outputCount = processedCount + padCount;
        } else
        {
            // processBytes always leaves the last block here, so anything but a full buffer means
            // the ciphertext did not end on a block boundary.
            if(bufferedCount != blockSize)
                throw new ErrorCodeException(93);
            // Decrypts in place, then drops the padding bytes; an 8-byte block with 3 pad bytes
            // yields 5 output bytes.
            int rawCount = engine.processBlock(buffer, 0, buffer, 0);
            bufferedCount = 0;
            int padCount = padding.getPaddingLength(buffer);
            outputCount = rawCount - padCount;
            System.arraycopy(buffer, 0, out, outOff, outputCount);
        }
        reset();
        return outputCount;
    }

    @Override
    public final int paddedLength(int length)
    {
        // Encrypting a total that is already a multiple of the block size adds a whole padding
        // block (16 becomes 24 with 8-byte blocks); other totals round up, so 13 becomes 16.
        int total = length + bufferedCount;
        int extraBytes = total % buffer.length;
        int paddedSize;
        if(extraBytes == 0)
        {
            if(encrypting)
                paddedSize = total + buffer.length;
            else
                paddedSize = total;
        } else
        {
            paddedSize = (total - extraBytes) + buffer.length;
        }
        return paddedSize;
    }

    @Override
    public final int processBytes(byte in[], int inOff, int len, byte out[], int outOff)
    {
        if(len < 0)
            throw new ErrorCodeException(90);
        int blockSize = getBlockSize();
        int outputSize = getOutputSize(len);
        if(outputSize > 0)
        {
            int outLimit = outOff + outputSize;
            if(outLimit > out.length)
                throw new ErrorCodeException(91);
        }
        int totalOut = 0;
        // Only input that overflows the free space is processed now. With 8-byte blocks, 3 bytes
        // buffered and 20 new bytes, the buffer is filled and encrypted, one block goes straight
        // from in, and 7 bytes stay buffered, giving 16 bytes out.
        int gap = buffer.length - bufferedCount;
        if(len > gap)
        {
            System.arraycopy(in, inOff, buffer, bufferedCount, gap);
            totalOut += engine.processBlock(buffer, 0, out, outOff);
            bufferedCount = 0;
            len -= gap;
            inOff += gap;
            // The test is strictly greater, so a last full block stays buffered rather than being
            // processed.
            while(len > buffer.length) 
            {
                totalOut += engine.processBlock(in, inOff, out, outOff + totalOut);
                len -= blockSize;
                inOff += blockSize;
            }
        }
        System.arraycopy(in, inOff, buffer, bufferedCount, len);
        bufferedCount += len;
        return totalOut;
    }

    @Override
    public final void init(boolean encrypting, CipherParameters parameters)
    {
        this.encrypting = encrypting;
        reset();
        engine.init(encrypting, parameters);
        if(parameters instanceof KeyParameter)
            key = ((KeyParameter)parameters).getKeyBytes();
    }

    @Override
    public final int getOutputSize(int length)
    {
        // Matches processBytes' hold-back rule: with 8-byte blocks a total of 16 gives 8 bytes
        // now, and 23 gives 16.
        int total = length + bufferedCount;
        int extraBytes = total % buffer.length;
        int outputSize;
        if(extraBytes == 0)
            outputSize = total - buffer.length;
        else
            outputSize = total - extraBytes;
        return outputSize;
    }

    private BlockPadding padding;
    private byte key[];
}
