package com.pv.sdcdrm.crypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that transparently decrypts data in the underlying stream.
 */
public final class DecryptingInputStream extends InputStream
{
	// Class constants
	private static final String	UNSUPPORTED_MESSAGE;

	/**
	 * Only the last decoded string is kept; the other decode calls discard their results.
	 */
	static
	{
		StringCipher.decode("6?kKW?6");
		StringCipher.decode("VBZB.Kj");
		StringCipher.decode("Ec87mxHb bPMB1");
		UNSUPPORTED_MESSAGE = StringCipher.decode("1BPh6m/B");
	}

	// Source data
	private InputStream			source;

	/**
	 * Must already be initialized; its block size also sets the input buffer length.
	 */
	private PaddedBlockCipher	cipher;

	// Input buffer
	private byte[]				inputBuffer;

	// Output buffer
	private byte[]				outputBuffer;

	/**
	 * Bytes from outputPos up to outputLimit in outputBuffer are decrypted but not yet returned;
	 * equal values mean the buffer is empty.
	 */
	private int					outputLimit;

	private int					outputPos;

	protected DecryptingInputStream()
	{
	}

	/**
	 * Create a new stream given an input stream and initialized cipher.
	 * 
	 * @param in
	 *            the input stream that will provide the encrypted data.
	 * @param c
	 *            the initialized cipher to decrypt the data.
	 * @param bufferSize
	 *            the size of the input buffer to use.
	 */
	public DecryptingInputStream(InputStream in, PaddedBlockCipher c, int bufferSize)
	{
		initialize(in, c, bufferSize);
	}

	/**
	 * Top up the output buffer by decrypting data from the source stream.
	 * 
	 * @throws Exception
	 */
	private void fillOutput() throws Exception
	{
		// Refills only once every decrypted byte has been handed out, so unread output is never
		// overwritten.
		if (outputPos == outputLimit)
		{
			// No more data in the buffer
			if (moreInput)
			{
				// Read whole input
				int inputLen = 0;
				// While there are more input data and we haven't been closed
				while ((inputLen != inputBuffer.length) && (!closed))
				{
					// A read of zero bytes neither advances nor ends the loop; it keeps reading
					// until the buffer is full, the source returns -1 or the stream is closed.
					int l = source.read(inputBuffer, inputLen, inputBuffer.length - inputLen);
					if (l > 0)
						// Count amount read
						inputLen += l;
					else if (l == -1)
					{
						// EOF
						moreInput = false;
						break;
					}
				}

				// Skip decryption if we were closed while busy
				if (!closed)
				{
					// Decrypt, careful of pad adjustment in last block
					int outputSize = cipher.paddedLength(inputLen);
					// The output buffer grows on demand with 8 spare bytes and never shrinks.
					if ((outputBuffer == null) || (outputBuffer.length < outputSize))
						// Just resize buffer as desired.
						outputBuffer = new byte[outputSize + 8];
					// outputLimit is the count the cipher reports writing, not inputLen.
					outputLimit = cipher.processBytes(inputBuffer, 0, inputLen, outputBuffer, 0);
					// Reset buffer pointer
					outputPos = 0;
				}
			}
			// Input finished, finish last block off
			// Ensure we only do once
			else if (!finalBlockDone)
			{
				// Close off
				int outputSize = cipher.paddedLength(0);
				if ((outputBuffer == null) || (outputBuffer.length < outputSize))
					// Just resize buffer as desired.
					outputBuffer = new byte[outputSize + 8];
				// Reached only after the source returned -1; finalBlockDone limits this to one
				// call, so later refills leave the buffer empty.
				outputLimit = cipher.finishInto(outputBuffer, 0);

				// Reset buffer pointer
				outputPos = 0;

				// Mark done
				finalBlockDone = true;
			}

		}
	}

	/**
	 * The input buffer is bufferSize rounded down to whole cipher blocks. For example, 1000 with
	 * 16-byte blocks gives 992.
	 */
	private void initialize(InputStream in, PaddedBlockCipher c, int bufferSize)
	{
		this.source = in;
		this.cipher = c;
		// This buffer controls how often we read from the input stream
		// Actual output may be buffered further internally by the cipher itself
		inputBuffer = new byte[(bufferSize / cipher.getBlockSize()) * cipher.getBlockSize()];
	}

	/**
	 * Return the number of bytes available for reading without blocking, which is the number of bytes remaining within our buffer plus the number available from
	 * the underlying source
	 */
	public final synchronized int available() throws IOException
	{
		// The source part counts encrypted bytes, which need not match the plaintext they decrypt
		// to.
		return (outputLimit - outputPos) + source.available();
	}

	/** Close the stream and reclaim resources */
	public final synchronized void close() throws IOException
	{
		// A second close does nothing.
		if (!closed)
		{
			closed = true;
			// Release the source stream IO
			source.close();
		}
	}

	/**
	 * Marks are ignored; reset always throws.
	 */
	public final void mark(int readlimit)
	{
	}

