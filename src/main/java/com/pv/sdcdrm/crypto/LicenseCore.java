/*
 * Holds the shared license logic for DRM sessions: it finds and decrypts a content key from
 * container metadata, builds or rewrites container headers, and reads cover and key blocks. Static
 * primaryCore and secondaryCore hold the registered sessions, and selectCore prefers the primary.
 * getLicenseKey decrypts a key through the listener for subscription playback, or through
 * RsaCipher with the subclass's salt material otherwise. Only the second kind is cached by server
 * date. wrapStream and transfer lay out the same container: key=value header lines, a zero byte,
 * an optional secure block of at least 500 bytes, then cover, content and the rest of the stream.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMException;
import com.pv.sdcdrm.client.SDCContainerMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class contains the core logic of the SDC DRM
 */
public abstract class LicenseCore extends DrmSession {

  private static final String missingParamPrefix;
  private static final String licenseKeyName;
  private static final String missingParamSuffix;
  private static final String indexSeparator;
  private static final String subscriberKeyPrefix;
  private static final String ioErrorText;
  private static final String truncatedErrorText;
  private static final String contentKeyPrefix;
  private static final String fallbackKeyName;
  private static final String defaultDate;
  private static final String errorCodePrefix;
  private static final String licenseFallbackKey;
  private static final String noLicenseMessage;
  private static final String headerPrefix;
  private static final String parseErrorText;
  private static final String lineSeparator;
  private static final String messageSuffix;
  private static final String subscriptionIdKeyPrefix;
  /**
   * These are static, so a session registered from any instance is what every other instance sees.
   */
  private static DrmSession primaryCore = null;
  static DrmSession secondaryCore = null;

  /**
   * Makes the banner in selectCore print at most once per class load.
   */
  private static boolean infoPrinted = false;

  /**
   * When set, transfer compares only lengthFields; otherwise it checks requiredFields and then
   * copies the length values from the old header.
   */
  private boolean checkLengthsOnly = false;

  /**
   * Maps the server.date string to decrypted key bytes; entries are only added and are shared by
   * all sessions.
   */
  private static Hashtable keyCache = new Hashtable();

  private String[] requiredFields = {
      "track.id",
      "track.mime",
      "license.type"
  };
  private String[] lengthFields = {
      "track.id",
      "track.len.public",
      "track.len.private.plain",
      "track.len.private.ciphered"
  };

  /**
   * @param map the metadata table.
   * @param key the lookup key.
   * @return the corresponding integer.
   */
  protected static int getIntValue(String key, Hashtable map) throws Exception {
    // A missing key throws, except track.len.public, which yields 0. A non-numeric value throws
    // with the parse error appended. Callers that read cover.length catch the throw and use 0.
    int result = 0;
    Object obj = map.get(key);
    if (obj != null) {
      try {
        result = Integer.parseInt((String) obj);
      } catch (Exception ex) {
        throw new Exception(missingParamPrefix + key + parseErrorText + ex.toString());
      }
    } else if (!key.equals("track.len.public")) {
      throw new Exception(missingParamPrefix + key + missingParamSuffix);
    }

    return result;
  }

  /**
   * These are the length entries that copyLengthFields carries from an old header into new
   * metadata.
   */
  private static final String[] publicLengthKeys = {
      "track.len.public",
      "track.len.private.plain",
      "track.len.private.ciphered",
      "track.playrate"
  };

  static final String sessionTag = StringCipher.decode("IfrS6");

  static {
    StringCipher.decode("pK3MmWM6HxkBbM,6_PKbKmY6Z163jkM");
    missingParamPrefix = StringCipher.decode("aPjxMPbn6");
    StringCipher.decode("X14jkMUPBNNMP7mxHb bPMB1PMBk()6PMbHPmW:6");
    licenseKeyName = StringCipher.decode("dK3.KmZBdKk0xkBbM");
    missingParamSuffix = StringCipher.decode("6mjb6qjHmk6Km63jmbBKmMP");
    indexSeparator = StringCipher.decode("6(");
    subscriberKeyPrefix = StringCipher.decode("3Kx2MP.xHNdK3OMn.");
    ioErrorText = StringCipher.decode("0mMQxM3bMk6ou96_2KdM6PMBkKmY6X863jkM6qjP63jxnKmY!");
    truncatedErrorText = StringCipher.decode("4jZMP6ou9");
    contentKeyPrefix = StringCipher.decode("3Kx2MP.WM3PMbOMn.");
    fallbackKeyName = StringCipher.decode("3Kx2MP.xHNdK3OMn.T");
    StringCipher.decode("pK3MmWM6HxkBbM,6PMYKWbMPKmY6bPB3h");
    defaultDate = StringCipher.decode("mHdd");
    StringCipher.decode("pK3MmWM6HxkBbM,6mj63jZMP6bj63jxn");
    errorCodePrefix = StringCipher.decode("WPd.");
    licenseFallbackKey = StringCipher.decode("3Kx2MP.WM3PMbOMn.T");
    messageSuffix = StringCipher.decode(")");
    noLicenseMessage = StringCipher.decode("4jmqKYHPBbKjm6MPPjP");
    headerPrefix = StringCipher.decode("Mm3jkKmY=");
    lineSeparator = StringCipher.decode("\n");
  }

