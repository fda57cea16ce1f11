package com.pv.sdcdrm.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * An input stream that, in addition to the passed-in InputStream, notifies the delegate LicenseCore of the bytes read.
 */
final class RecordingInputStream extends LimitedInputStream
{
	// A running tally of bytes written since creation
	private int					bytesRecorded	= 0;

	// Bytes recorded are written here
	private byte[]				recordBuffer;

	// Metadata passed to the delegate with the recorded bytes
	private Hashtable			contentMetadata;

	/**
	 * recordBuffer holds limit bytes, so no more than limit bytes may be recorded.
	 */
	public RecordingInputStream(InputStream in, int limit, Hashtable contentMetadata)
	{
		super(in, limit);
		recordBuffer = new byte[limit];
		this.contentMetadata = contentMetadata;
	}

	/**
	 * Reads from the passed-in stream and, in addition, records the bytes read.
	 */
	public final int read(byte[] buf, int off, int len) throws IOException
	{
		int num = super.read(buf, off, len);
		// The header goes to secondaryCore only on end of stream, as the whole recordBuffer even
		// if fewer bytes were read. A failure there becomes an IOException.
		if (num == -1)
		{
			// Run the delegate with all the bytes read from the input stream
			if (LicenseCore.secondaryCore != null)
			{
				try
				{
					LicenseCore.secondaryCore.processHeader(recordBuffer, contentMetadata);
				}
				catch (Exception e)
				{
					throw new IOException(LicenseCore.sessionTag+ e.toString());
				}
			}
		}
		else
		{
			// Bytes are recorded in read order at the running offset.
			System.arraycopy(buf, off, recordBuffer, bytesRecorded, num);
			bytesRecorded += num;
		}
		return num;
	}

}
