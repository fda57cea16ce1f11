package com.pv.sdcdrm.crypto;

import java.io.InputStream;

/**
 * Session that derives its key material from the device id for the SDC DRM.
 */
public class DeviceIdRequest extends LicenseSession {

  /**
   * One instance is fetched per session; every id lookup reads through it.
   */
  private SecureStorage deviceInfo = SecureStorage.getInstance();
  private static final String errorPrefix = StringCipher.decode("9w7p");
  private static final String unusedTagA = StringCipher.decode("8o7E");
  private static final String unusedTagB = StringCipher.decode("78 7");
  private static final String unusedTagC = StringCipher.decode("o e");
  private static final String separatorText = StringCipher.decode("6(");
  private static final String closingText = StringCipher.decode(")");
  /**
   * Mode selects the id source and its format check: 5 needs 11 digits, 6 needs 18, 9 uses the
   * secondary id, and any other mode needs 15 digits.
   */
  private int mode;

  public DeviceIdRequest(int mode, CryptoOperation cryptoOp) {
    super(cryptoOp);
    this.mode = mode;
  }

  /**
   * Registers this session as the primary core and the template that DrmSession.getInstance uses.
   */
  public void execute() {
    setTemplate(this);
    setPrimaryCore(this);
  }

  /**
   * @return true if the secondary id is used instead of the device id.
   */
  @Override
  protected final boolean usesSecondaryId() {
    // Mode 9 is the only mode that reads the secondary id in fetchRawBytes.
    return mode == 9;
  }

  /**
   * Returns the 20-byte (160-bit) SHA-1 digest of the string's default-charset bytes.
   */
  private static byte[] sha1Digest(String input) {
    Sha1Digest sha1 = new Sha1Digest();
    sha1.update(input.getBytes(), 0, input.length());
    byte[] result = new byte[20];
    sha1.finish(result, 0);
    return result;
  }

  /**
   * @return the SHA-1 digest of the device id, or null if there is none.
   */
  @Override
  protected final byte[] fetchRawBytes() {
    String deviceIdStr;
    // Mode 9 takes the secondary id; every other mode takes the validated device id.
    if (mode != 9) {
      deviceIdStr = getDeviceId();
    } else {
      deviceIdStr = getSecondaryId();
    }
    byte[] deviceId = null;
    // A pending error or missing id makes this return null rather than a digest.
    if (errorMessage == null && deviceIdStr != null) {
      switch (mode) {
        // Modes 5 and 6 wrap the id as "1" + id + "s" before hashing, so the same id gives a
        // different digest than in other modes.
        case 5:
        case 6:
          deviceId = sha1Digest("1" + deviceIdStr + "s");
          break;
        default:
          deviceId = sha1Digest(deviceIdStr);
          break;
      }
    }
    return deviceId;
  }

  @Override
  protected final int clearLicense() {
    // Without a subscription, both the delete result and the status read as 0.
    return listener != null ? listener.clearLicense() : 0;
  }

  @Override
  protected final int getRevision() {
    return listener != null ? listener.getStatus() : 0;
  }

  /**
   * Parses the container from the stream and returns its result array.
   * The stream is always closed.
   *
   * @return the result array describing the container and any error encountered.
   */
  @Override
  protected final Object[] parseStream(InputStream inputStream) {
    Object[] result = null;
    LicenseInfoReader infoReader = null;
    try {

      infoReader = new LicenseInfoReader();
      infoReader.readContainer(inputStream);
      DrmStreamContainer container = infoReader.getProtectedStream();

      // Any failure while opening or invoking the container is caught below and reported in the
      // result array instead of thrown.
      invoke(container, null, true);

      // Add the non-exception information.
      result = infoReader.buildResultArray(null);
    } catch (Throwable ex) {
      // Throwable is caught so that even runtime errors produce a result array.
      DrmSession.logException(4560, ex);

      // Add the encountered exception information.
      result = infoReader.buildResultArray(ex);
    } finally {
      // The stream is closed on both paths; a failure to close is ignored so it cannot replace the
      // result.
      try {
        inputStream.close();
      } catch (Exception ignore) {
      }
    }

    return result;
  }

