package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.SubscriptionDownloadListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Updates an Offline DRM subscription.
 * 
 * The SubscriptionUpdater performs three steps:
 * <ol>
 * <li>Download and decrypt the container.</li>
 * <li>Retrieve the tracking server URL from the container metadata</li>
 * <li>Upload the encrypted metering data to the tracking server and verify its response</li>
 * </ol>
 */
public final class SubscriptionUpdater
{
	// Class constants
	private static final String	trackingLogPrefix	= StringCipher.decode("1MbMPKmY0xdjBk0Pd:6");

	// Error messages
	private static final String	trackingStage		= StringCipher.decode("kP1.YMb8MbMPKmY0xdjBk0Pd");

	private static final String	uploadStage			= StringCipher.decode("kP1.YMb8MbMPKmYEBbB");

	private static final String	uploadStartStage	= StringCipher.decode("3jm.YMbuHbxHb bPMB1");

	private static final String	decryptStage		= StringCipher.decode("PMBkX14jkM");

	private static final String	writeStage			= StringCipher.decode("jHb._PKbM");

	private static final String	charsetStage		= StringCipher.decode("32M3h6PMWxjmWM6=6'Eueo'");

	private static final String	completeStage		= StringCipher.decode("kMdMbM61MbMPKmY6kBbB");

	private static final String	statusPrefix		= StringCipher.decode("X86MPPjP6");

	private static final String	downloadStage		= StringCipher.decode("HPd.jxMm4jmmM3bKjm");

	private static final String	metadataStage		= StringCipher.decode("kP1.HxkBbMpK3MmWM");

	private static final String	responseStage		= StringCipher.decode("3jm.YMbcMWxjmWM4jkM");

	private static final String	verifyStage			= StringCipher.decode("kP1.YMb HNW3PKxbKjm bBbHW");

	private static final String	bodyStage			= StringCipher.decode("3jm.YMb7mxHb bPMB1");

	private static final String	expectedResponse	= StringCipher.decode("Eueo");

	private static final String	uploadSendStage		= StringCipher.decode("3jm.WMbau J");

	private static final String	parseStage			= StringCipher.decode("PMBkpK3MmWM8MbBkBbB");

	private static final String	encodingStage		= StringCipher.decode("Km.PMBkcMWxjmWM");

	// The session status source
	private static final DrmSession	log					= DrmSession.getInstance();

	// Client-supplied listener
	private SubscriptionDownloadListener	listener;

	// Container URL
	private String				licenseUrl;

	// Tracking URL read from the container
	private String				trackingUrl;

	// Feedback on the state of the download
	private String				lastMessage;

	/**
	 * Status of the last progress report, also sent with error events.
	 */
	private int					lastStatus;

	/**
	 * Create an updater given the container URL and client listener.
	 * 
	 * @param licenseUrl
	 *            location for the SDC file to be downloaded.
	 * @param listener
	 *            for status and errors from the updater.
	 */
	public SubscriptionUpdater(String licenseUrl, SubscriptionDownloadListener listener)
	{
		this.licenseUrl = licenseUrl;
		this.listener = listener;
	}

	/** Report progress of the operation up to the given status. */
	private final void reportProgress(int status, String message)
	{
		// Saved so error reports can name the stage that was active.
		this.lastMessage = message;
		this.lastStatus = status;
		// Event 1: progress update
		listener.handleEvent(1, lastMessage, lastStatus);
	}

