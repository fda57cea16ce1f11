package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the encrypted envelope header from an SDC file.
 * 
 */
public final class SdcEnvelopeReader extends DeviceIdRequest
{
	// Class constants
	private static final String	errorPrefix				= StringCipher.decode("X8oPPjP6");

	private static final String	magicMismatchMessage	= StringCipher.decode("7mZBdKk6X863jkM62MBkMP");

	private static final String	shortReadMessage		= StringCipher.decode("0mMQxM3bMk6ou9!");

	// Parsed header values
	private byte[]				payload					= null;
	
	private int					payloadOffset			= 0;
	
	private int					version					= 0;

	public SdcEnvelopeReader(Hashtable strings, int trustLevel, CryptoOperation coreOperation)
	{
		super(9, coreOperation);
		setStrings(strings);
	}

	/** Read a fixed number of bytes to a buffer. */
	private static byte[] readFully(InputStream input, int numBytes) throws IOException
	{
		// Loops because read may return fewer bytes than asked.
		byte[] b = new byte[numBytes];
		int bytesRead = 0;
		while (bytesRead < numBytes)
		{
			int l = input.read(b, bytesRead, numBytes - bytesRead);
			if (l == -1)
				break;
			bytesRead += l;
		}
		// Fewer than numBytes before end of stream throws; numBytes 0 gives an empty array.
		if (bytesRead != numBytes)
			throw new IOException(shortReadMessage);
		return b;
	}

	/** Decrypt and parse an SDC header. */
	private void parseHeader(byte[] headerBytes, Hashtable metadata) throws Exception
	{
		byte[] key = BytecodeInterpreter.deriveKey(metadata);
		BlockCipherWrapper cipher = new BlockCipherWrapper(key, true);
		byte[] decryptedContent = cipher.process(headerBytes);
	
		// Check magic number
		if ((decryptedContent[0] != 'S') || (decryptedContent[1] != 'D') || (decryptedContent[2] != 'C'))
			throw new Exception(magicMismatchMessage);
		// Bytes 3 and 4 form the version, high byte first. For example, 0x01, 0x07 gives 263.
		version = ((decryptedContent[3] << 8) + decryptedContent[4]);
		
		if ((LicenseInfoReader.getInstance() != null)){
			LicenseInfoReader.getInstance().setPlayCount(version);
		}
		
		// Bytes 5 and 6 form an unsigned offset from 0 to 65535. For example, 0x01, 0x00 gives
		// 256.
		payloadOffset = (((decryptedContent[5] & 0xFF) << 8) & 0xFFFF) | (decryptedContent[6] & 0xFF);

		// Everything after the 7 header bytes is payload; decrypted content shorter than 7 bytes
		// throws on indexing.
		payload = new byte[decryptedContent.length - 7];
		System.arraycopy(decryptedContent, 7, payload, 0, payload.length);		
	}

	/** Create the decryption cipher after running the envelope payload. */
	public final BlockCipherWrapper createCipher(Hashtable metadata, boolean useProvisioningCert) throws DRMException
	{
		BytecodeInterpreter interpreter = new BytecodeInterpreter(metadata);

		// Run the payload
		try
		{
			// From version 263 the payload run leaves a counter register, read back as a Long;
			// older versions skip it.
			if (useProvisioningCert && (version >= 263))
			{
				interpreter.run(payload, payloadOffset, BytecodeInterpreter.MODE_PROVISIONING_CERT);
				if ((LicenseInfoReader.getInstance() != null))
				{
					LicenseInfoReader.getInstance().setCounterValue((Long) interpreter.getRegister(BytecodeInterpreter.COUNTER_REGISTER));
				}
			}
			else
			{
				interpreter.run(payload, payloadOffset, BytecodeInterpreter.MODE_DEFAULT);
				
				// Give counter value to LicenseInfoReader;
				if ((version >= 263) && (LicenseInfoReader.getInstance() != null))
				{
					LicenseInfoReader.getInstance().setCounterValue((Long) interpreter.getRegister(BytecodeInterpreter.COUNTER_REGISTER));
				}
			}
		}
		catch (CodedException ce)
		{
			DrmSession.logException(33321, ce);
			// Interpreter failures surface as DRMException code 10 that carries the interpreter's
			// code.
			throw new DRMException(10, errorPrefix + ce.getCode() , ce);
		}
		// The returned cipher uses the key saved by the payload run, not the header key.
		return new BlockCipherWrapper(interpreter.getSavedKey(), true);
	}

	/** Read the header from the stream into memory, and decrypt. */
	protected final void readHeader(InputStream in, int numBytes, Hashtable metadata) throws Exception
	{
		byte[] headerBytes = readFully(in, numBytes);
		parseHeader(headerBytes, metadata);
	}

	/** Process the header from memory: if a content key is known, run any bytecode required. */
	protected final void processHeader(byte[] headerBytes, Hashtable metadata)
	{
		// Every failure, including DRMException, is logged and swallowed, so callers never see an
		// error.
		try
		{
			// Without a content key the header is not parsed at all.
			Object contentKey = metadata.get(SdcContainerKeys.contentKey);
			// If metadata that requires the content key is present, operate on the header.
			if (contentKey != null)
			{
				parseHeader(headerBytes, metadata);
				// Header-mode bytecode runs only for version 264 and above.
				if (version >= 264)
				{
					try
					{
						BytecodeInterpreter interpreter = new BytecodeInterpreter(metadata);
						interpreter.run(payload, payloadOffset, BytecodeInterpreter.MODE_HEADER);
					}
					catch (CodedException ce)
					{
						DrmSession.logException(33322, ce);
						throw new DRMException(10, errorPrefix + ce.getCode() , ce);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Quietly log the error for further diagnosis
			DrmSession.logException(33323, e);
		}
	}

	/** Registers this reader as the secondary core. */
	public final void execute()
	{
		setSecondaryCore(this);
	}

	public final void dispose()
	{
		// Release this reader
		clearSecondaryCore(this);

		clearPrimaryCore(this);
	}

}