  /**
   * Reads the device id and checks its format for the current mode; a valid id is cached.
   *
   * @return the device id, or null if it is missing or invalid.
   */
  @Override
  public final String getDeviceId() {
    String serialNumber = null;

    // A pending error makes every call return null until errorMessage is cleared.
    if (errorMessage == null) {
      if (cachedId == null) {
        // The error is set before validation; ids that fail validation replace it with the
        // prefixed error text.
        errorMessage = new String(idLabelCopy);
        serialNumber = deviceInfo.getSubscriberId();
        if (serialNumber == null) {
          // With no stored id, mode 9 clears the error again; other modes leave it set.
          if (mode == 9) {
            clearError();
          }
        } else if (mode == 5) {
          // Modes 5 and 6 clear the error first; an invalid id sets it again and leaves nothing
          // cached.
          clearError();
          boolean isValidId = true;
          // Example: "01234567890" passes in mode 5; "0123456789A" or a 10-digit id fails.
          if (serialNumber.length() != 11) {
            isValidId = false;
          } else {
            for (int i = 0; i < serialNumber.length(); i++) {
              final char ch = serialNumber.charAt(i);
              if (ch < '0' || ch > '9') {
                isValidId = false;
                break;
              }
            }
          }
          if (!isValidId) {
            serialNumber = null;
            errorMessage = errorPrefix + separatorText + null + closingText;
          }
          if (serialNumber != null) {
            cachedId = serialNumber;
          }
        } else if (mode == 6) {
          clearError();
          boolean isValidId = true;
          if (serialNumber.length() != 18) {
            isValidId = false;
          } else {
            for (int i = 0; i < serialNumber.length(); i++) {
              final char ch = serialNumber.charAt(i);
              if (ch < '0' || ch > '9') {
                isValidId = false;
                break;
              }
            }
          }
          if (!isValidId) {
            serialNumber = null;
            errorMessage = errorPrefix + separatorText + null + closingText;
          }
          if (serialNumber != null) {
            cachedId = serialNumber;
          }
        } else {
          // i reaches the length only if every character of a 15-character id is a digit; a wrong
          // length leaves i at 0.
          int i = 0;
          if (serialNumber.length() == 15) {
            for (i = 0; i < serialNumber.length(); i++) {
              final char ch = serialNumber.charAt(i);
              if (ch < '0' || ch > '9') {
                break;
              }
            }
          }

          if (i != serialNumber.length()) {
            serialNumber = null;
            errorMessage = errorPrefix + separatorText + null + closingText;
          } else {
            clearError();
            // Modes 4 and 10 cache the id with idPrefix in front; other modes cache it bare.
            if (mode == 4 || mode == 10) {
              cachedId = idPrefix + serialNumber;
            } else {
              cachedId = serialNumber;
            }
          }
        }
      }

      // Returns the cached id, which may be null if validation failed.
      serialNumber = cachedId;
    }
    return serialNumber;
  }

  @Override
  public final String getSecondaryId() {
    String id;
    switch (mode) {
      case 8:
      case 3:
        id = deviceInfo.getDeviceId();
        // Modes 8 and 3 cut a 17-character label to its first 15 characters; labels of other
        // lengths pass unchanged.
        if (id != null && id.length() == 17) {
          id = id.substring(0, 15);
        }
        break;
      case 5:
      case 6:
        // Modes 5 and 6 have no separate secondary id and reuse the validated device id.
        id = getDeviceId();
        break;
      default:
        id = deviceInfo.getDeviceId();
    }
    return id;
  }

  private static final String deviceIdLabel = StringCipher.decode("mj678o7");
  private static final String idLabelCopy = deviceIdLabel;
  private static final String errorPrefixCopy = errorPrefix;
  private static String idPrefix = "";
  private String cachedId;
}