	/** Report that an error during the operation given the error message. */
	private final boolean reportError(String[] message)
	{
		// A null message skips logging, but the listener still gets event 2.
		if (message != null)
		{
			DrmSession.logError("SubscriptionUpdater", "Subscription download error"); //$NON-NLS-1$
			for (int i = 0; i < message.length; i++)
				DrmSession.logError("SubscriptionUpdater", "  " + message[i]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Event 2: subscription download error
		listener.handleEvent(2, message, lastStatus);
		// Always false, so callers can return reportError(...) directly.
		return false;
	}

	/** Step 1: download the container and decrypt. Returns false if the download failed or container was corrupt */
	private final boolean downloadLicense()
	{
		Connection conn = null;
		InputStream in = null;
		try
		{
			//  Open connection
			reportProgress(10, downloadStage);
			
			// Passes 0 here where the upload passes its body length.
			conn = ProviderHolder.getInstance().openResource(licenseUrl, 0);
			if (conn == null)
				return reportError(new String[]
				{
						lastMessage, licenseUrl
				});

			// Check response
			reportProgress(20, responseStage);
			int sdcResponseCode = conn.getResponseCode();
			// Only HTTP 200 is accepted; the error carries content type and encoding for
			// diagnosis.
			if (sdcResponseCode != 200)
			{
				return reportError(new String[]
				{
						lastMessage, licenseUrl, "" + sdcResponseCode, conn.getContentType(), conn.getContentEncoding() //$NON-NLS-1$
				});
			}

			// Read in the original encrypted container
			reportProgress(30, bodyStage);
			in = conn.openInputStream();

			if (in == null)
			{
				return reportError(new String[]
				{
						lastMessage, licenseUrl
				});
			}

			// Decrypt metadata from the contents of the license
			reportProgress(40, parseStage);
			SdcMetadataReader sdcFileHandler = new SdcMetadataReader();
			// Decrypt and decode the contents of the file
			// Now read in the rest of the stream to get all encrypted content
			in = sdcFileHandler.openStream(in);
			reportProgress(50, decryptStage);
			// Reads the whole decrypted container into memory.
			byte[] decodedSDCContents = StreamUtil.readFully(in, -1);

			reportProgress(60, metadataStage);
			DrmSession.applyLicense(sdcFileHandler.getMetadata(), decodedSDCContents);

			// Check session status
			int retcode = log.getCount();
			// A nonzero session status after configure stops the update.
			if (retcode != 0)
			{
				return reportError(new String[]
				{
						lastMessage, licenseUrl, statusPrefix + retcode
				});
			}

			reportProgress(70, verifyStage);
			retcode = log.getCount();
			if (retcode != 0)
			{
				return reportError(new String[]
				{
						lastMessage, licenseUrl, "" + retcode
				});
			}

			// Get the tracking URL
			reportProgress(80, trackingStage);
			// Hashtable.get gives null if the key is absent, so trackingUrl can be null.
			trackingUrl = (String) sdcFileHandler.getMetadata().get("license.tracking.url");
			DrmSession.logInfo("SubscriptionUpdater", trackingLogPrefix + trackingUrl); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			// Any exception becomes an error event with its text; finally still closes the
			// connection and stream.
			e.printStackTrace();
			return reportError(new String[]
			{
					lastMessage, licenseUrl, e.toString()
			});
		}
		finally
		{
			// Close failures are ignored so they cannot replace the result already chosen.
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (IOException ex)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
		return true;
	}

	/** Report that a metering error during the operation given the error message. */
	private final boolean reportMeteringError(String[] message)
	{
		// Metering failures also reset the meter, unlike download failures.
		if (message != null)
		{
			DrmSession.logError("SubscriptionUpdater", "Metering upload error"); //$NON-NLS-1$
			for (int i = 0; i < message.length; i++)
				DrmSession.logError("SubscriptionUpdater", "  " + message[i]); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Make sure any meter data is cleared.
		DrmSession.clearSession();
		// Event 3: metering upload error
		listener.handleEvent(3, message, lastStatus);
		return false;
	}

	/** Step 2: take metering statistics, encrypt and upload, checking the server's response. Returns true if all OK, otherwise false. */
	private final boolean uploadMeteringData()
	{
		boolean ok = false;

		//  The encrypted body of HTTP request
		Connection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try
		{
			//  Get the metering data
			reportProgress(100, uploadStage);

			byte[] cachedBytes = DrmSession.getCachedBytes();

			// Double check session status
			reportProgress(110, verifyStage);
			int retcode = log.getCount();
			if (retcode != 0)
			{
			    return reportMeteringError(new String[]
                {
                        lastMessage, trackingUrl, "" + retcode
			    });
			}
			
			//  Open connection
			reportProgress(120, downloadStage);
			// Opens with the metering body length.
			conn = ProviderHolder.getInstance().openResource(trackingUrl, cachedBytes.length);
			if (conn == null)
			{
				return reportMeteringError(new String[]
				{
						downloadStage, trackingUrl
				});
			}

			//  Get the output stream
			reportProgress(130, uploadSendStage);

			//  Write the data
			reportProgress(140, uploadStartStage);
			out = conn.openOutputStream();
			reportProgress(150, writeStage);
			out.write(cachedBytes);
			out.flush();
			// Closed before the response code is requested so the body is complete; out is then
			// nulled so finally does not close it again.
			out.close();
			// Closed successfully, so not closed again below
			out = null;

			//  Response status code
			reportProgress(160, responseStage);
			int sdcResponseCode = conn.getResponseCode();
			
			// anything other than OK response is an error
			if (sdcResponseCode != 200)
			{
				return reportMeteringError(new String[]
				{
						lastMessage, trackingUrl, "" + sdcResponseCode, conn.getContentType(), conn.getContentEncoding() //$NON-NLS-1$
				});
			}
			else
			{
				// read response body if OK
                reportProgress(170, bodyStage);
                in = conn.openInputStream();

                if (in == null)
                {
                    return reportMeteringError(new String[]
                    {
                            bodyStage, trackingUrl
                    });
                }

				//  Convert to string
				reportProgress(180, encodingStage);
				// The value from getLocation is used as the charset name; null means the platform
				// default charset.
				String sdcExpectedCharset = conn.getLocation();
				byte[] responseBytes = StreamUtil.readFully(in, -1);

				reportProgress(190, charsetStage);
				// An unknown charset name throws UnsupportedEncodingException, which is reported
				// as a metering error.
				String sdcResponse = sdcExpectedCharset != null ? new String(responseBytes, sdcExpectedCharset) : new String(responseBytes);
				
				//  Test for the expected response
				if (!sdcResponse.equals(expectedResponse))
				{
				    // The body must equal expectedResponse exactly, with no trimming.
				    return reportMeteringError(new String[]
                    {
                    		lastMessage, trackingUrl, sdcResponse
                    });
				}
				else
				{
					// Success
					reportProgress(200, completeStage);
		            // The session is cleared only after the server accepted the upload; status is
		            // checked again afterwards.
		            DrmSession.clearSession();

					// Double check session status
		            reportProgress(210, verifyStage);
		            retcode = log.getCount();
	                if (retcode != 0)
	                {
	                    return reportMeteringError(new String[]
	                    {
	                            lastMessage, trackingUrl, "" + retcode
	                    });
	                }
	                // The only path that returns true.
	                ok = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return reportMeteringError(new String[]
			{
					lastMessage, trackingUrl, e.toString()
			});
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (IOException e)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return ok;
	}

    /** Download and decrypt subscription, then upload metering data. */
	public final void update()
	{
		// Upload runs only after a successful download, which sets trackingUrl; event 4 follows
		// only when both succeed.
		if (downloadLicense())
		{
			if (uploadMeteringData())
			{
				// Event 4: update complete
				listener.handleEvent(4, null, 0);
			}
		}
	}
}
