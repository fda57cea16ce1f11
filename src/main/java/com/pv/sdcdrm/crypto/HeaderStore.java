/*
 * Persists a byte payload in SecureStorage under a fixed name. The payload is preceded by a text
 * header of four space-separated tokens (marker, version, minVersion and the write time in
 * milliseconds), ended by a NUL byte. readSecure loads the entry, parses the header token by token
 * and returns the remaining bytes only if the checks pass; otherwise it logs code 7540 and throws
 * INVALID_KEYPAIR_FILE. clearStored removes the entry when it exists.
 */
package com.pv.sdcdrm.crypto;

import com.pv.sdcdrm.client.DRMException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class HeaderStore
{

    private static final String magic;
    private static final String errorMessage;
    private static String version;
    private static int minVersion;
    private static int minRevision;
    private static final String storageName;

    static
    {
        // The marker is the first of the space-separated header tokens, so it holds no space.
        magic = StringCipher.decode(" E4").trim();
        StringCipher.decode("NmB");
        errorMessage = StringCipher.decode("K2");
        storageName = StringCipher.decode("PMYKWbPBbKjm.Wk3");
        version = StringCipher.decode("88a");
        minVersion = 811;
        minRevision = 811;
    }

    public static final void writeSecure(byte toStore[])
        throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            String headerFields[] = new String[4];
            headerFields[0] = magic;
            headerFields[1] = version;
            headerFields[2] = "" + minVersion;
            headerFields[3] = "" + System.currentTimeMillis();
            writeHeader(headerFields, out);
            out.write(toStore);
            out.flush();
            out.close();
            SecureStorage.getInstance().store(storageName, out.toByteArray());
        }
        catch(Exception ex)
        {
            out.close();
            throw ex;
        }
    }

    private static void writeHeader(String headers[], OutputStream out)
        throws IOException
    {
        // Each field is followed by a space and the whole header by '\0', so fields M, V, 811, T
        // become "M V 811 T \0". The NUL makes readHeader read one final empty token and stop.
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < headers.length; i++)
            buffer.append(headers[i]).append(' ');
        byte headerData[] = buffer.append('\0').toString().getBytes(DrmSession.DEFAULT_ENCODING);
        out.write(headerData);
    }

    public static final byte[] readSecure()
        throws Exception
    {
        byte data[] = SecureStorage.getInstance().loadBytes(storageName);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        String headers[] = readHeader(bais);
        // The length test runs first, so the indexed checks never see a short array. The timestamp
        // field is counted but not checked, and the third field must be at least minRevision.
        if(headers.length != 4 || !headers[0].equals(magic) || !headers[1].equals(version) || Integer.parseInt(headers[2]) < minRevision)
        {
            DrmSession.logErrorCode(7540);
            bais.close();
            throw new DRMException(DRMException.INVALID_KEYPAIR_FILE);
        } else
        {
            byte result[] = StreamUtil.readFully(bais, -1);
            bais.close();
            return result;
        }
    }

    private static String[] readHeader(InputStream in)
        throws IOException, DRMException
    {
        // Collects tokens until an empty one appears, which happens at the NUL after the last
        // field's trailing space. If the first token is not the marker, an empty array comes back,
        // and readSecure rejects it by length.
        Vector headerEntries = new Vector();
        int entry = 0;
        while(true)
        {
            String field = readToken(in);
            entry++;
            if(field.length() == 0)
            {
                String fields[] = new String[headerEntries.size()];
                headerEntries.copyInto(fields);
                return fields;
            }
            // the first token must be the header marker
            if(entry == 1 && !field.equals(magic))
                break;
            headerEntries.addElement(field);
        }
        return new String[0];
    }

    private static final String readToken(InputStream in)
        throws IOException, DRMException
    {
        // Appends one char per byte up to a space or NUL, keeping neither. Reaching the end of the
        // stream first means the header was cut short, and FS_CORRUPT is raised.
        StringBuffer token = new StringBuffer();
        while(true)
        {
            int c = in.read();
            if(c == -1)
                throw new DRMException(DRMException.FS_CORRUPT, errorMessage);
            if(c == 32 || c == 0)
                return token.toString();
            token.append((char)c);
        }
    }

    public static void clearStored()
        throws CodedException
    {
        SecureStorage secureStorage = SecureStorage.getInstance();
        // Checking contains first makes clearing a no-op when nothing is stored.
        if(secureStorage.contains(storageName))
            secureStorage.remove(storageName);
    }
}
