/*
 * Reads the text header of an SDC container from the front of a stream and leaves the stream at
 * the start of the body. openStream reads up to the first zero byte and takes the header charset
 * from an optional marker line. It parses the header's key=value lines into metadata, corrects a
 * negative private length and drops one key. It then returns a stream that replays any bytes read
 * past the zero before continuing with the source.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.SDCContainerMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class SdcMetadataReader extends SDCContainerMetadata {
    private static final String removedKey = StringCipher.decode("Mm3jkKmY");
    private static final String malformedLinePrefix = StringCipher.decode("MPPjP6_2KdM6xBPWKmY6dKmM:6");

    private static Hashtable parseProperties(String input) throws Exception {
        Hashtable result = new Hashtable();
        return parsePropertiesInto(result, input);
    }

    /**
     * Splits the input on newlines, trims each line, and skips lines shorter than three characters
     * or starting with '#'. One '=' tokenizer is reset and reused for every line. The first token,
     * trimmed, is the name, and the trimmed remainder is the value, with each '#' in the value
     * turned into a newline; for example, a value "b#c" is stored as "b", newline, "c". A repeated
     * name overwrites the earlier entry.
     */
    private static Hashtable parsePropertiesInto(Hashtable result, String input) throws Exception {
        StringTokenizerLite token = new StringTokenizerLite(input, '\n');
        StringTokenizerLite keyValue = null;

        while (token.hasMoreTokens()) {
            String line = token.nextToken();
            line = line.trim();
            if (line.length() >= 3 && line.charAt(0) != '#') {
                if (keyValue == null) {
                    keyValue = new StringTokenizerLite(line, '=');
                } else {
                    keyValue.reset(line, '=');
                }

                // A line that yields no token throws an exception with the malformed-line prefix
                // followed by the line itself.
                if (!keyValue.hasMoreTokens()) {
                    throw new Exception(malformedLinePrefix + line);
                }
                String name = keyValue.nextToken();
                name = name.trim();
                String value = keyValue.remainder();
                value = value.trim();
                value = value.replace('#', '\n');
                result.put(ProviderHolder.passThrough(name), ProviderHolder.passThrough(value));
            }
        }

        return result;
    }

    public final InputStream openStream(InputStream in) throws Exception
    {
        // read metadata
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        byte readBuf[] = new byte[4096];
        byte bufCache[] = null;
        encoding = null;

        // Reads in 4 KB chunks until a zero byte ends the header. Reaching end of stream first
        // throws IOException with the number of bytes received so far.
        while (true) {
            int size = in.read(readBuf);
            if (size == -1)
                throw new IOException("Unexpected EOF (received " + bos.size() + " bytes)");

            boolean found = false;
            for (int i = 0; i < size; ++i) {
                if (readBuf[i] == 0) {
                    int left = size - i - 1;
                    if (left > 0) {
                        // Bytes after the zero in this chunk already belong to the body, so they
                        // are kept for replay. Example: a 4096-byte read with the zero at index
                        // 100 keeps 4096 - 100 - 1 = 3995 bytes.
                        bufCache = new byte[left];
                        System.arraycopy(readBuf, i + 1, bufCache, 0, left);
                    }
                    bos.write(readBuf, 0, i); // don't include ZERO
                    found = true;
                    break;
                }
            }

            if (found) {
                break;
            }

            bos.write(readBuf, 0, size);
        }

        // Example: a 250-byte header gives headerLength 251.
        headerLength = bos.size() + 1; // include null-terminator
        String metadataStr;
        byte data[] = bos.toByteArray();
        int dataOffset = 0;
        // The marker is recognised only when the header is strictly longer than sharedBytes. Without
        // the marker, DrmSession.DEFAULT_ENCODING is used and parsing starts at byte 0.
        if (data.length > sharedBytes.length) {
            boolean hasPrefix = true;
            for (int i = 0; i < sharedBytes.length; ++i) {
                if (data[i] != sharedBytes[i]) {
                    hasPrefix = false;
                    break;
                }
            }

            if (hasPrefix) {
                // the line after the marker names the charset of the metadata
                int offset = sharedBytes.length;
                int end = offset;

                // With no newline, the marker line runs to the end, dataOffset becomes
                // data.length, and the metadata text is empty.
                while (end < data.length && data[end] != '\n') {
                    ++end;
                }
                encoding = new String(data, offset, end - offset);
                dataOffset = Math.min(end + 1, data.length);
            }
        }

        metadataStr = new String(data, dataOffset, data.length - dataOffset, encoding == null ? DrmSession.DEFAULT_ENCODING : encoding);
        metadata = parseProperties(metadataStr);

        String keyPrivatePlain = "track.len.private.plain";
        if (metadata.get(keyPrivatePlain) != null) {
            int privatePlain = getInt(keyPrivatePlain);
            // A negative private-plain length is folded into the public length, and the private
            // fields are reset. Example: public 1000 with private plain -16 becomes public 984,
            // private plain 0 and private ciphered 16.
            if (privatePlain < 0) {
                int publicSize = getInt("track.len.public");

                DrmSession.logInfo(logTag, "Need to correct metadata");
                DrmSession.logInfo(logTag, "          TRACK_LEN_PUBLIC: " + publicSize);
                DrmSession.logInfo(logTag, "   TRACK_LEN_PRIVATE_PLAIN: " + privatePlain);

                // put sane values instead of negative private bytes
                metadata.put("track.len.public", "" + (publicSize + privatePlain));
                metadata.put(keyPrivatePlain, "0");
                metadata.put("track.len.private.ciphered", "16");
            }
        }

        // Runs whether or not the key is present; Hashtable.remove simply returns null for a
        // missing key.
        metadata.remove(removedKey);

        InputStream result = in;
        // With no leftover bytes, the source stream is returned unchanged.
        if (bufCache != null) {
            InputStream inputstreams[] = new InputStream[2];
            inputstreams[0] = new ByteArrayInputStream(bufCache);
            inputstreams[1] = in;
            result = new ConcatenatedInputStream(inputstreams);
        }

        return result;
    }

}