  /**
   * Reads exactly len bytes, looping because one read may return fewer. An early end of stream
   * throws with errorText. The buffer's initial capacity is capped at 4096, and a len of 0 returns
   * an empty array.
   */
  private static byte[] readBytes(InputStream in, int len, String errorText) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(len, 4096));
    byte[] buffer = new byte[4096];
    int remaining = len;
    while (remaining > 0) {
      int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
      if (read == -1) {
        throw new IOException(errorText);
      }
      bytes.write(buffer, 0, read);
      remaining -= read;
    }
    return bytes.toByteArray();
  }

  /**
   * A cover of 0 is allowed, and so is a cover equal to totalLen, which leaves no content bytes.
   */
  private static void checkCoverLength(int cover, int totalLen) throws IOException {
    if (cover < 0 || cover > totalLen) {
      throw new IOException(ioErrorText);
    }
  }

  private static void copyLengthFields(Hashtable source, Hashtable target) {
    for (int i = 0; i < publicLengthKeys.length; i++) {
      // A key missing from source is removed from target, because Hashtable rejects null values.
      Object value = source.get(publicLengthKeys[i]);
      if (value != null) {
        target.put(publicLengthKeys[i], value);
      } else {
        target.remove(publicLengthKeys[i]);
      }
    }
  }

  /**
   * Values are compared as strings, so a field missing from both tables reads "null" on each side
   * and matches. A mismatch logs both values and throws, naming the field's index.
   */
  private final void verifyFields(Hashtable meta1, Hashtable meta2, String[] fields) throws Exception {
    for (int i = 0; i < fields.length; i++) {
      String v1 = "" + meta1.get(fields[i]);
      String v2 = "" + meta2.get(fields[i]);
      if (!v1.equals(v2)) {
        final String err = v1 + mismatchSeparator + v2;
        logError(3873, err);
        throw new Exception(getString(licenseKeyName) + indexSeparator + i + " " + v1 + messageSuffix);
      }
    }
  }

  private static final String mismatchSeparator;

  static {
    mismatchSeparator = StringCipher.decode("6!=6");
    parseErrorText = StringCipher.decode("6KWm'b6Bm6KmbMYMP6");
    subscriptionIdKeyPrefix = StringCipher.decode("3Kx2MP.K1WK.");
  }

  /**
   * Adds the cover, the content and the remaining stream as parts of the output.
   */
  private final void addStreamSegments(Vector sdcEncodedParts, InputStream in, Hashtable meta) throws Exception {
    // The parts share one stream and are read in order. With container.length.java 1000 and
    // cover.length 200, the parts are 200 cover bytes, then 800 content bytes, then whatever
    // follows.
    final int totalLen = getIntValue("container.length.java", meta);
    int cover = 0;
    try {
      cover = getIntValue("cover.length", meta);
    } catch (Exception ex) {
      cover = 0;
    }
    checkCoverLength(cover, totalLen);
    final int contentLen = totalLen - cover;
    if (cover > 0) {
      sdcEncodedParts.addElement(new LimitedInputStream(in, cover));
    }
    sdcEncodedParts.addElement(new RecordingInputStream(in, contentLen, meta));
    sdcEncodedParts.addElement(in);
  }

  /**
   * Checks if an association to a public key under a particular alias exists
   * @param meta the metadata container.
   * @param alias the association to search for
   * @return true if the association exists, false otherwise
   */
  public static boolean containsPublicKey(Hashtable meta, String alias) {
    // Scans cipher.publicKey.1 through .99 and stops at the first missing index, so an entry after
    // a gap is never seen.
    for (int i = 1; i < 100; i++) {
      String publicKey = (String) meta.get("cipher.publicKey." + i);
      if (publicKey == null) {
        break;
      }
      if (publicKey.equals(alias)) {
        return true;
      }
    }
    return false;
  }

  protected static DrmSession getSecondaryCore() {
    return secondaryCore;
  }

  protected static void setPrimaryCore(DrmSession core) {
    // A replacement of the same class is accepted; a core of a different class throws "1001" and
    // leaves the current one in place.
    if (primaryCore != null && !primaryCore.getClass().getName().equals(core.getClass().getName())) {
      throw new IllegalArgumentException("1001");
    }
    primaryCore = core;
  }

  protected static void setSecondaryCore(DrmSession core) {
    if (secondaryCore != null && !secondaryCore.getClass().getName().equals(core.getClass().getName())) {
      throw new IllegalArgumentException("1002");
    }
    secondaryCore = core;
  }

  protected static void clearSecondaryCore(DrmSession core) {
    // Clears only when the caller is the registered instance, so another session cannot unregister
    // it.
    if (secondaryCore == core) {
      secondaryCore = null;
    }
  }

  protected static void clearPrimaryCore(DrmSession core) {
    if (primaryCore == core) {
      primaryCore = null;
    }
  }

  /**
   * Writes one key=value line per entry in Hashtable enumeration order, which follows no fixed
   * sequence.
   */
  public static String serializeParams(Hashtable metadata) {
    StringBuffer sb = new StringBuffer();
    Enumeration e = metadata.keys();
    while (e.hasMoreElements()) {
      String k = e.nextElement().toString();
      String v = metadata.get(k).toString();
      sb.append(k).append('=').append(v).append('\n');
    }
    return sb.toString();
  }

  /**
   * Searches in three stages: a content key whose subscriber entry at the same index equals
   * getModel(); then the single fallback key; then, for subscription playback, a content key whose
   * id entry equals the device id. For example, with model A, subscriber.1=B and subscriber.2=A,
   * content key 2 is chosen.
   */
  private byte[] findLicenseKey(Hashtable meta) throws Exception {
    // Regular case: Look up the match in the content keys
    byte[] contentKey = null;
    String domainId = getModel();

    for (int i = 1; i < 100; i++) {
      String ck = (String) meta.get(contentKeyPrefix + i);
      if (ck == null) {
        break;
      }
      String keyDomain = (String) meta.get(subscriberKeyPrefix + i);
      if (keyDomain != null && domainId.equals(keyDomain)) {
        contentKey = HexUtil.fromHex(ck);
        break;
      }
    }

    // The fallback key is used only when fallbackKeyName is absent and licenseFallbackKey is
    // present.
    if (contentKey == null && meta.get(fallbackKeyName) == null && meta.get(licenseFallbackKey) != null) {
      // Fallback key
      contentKey = HexUtil.fromHex((String) meta.get(licenseFallbackKey));
    }

    // Fallback key for the subscription model
    if (contentKey == null) {
      String licenseType = (String) meta.get("license.type");
      boolean subscriptionPlayback =
          (licenseType != null && licenseType.equals("subscriptionPlayback")) ? true : false;
      if (subscriptionPlayback && getDeviceId() != null) {
        for (int i = 1; i < 100; i++) {
          String ck = (String) meta.get(contentKeyPrefix + i);
          if (ck == null) {
            break;
          }
          String id = (String) meta.get(subscriptionIdKeyPrefix + i);
          if (id != null && getDeviceId().equals(id)) {
            contentKey = HexUtil.fromHex(ck);
            break;
          }
        }
      }
    }

    // Any metadata that matches no stage fails with code 10.
    if (contentKey == null) {
      throw new DRMException(10);
    }
    return contentKey;
  }

  public BlockCipherWrapper getLicenseKey(Hashtable meta, boolean forSave) throws Exception {
    byte[] cachedKey = null;

    // Regular case: Look up the match in the content keys
    byte[] contentKey = findLicenseKey(meta);
    // A missing server.date becomes the string "null", which still works as a cache key.
    String date = "" + meta.get("server.date");
    cachedKey = (byte[]) keyCache.get(date);
    // On a cache hit nothing is decrypted, but findLicenseKey has already run, so missing key
    // metadata still throws first.
    if (cachedKey != null) {
    } else {
      String licenseType = "" + meta.get("license.type");
      if (licenseType.equals("subscriptionPlayback")) {
        // Subscription playback needs a listener with status 0. Otherwise code 14 is thrown, with
        // text looked up under errorCodePrefix plus the status, or the bare status number when no
        // text exists.
        if (listener == null) {
          throw new DRMException(14, noLicenseMessage);
        } else if (listener.getStatus() != 0) {
          String msg = null;
          if (listener == null) {
            msg = noLicenseMessage;
          } else {
            int code = listener.getStatus();
            String msgCode = errorCodePrefix + code;
            if (hasString(msgCode)) {
              msg = getString(msgCode);
            } else {
              msg = "" + code;
            }
          }
          throw new DRMException(14, msg);
        }
        try {
          BlockCipherWrapper sl = listener.verifyLicense(meta);
          // Keys decrypted through the listener are never put in keyCache, so each call verifies
          // the license again.
          cachedKey = sl.process(contentKey);

          final long lengthFlag = SecureStorage.getInstance().getTimestamp();
          // When the low byte of the stored timestamp is nonzero, the key bytes are rotated right
          // by one bit before use.
          if (0L != (lengthFlag & 0xFFL)) {
            BytecodeInterpreter.rotateBitsRight(cachedKey, cachedKey.length, 1);
          }

        } catch (Exception ex) {
          ex.printStackTrace();
          logException(121212, ex);
          throw new DRMException(14);
        }
      } else {
        // Results are cached unless the date equals defaultDate.
        cachedKey = decryptContent(contentKey);
        if (!date.equals(defaultDate)) {
          keyCache.put(date, cachedKey);
        }
      }
    }

    // Only the exact value "AES" selects AES mode; an absent or other value uses the wrapper's
    // other mode. A construction failure becomes code 6.
    boolean isAes = false;
    try {
      Object cipherTag = meta.get("cipher.algorithm");
      if (cipherTag != null && cipherTag.equals("AES")) {
        isAes = true;
      }
      BlockCipherWrapper decipher = new BlockCipherWrapper(cachedKey, isAes);
      return decipher;
    } catch (Exception ex) {
      throw new DRMException(6, ex.toString());
    }
  }

  @Override
  protected final InputStream wrapStream(InputStream in,
                                          Hashtable metadata,
                                          String encoding,
                                          int totalLen[],
                                          String url,
                                          int contentSize,
                                          boolean withSecureBlock) throws Exception {
    // totalLen[1] ends as header text, terminator byte, secure block and container.length.java.
    // totalLen[0] adds track.len.public and track.len.private.ciphered to that. With a 300-byte
    // header, no secure block, a container of 1000, public 50 and ciphered 400, the results are
    // 1301 and 1751.
    totalLen[0] = 0;
    totalLen[1] = 0;

    byte[] secureBlock = null;
    if (withSecureBlock) {
      try {
        // A secure block under 500 bytes is logged and dropped. A longer one sets the wrapper key
        // to "4" and records its length under keyAlias, so readers know how much to skip.
        secureBlock = HeaderStore.readSecure();
        if (secureBlock.length < 500) {
          logError(304, "" + secureBlock.length);
          secureBlock = null;
        } else {
          metadata.put(SdcContainerKeys.wrapperKey, "4");
          metadata.put(SdcContainerKeys.keyAlias, "" + secureBlock.length);
        }
      } catch (Exception ex) {
        logException(305, ex);
        secureBlock = null;
      }
    }

    // The caller's metadata table is changed in place; these entries become part of the header.
    metadata.put("content.url", "" + url);
    metadata.put("content.len", "" + contentSize);

    String licenseType = (String) metadata.get("license.type");
    boolean subscriptionPlayback =
        (licenseType != null && licenseType.equals("subscriptionPlayback")) ? true : false;
    // Stores the device id under the id entry whose index matches this model's subscriber entry,
    // which findLicenseKey's subscription stage looks up later.
    if (subscriptionPlayback && !usesSecondaryId()) {
      for (int i = 1; i < 100; i++) {
        String keyDomain = (String) metadata.get(subscriberKeyPrefix + i);
        if (keyDomain == null) {
          break;
        }
        if (keyDomain.equals(getModel())) {
          metadata.put(subscriptionIdKeyPrefix + i, getDeviceId());
          break;
        }
      }
    }
    Vector header = new Vector();
    String headerText = serializeParams(metadata);
    String finalHeader = headerText;
    // With an encoding, a prefix line is added and the whole header is encoded with it; otherwise
    // the default encoding is used and no prefix is written.
    if (encoding != null) {
      finalHeader = headerPrefix + encoding + lineSeparator + headerText;
    }
    byte[] headerBytes = finalHeader.getBytes(encoding == null ? DrmSession.DEFAULT_ENCODING : encoding);
    header.addElement(new ByteArrayInputStream(headerBytes));

    totalLen[0] += headerBytes.length;
    // A single zero byte ends the header text, ahead of any secure block.
    byte[] term = new byte[1];
    term[0] = 0;
    header.addElement(new ByteArrayInputStream(term));
    totalLen[0] += 1;
    if (secureBlock != null) {
      header.addElement(new ByteArrayInputStream(secureBlock));
      totalLen[0] += secureBlock.length;
    }
    // Stream segments must follow the header parts, because ConcatenatedInputStream reads its
    // array in order.
    addStreamSegments(header, in, metadata);

    totalLen[0] += SDCContainerMetadata.getInt("container.length.java", metadata);

    totalLen[1] = totalLen[0];
    totalLen[0] += SDCContainerMetadata.getInt("track.len.public", metadata);
    totalLen[0] += SDCContainerMetadata.getInt("track.len.private.ciphered", metadata);

    InputStream hdrArr[] = new InputStream[header.size()];
    header.copyInto(hdrArr);

    return new ConcatenatedInputStream(hdrArr);
  }

  /**
   * Overridable hook; the default skips skipLen bytes of the stream.
   */
  protected void skipCoverBytes(InputStream in, int skipLen, Hashtable meta) throws Exception {
    DelegatingInputStream.skipBytes(in, skipLen);
  }

  /**
   * Writes a new header for the given metadata, then copies the cover and content
   * from the source and the rest of the original container to the output.
   */
  @Override
  protected final void transfer(InputStream in,
                                 Hashtable metadata,
                                 OutputStream out,
                                 InputStream source,
                                 String encoding) throws Exception {
    // Reads the old header from in and checks it against the new metadata. It then writes a new
    // header to out, skips the old body and secure block in in, and copies the cover and content
    // from source. Last it appends whatever remains of in after the skipped body.
    byte[] konst = null;
    SdcMetadataReader reader = new SdcMetadataReader();
    InputStream remaining = reader.openStream(in);
    Hashtable oldMetadata = reader.getMetadata();
    if (checkLengthsOnly) {
      verifyFields(oldMetadata, metadata, lengthFields);
    } else {
      verifyFields(oldMetadata, metadata, requiredFields);
      // Once the required fields match, the old header's length values overwrite those in the new
      // metadata.
      copyLengthFields(oldMetadata, metadata);
    }
    try {
      // The same 500-byte rule applies as in wrapStream, but here the block is written straight
      // after the terminator.
      byte[] secureBytes = HeaderStore.readSecure();
      if (secureBytes.length < 500) {
        logError(304, "" + secureBytes.length);
      } else {
        metadata.put(SdcContainerKeys.wrapperKey, "4");
        metadata.put(SdcContainerKeys.keyAlias, "" + secureBytes.length);
        konst = secureBytes;
      }
    } catch (Exception ex) {
      logException(305, ex);
    }
    String headerText = serializeParams(metadata);
    if (encoding != null) {
      // The prefix line uses the platform default encoding, while the header body uses the given
      // encoding.
      out.write((headerPrefix + encoding + lineSeparator).getBytes());
      out.write(headerText.getBytes(encoding));
    } else {
      out.write(headerText.getBytes(DrmSession.DEFAULT_ENCODING));
    }
    out.write(0);
    if (konst != null) {
      out.write(konst);
    }

    // Skip the body of the original container
    int skipLen = getIntValue("container.length.java", oldMetadata);
    // When the old header recorded a secure block, its length is added so the skip also passes
    // over that block.
    if (oldMetadata.get(SdcContainerKeys.keyAlias) != null) {
      skipLen += getIntValue(SdcContainerKeys.keyAlias, oldMetadata);
    }
    if (DelegatingInputStream.isSkipDelegating()) {
      DelegatingInputStream.skipBytes(remaining, skipLen);
    } else {
      DelegatingInputStream.skipFully(remaining, skipLen);
    }

    final int totalLen = getIntValue("container.length.java", metadata);
    int cover = 0;
    try {
      cover = getIntValue("cover.length", metadata);
    } catch (Exception ex) {
      cover = 0;
    }
    checkCoverLength(cover, totalLen);
    final int contentLen = totalLen - cover;
    byte[] buffer = new byte[4096];
    // The limited stream stops after cover bytes, so the loop ends on its -1 even if source holds
    // more.
    if (cover != 0) {
      LimitedInputStream coverStream = new LimitedInputStream(source, cover);
      int chunkLen = 0;
      while (chunkLen != -1) {
        chunkLen = coverStream.read(buffer);
        if (chunkLen > 0) {
          out.write(buffer, 0, chunkLen);
        }
      }
    }
    if (contentLen > 0) {
      // Content is held in memory so the secondary core can inspect it after it is written; a
      // short source throws ioErrorText.
      byte[] content = readBytes(source, contentLen, ioErrorText);
      out.write(content, 0, contentLen);
      if (secondaryCore != null) {
        secondaryCore.processHeader(content, metadata);
      }
    }
    int chunkLen = 0;
    // Bytes left in the original container after the skipped body are copied unchanged.
    while (chunkLen != -1) {
      chunkLen = remaining.read(buffer);
      if (chunkLen > 0) {
        out.write(buffer, 0, chunkLen);
      }
    }
  }

  /**
   * With container.length.java 1000 and cover.length 200, this reads 200 bytes into out[0] (when
   * out is non-null) and hands the remaining 800 to skipCoverBytes.
   */
  protected final void readCoverBytes(InputStream in, Hashtable meta, Object[] out) throws Exception {
    // Read cover
    int cover = 0;
    int byteCount = 0;
    try {
      cover = getIntValue("cover.length", meta);
    } catch (Exception ex) {
      cover = 0;
    }
    final int totalLen = getIntValue("container.length.java", meta);
    checkCoverLength(cover, totalLen);

    if (cover > 0) {
      byte[] coverBytes = readBytes(in, cover, truncatedErrorText);
      if (out != null) {
        out[0] = coverBytes;
      }
      byteCount += coverBytes.length;
    }

    int skipLen = totalLen - byteCount;
    skipCoverBytes(in, skipLen, meta);
  }

  /**
   * Returns a key block of keyAlias bytes, or an empty array when the entry is absent or reading
   * fails; failures are only logged.
   */
  protected final byte[] readMetadataBlock(InputStream in, Hashtable meta) throws Exception {
    byte[] keyBytes = new byte[0];
    try {
      Object konstObj = meta.get(SdcContainerKeys.keyAlias);
      if (konstObj != null) {
        int konstSize = getIntValue(SdcContainerKeys.keyAlias, meta);
        keyBytes = LimitedInputStream.readFully(konstSize, in);
      }
    } catch (Exception ex) {
      logException(3908, ex);
    }
    return keyBytes;
  }

  /**
   * Supplies the key material from which decryptContent builds its RsaCipher.
   */
  protected abstract KeyMaterial getSaltBytes();

  /**
   * Failing to build the cipher gives code 7. Failing to process the blob gives code 8, and
   * logging of that failure depends on verboseErrors.
   */
  public final byte[] decryptContent(byte[] keyBlob) throws DRMException {
    KeyMaterial saltBytes = getSaltBytes();
    RsaCipher cipher = null;
    try {
      cipher = new RsaCipher(saltBytes);
    } catch (Exception ex) {
      logException(211, ex);
      throw new DRMException(7, ex.toString());
    }

    try {
      byte[] internalByteArray = cipher.encrypt(keyBlob);
      return internalByteArray;
    } catch (Exception ex) {
      if (verboseErrors) {
        logException(212, ex);
      }
      throw new DRMException(8, ex.toString());
    }
  }

  private static boolean verboseErrors = true;

  /**
   * The banner prints only on the first call. The result is the primary core, else the secondary,
   * and may be null.
   */
  @Override
  protected final DrmSession selectCore() {
    if (!infoPrinted) {
      infoPrinted = true;
      String infoText =
          "--------------------------------------\n"
              + "SDC Java DRM 5.03.7\n"
              + "Copyright (c) Sample Vendor Inc. 2005 - 2012\n"
              + "All Rights Reserved \n"
              + "Protected by U.S. Patent 5.636,276;\n"
              + "Protected by European Patent 0 678 851;\n"
              + "Additional patents pending in the U.S. and/or other countries.\n"
              + "--------------------------------------";
      printMessage("", infoText);
    }

    return primaryCore != null ? primaryCore : secondaryCore;
  }

  /**
   * Returns the primary core only when the metadata lists a public key equal to its model; the
   * secondary core is never considered, and null means no match.
   */
  public final DrmSession findCompatibleCore(Hashtable meta) {
    // Inspect the incoming keys
    DrmSession compatible = null;

    if (primaryCore != null && containsPublicKey(meta, primaryCore.getModel())) {
      compatible = primaryCore;
    }
    return compatible;
  }
}
