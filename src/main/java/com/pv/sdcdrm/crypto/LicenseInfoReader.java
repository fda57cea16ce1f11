/*
 * Opens an SDC container's header with SdcMetadataReader and wraps the stream that follows as a
 * DrmStreamContainer. Later it turns the header's license properties, plus any failure, into an
 * eight-slot status array. The most recently built instance is kept in a static field for
 * getInstance. Until readContainer has run, buildResultArray reports only 405. setPlayCount and
 * setCounterValue feed slots 2 and 6.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMException;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads an SDC container from a stream and builds the result array
 * describing its license and any error encountered.
 */
public final class LicenseInfoReader {

  private SdcMetadataReader containerReader = null;
  private DrmStreamContainer protectedStream = null;
  /**
   * Passed to every DrmStreamContainer built here. It goes through StringCipher.decode once, when
   * the class loads.
   */
  private static final String metadataKey = StringCipher.decode("kH11n8K1M");

  private int playCount;

  /**
   * Boxed, so it can be null. It is copied into slot 6 unchanged for counter-limited licenses, a
   * null value included.
   */
  private Long counterValue;

  public LicenseInfoReader() {
    // The most recently constructed reader becomes the shared instance.
    instance = this;
  }

  /**
   * This is null until the first reader is constructed.
   */
  private static LicenseInfoReader instance = null;

  public final static LicenseInfoReader getInstance() {
    return instance;
  }

  public final void setPlayCount(int count) {
    playCount = count;
  }

  public final void readContainer(InputStream inputStream) throws Exception {
    // containerReader is set before openStream. So even if the header read fails, buildResultArray
    // takes the header branch instead of returning 405.
    containerReader = new SdcMetadataReader();
    // Metadata is read first; the protected stream starts after the header.
    InputStream finalStream = containerReader.openStream(inputStream);
    protectedStream = new DrmStreamContainer(containerReader.getMetadata(),
        metadataKey,
        containerReader.getCalculatedLen(),
        containerReader.getCipheredContentLength(),
        containerReader.getPlainContentLength(),
        false,
        false,
        finalStream);
  }

  public final void setCounterValue(Long value) {
    counterValue = value;
  }

  public final Object[] buildResultArray(Throwable ex) {
    // Slot 0 is the status, 1 the exception, 2 the play count, 3 the license URL, 4 the license
    // type, and 5-7 the per-type limits.
    Object[] result = new Object[8];
    if (containerReader == null) {
      // 405 means readContainer never read a header.
      result[0] = new Long(405);
      result[1] = ex;
    } else {
      try {
        Hashtable prop = containerReader.getMetadata();
        String licenseType = (String) prop.get("license.type");
        // Status 0 survives only when ex is null. With an exception it is replaced below, by 407
        // if nothing more specific applies.
        result[0] = new Long(0);
        result[1] = ex;
        result[2] = new Long(playCount);
        result[3] = prop.get("shop.getLicense.url");
        result[4] = licenseType;
        if (licenseType.equals("subscriptionPlayback")) {
          // The returned session is discarded. Only the call is made before the static limits are
          // read.
          DrmSession.getInstance();
          long[] limits = DrmSession.getUsageLimits();
          // For subscriptions, the play count is replaced by limits[4].
          result[2] = new Long(limits[4]);
          // Slots 5 to 7 take limits[1] to limits[3]. limits[0] is not reported.
          result[5] = new Long(limits[1]);
          result[6] = new Long(limits[2]);
          result[7] = new Long(limits[3]);
        } else if (licenseType.equals("counterLimitedPlayback")) {
          // A missing license.type, or a missing or non-numeric limit, falls into the catch and
          // gives 406.
          result[5] = new Long(Long.parseLong((String) prop.get("license.playCount")));
          result[6] = counterValue;
        } else if (licenseType.equals("timeLimitedPlayback")) {
          // Each time limit is parsed from its property as a long, so a value that is not a number
          // sends the whole array to 406.
          result[5] = new Long(Long.parseLong((String) prop.get("license.startdate.plain")));
          result[6] = new Long(Long.parseLong((String) prop.get("license.enddate.plain")));
          result[7] = new Long(Long.parseLong((String) prop.get("license.graceperiod")));
        } else if (licenseType.equals("unlimitedPlayback")) {
        } else {
          // An unknown type is logged under 9105, but the array keeps status, play count, URL and
          // type, with slots 5 to 7 left null.
          DrmSession.logError(9105, licenseType);
        }
        if (ex != null) {
          // Only DRMException is examined. Any other exception leaves status 0, which becomes 407
          // below.
          if (ex instanceof DRMException) {
            final Throwable orgEx = ((DRMException) ex).getOrgException();
            if (orgEx instanceof CodedException) {
              // The code of a coded original exception takes precedence over the DRM error code.
              result[0] = new Long(((CodedException) orgEx).getCode());
            } else if (((DRMException) ex).getErrorCode() == DRMException.INVALID_SUBSCRIPTION_RENTAL_LICENSE) {
              // The status becomes the session's count. If that count is 0, the check below turns
              // it into 407.
              result[0] = new Long(DrmSession.getInstance().getCount());
            } else if (((DRMException) ex).getErrorCode() == DRMException.TRACK_DOWNLOADED_WITH_OTHER_SIM
                || ((DRMException) ex).getErrorCode() == DRMException.LICENSE_NOT_VALID) {
              // No license
              result[0] = new Long(672);
            }
          }
          // An error with no specific code is reported as 407.
          if (((Long) result[0]).longValue() == 0) {
            // This also applies when a CodedException carried code 0.
            result[0] = new Long(407);
          }
        }
      } catch (Throwable anyEx) {
        // Slots filled before the failure are kept, so a 406 array may still hold a play count,
        // URL or type.
        DrmSession.logException(9234, anyEx);
        result[0] = new Long(406);
        result[1] = ex;
      }
    }

    return result;
  }

  public final DrmStreamContainer getProtectedStream() {
    return protectedStream;
  }
}