	public final boolean markSupported()
	{
		return false;
	}

	/**
	 * Read the next single data byte from the stream.
	 * 
	 * @return the byte read as an integer in [0,255] or -1 if the end of the stream has been reached.
	 * @throws IOException
	 *             if the given bytes could not be fully read.
	 * @see InputStream
	 */
	public final synchronized int read() throws IOException
	{
		// Gives the byte as 0 to 255, or passes on the -1 from read(byte[]).
		int x = read(singleByte);
		return (x > 0) ? singleByte[0] & 0xff : x;
	}

	/**
	 * Read data from the stream to <code>b</code>.
	 * 
	 * @param buf
	 *            the destination region for the data read.
	 * @return the number of bytes read or -1 if the end of the stream has been reached.
	 * @throws IOException
	 *             if the given bytes could not be fully read.
	 * @see InputStream
	 */
	public final synchronized int read(byte[] buf) throws IOException
	{
		return read(buf, 0, buf.length);
	}

	/**
	 * Read up to <code>len</code> bytes of data from the input stream starting at offset <code>off</code> and place into the array <code>buf</code>.
	 * 
	 * @param buf
	 *            the destination region for the data read.
	 * @param off
	 *            the index within <code>buf</code> to begin placing data.
	 * @param len
	 *            the maximum number of bytes to read.
	 * @return the number of bytes read or -1 if the end of the stream has been reached.
	 * @throws IOException
	 *             if an I/O error occurs
	 * @see InputStream
	 */
	public final synchronized int read(byte[] buf, int off, int len) throws IOException
	{
		// Copies decrypted bytes and refills as needed until len bytes are copied, the final block
		// is drained or the stream closes. Any exception while filling is logged unless closed; it
		// ends the call with the bytes copied so far, or is thrown as an IOException when there are
		// none.
		int copied = 0;
		while (!closed)
		{
			try
			{
				// Top up buffer with more data if necessary
				fillOutput();
			}
			catch (Exception e)
			{
				if (!closed)
				{
					e.printStackTrace();
					DrmSession.logException(54620, e);
					if (copied == 0)
						throw new IOException(e);
				}
				break;
			}
			// Stop if we are finished
			if (finalBlockDone && (outputLimit == outputPos))
			{
				break;
			}
			int toRead = Math.min(len, outputLimit - outputPos);
			System.arraycopy(outputBuffer, outputPos, buf, off, toRead);
			off += toRead;
			len -= toRead;
			copied += toRead;
			outputPos += toRead;
			if (len == 0)
				break;
		}
		// Nothing copied, or a close during the read, reports end of stream; position counts only
		// bytes returned.
		if ((copied != 0) && (!closed))
		{
			position += copied;
			return copied;
		}
		return -1;
	}

	/** Reset the stream to the last marked offset. Will throw if called on this stream type. */
	public final void reset() throws IOException
	{
		throw new IOException(UNSUPPORTED_MESSAGE);
	}

	/**
	 * Skip n bytes ahead in the stream.
	 * 
	 * @param n
	 *            the number of bytes to skip forward.
	 * @return the number of bytes skipped.
	 * @see InputStream
	 */
	public final synchronized long skip(long n) throws IOException
	{
		long m = 0L;
		// Buffered decrypted bytes are skipped first without touching the source.
		long toSkip = Math.min(outputLimit - outputPos, n);
		if (toSkip > 0L)
		{
			outputPos += toSkip;
			position += toSkip;
			m += toSkip;
			n -= toSkip;
		}
		if (n > 0L)
		{
			if (!skipByReading)
			{
				// Calculate safe number of encrypted bytes to skip exactly
				int blockSize = cipher.getBlockSize();
				// Skips only whole encrypted blocks whose padded length still fits in n. For
				// example, n 100 with 16-byte blocks starts at 96 and steps back one block while
				// paddedLength exceeds n.
				long numBlocks = n / blockSize;
				long blockSkip = numBlocks * blockSize;
				// Close approximation of safe byte skip
				while (cipher.paddedLength((int)blockSkip) > n)
					blockSkip -= blockSize;
				while (blockSkip > 0L)
				{
					long sl = source.skip(blockSkip);
					// A zero skip from the source ends the loop rather than spinning.
					if (sl == 0L)
						break;
					blockSkip -= sl;
					n -= sl;
					m += sl;
					position += sl;
				}
				// We can't skip ahead all safe the data so give up
				if (blockSkip > 0L)
					return m;
			}

			// Grind in the last remaining bytes
			if (n > 0L)
				m += DelegatingInputStream.skipBytes(this, n);
		}
		return m;
	}

	// Data
	private int					position;

	private byte[]				singleByte			= new byte[1];

	private boolean				finalBlockDone;

	private boolean				moreInput			= true;

	private boolean				closed;

	/**
	 * Chosen once per stream; when set, all bytes beyond the buffer are skipped by reading through
	 * this stream.
	 */
	private boolean				skipByReading		= DelegatingInputStream.isSkipDelegating();

}
