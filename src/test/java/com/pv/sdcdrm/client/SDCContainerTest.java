/*
 * Builds SDC containers as bytes and checks how the engine reads them. A container is key=value
 * header lines, a zero byte, cover and body sized by container.length.java, then the track data.
 * The tests cover metadata from a file or an open container, header errors and clamped values, and
 * refusal of plain content without a licence. They also cover joining the public part with the
 * decrypted rest, re-adding download info for a network stream, licence info and licence updates.
 * setUp gives every test an engine with a key pair but no licence.
 */
package com.pv.sdcdrm.client;

import static org.junit.Assert.*;

import com.pv.sdcdrm.crypto.BlockCipherWrapper;
import com.pv.sdcdrm.crypto.ConcatenatedInputStream;
import com.pv.sdcdrm.crypto.DecryptingInputStream;
import com.pv.sdcdrm.crypto.LimitedInputStream;
import com.pv.sdcdrm.crypto.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SDC containers written here, with no licence for this device. */
@RunWith(RobolectricTestRunner.class)
public class SDCContainerTest {
    /**
     * Sizes used throughout: 4 public bytes, 12 private plain and 16 ciphered.
     * container.length.java is 10, which is the 3-byte cover "COV" plus a 7-byte body. Track data
     * "PUBLprivateciphered!" is 20 bytes, 4 public plus 16 ciphered.
     */
    static final String HEADER = "track.id=42\ntrack.title=Alice\ntrack.artist=Carroll\n"
            + "track.album.name=Wonderland\ntrack.number=3\ntrack.mime=application/epub+zip\n"
            + "license.type=unlimitedPlayback\nshop.getLicense.url=http://127.0.0.1/licence\n"
            + "track.len.public=4\ntrack.len.private.plain=12\ntrack.len.private.ciphered=16\n"
            + "track.playrate=2\ncover.length=3\ncontainer.length.java=10\n";

    DRMAndroidEngine engine;

    @Before
    public void setUp() throws Exception {
        engine = TestDevice.init();
        engine.generateKeyPair();
    }

    /** header, zero terminator, cover and body (container.length.java), then the track data */
    static byte[] container(String header, String coverAndBody, String track) {
        // The single NUL marks where the header ends; bytes with no NUL fail as an IOException, as
        // headerErrors and the licence-info test show.
        return (header + "\0" + coverAndBody + track).getBytes();
    }

    File file(byte[] data) throws IOException {
        // The temp file is not deleted here.
        File f = File.createTempFile("test", ".sdc");
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void metadataIsReadFromFileAndContainer() throws Exception {
        String header = "content.len=99\ncontent.url=http://127.0.0.1/a.sdc\n" + HEADER;
        File f = file(container(header, "COVbodybod", "PUBLprivateciphered!"));
        // The same assertions run on metadata read from the file and on metadata from an opened
        // container.
        for (SDCContainerMetadata md : new SDCContainerMetadata[] {
                engine.readMetadata(f), engine.openContainer(f).getMetadata()}) {
            assertEquals("Alice", md.getTitle());
            assertEquals("Carroll", md.getArtist());
            assertEquals("Wonderland", md.getAlbum());
            assertEquals("3", md.getTrackNr());
            assertEquals("application/epub+zip", md.getContentMIMEType());
            assertFalse(md.isVideo());
            // Plain length 16 is public 4 plus private plain 12, and ciphered length 20 is public
            // 4 plus ciphered 16.
            assertEquals(16, md.getPlainContentLength());
            assertEquals(20, md.getCipheredContentLength());
            // The +1 counts the NUL terminator.
            int headerLength = header.length() + 1;
            // The calculated length is the header with its NUL, plus container.length.java 10,
            // plus the ciphered length 20.
            assertEquals(headerLength + 10 + 20, md.getCalculatedLen());
            // 8 equals the 16 plain bytes divided by track.playrate 2.
            assertEquals(8, md.getContentLengthSeconds());
            // The cover starts right after the terminator.
            assertEquals(headerLength, md.getCoverOffset());
            assertEquals(3, md.getCoverSize());
            // Download size and URL come from content.len and content.url, which only this test's
            // header adds.
            assertEquals(99, md.getDownloadSize());
            assertEquals("http://127.0.0.1/a.sdc", md.getDownloadURL());
            assertEquals("http://127.0.0.1/licence", md.getLienceUpdateURL());
            assertNull(md.getEncoding());
            md.debugMetadata();
        }
    }

    @Test
    public void headerErrors() throws Exception {
        try {
            // Header text with no NUL terminator is refused with IOException.
            engine.readMetadata(file(HEADER.getBytes()));
            fail();
        } catch (IOException expected) {
        }
        // A negative plain length reads back as 0 through getInt; the other two values shown are
        // what the engine gives for this header.
        SDCContainerMetadata md = engine.readMetadata(file(container(
                HEADER.replace("track.len.private.plain=12", "track.len.private.plain=-3"), "", "")));
        assertEquals(1, md.getInt("track.len.public"));
        assertEquals(0, md.getInt("track.len.private.plain"));
        assertEquals(16, md.getInt("track.len.private.ciphered"));
        // A header with only track.id still parses, but asking for the plain length then throws,
        // with a message naming the missing key.
        md = engine.readMetadata(file(container("track.id=42\n", "", "")));
        try {
            md.getPlainContentLength();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("track.len.private.plain"));
        }
    }

    @Test
    public void plainContentIsRefusedWithoutALicence() throws Exception {
        // The track data here is 11 bytes, short of the header's 20, and the container still
        // opens.
        SDCContainer sdc = engine.openContainer(file(container(HEADER, "COVbodybod", "PUBLprivate")));
        try {
            sdc.getPlainContent(null);
            fail();
        } catch (DRMException expected) {
        }
        // A second call on the same container throws IllegalAccessException rather than the first
        // call's DRMException.
        try {
            sdc.getPlainContent(null);
            fail();
        } catch (IllegalAccessException expected) {
        }
    }

    @Test
    public void decryptingStreamPassesThePublicPartAndDecryptsTheRest() throws Exception {
        // A 24-byte key; with these flags BlockCipherWrapper is triple DES, as
        // CryptoPrimitivesTest checks against the JDK.
        byte[] key = "0123456789abcdefABCDEFGH".getBytes();
        byte[] secret = "the private part of the book".getBytes();
        byte[] ciphered = new BlockCipherWrapper(key, true, true).process(secret);
        // ISO-8859-1 maps each byte to one char and back, so the ciphertext survives being joined
        // to "PUBL".
        InputStream in = new ByteArrayInputStream(("PUBL" + new String(ciphered, "ISO-8859-1")).getBytes("ISO-8859-1"));
        // as LicenseSession.invoke joins them for track.len.public = 4
        InputStream plain = new ConcatenatedInputStream(new InputStream[] {new LimitedInputStream(in, 4),
                new DecryptingInputStream(in, new BlockCipherWrapper(key, false).getCipher(), 2048)});
        // Both streams read the same underlying stream: the limited one takes exactly the 4 public
        // bytes, then the decrypting one carries on from there, in array order.
        assertEquals("PUBLthe private part of the book", new String(StreamUtil.readFully(plain, -1)));
        // a body cut short is an error, not a shorter book
        InputStream cut = new DecryptingInputStream(new ByteArrayInputStream(ciphered, 0, ciphered.length - 1),
                new BlockCipherWrapper(key, false).getCipher(), 2048);
        // Dropping the last ciphertext byte leaves an incomplete block, and readFully reports that
        // as IOException.
        try {
            StreamUtil.readFully(cut, -1);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void drmDataIsAddedToANetworkStream() throws Exception {
        // Opened from a stream instead of a file, as for a network download.
        SDCContainer sdc = engine.openContainer(new ByteArrayInputStream(
                container(HEADER, "COVbodybod", "PUBLprivateciphered!")));
        // Receives two lengths: [0] the whole output, [1] the output minus the 20 track bytes.
        int[] lengths = new int[2];
        byte[] out = StreamUtil.readFully(sdc.addDrmDataToNetworkStream(lengths, "http://127.0.0.1/b.sdc", 1234), -1);
        assertEquals(lengths[0], out.length);
        assertEquals(out.length - 20, lengths[1]);
        // The output ends with the original NUL, cover, body and track data; only the header in
        // front is rewritten.
        assertTrue(new String(out).endsWith("\0COVbodybodPUBLprivateciphered!"));
        // The rewritten header carries the given URL and size, read back as the download URL and
        // size.
        SDCContainerMetadata md = engine.readMetadata(file(out));
        assertEquals("http://127.0.0.1/b.sdc", md.getDownloadURL());
        assertEquals(1234, md.getDownloadSize());
        // A second call on the same container throws IllegalAccessException.
        try {
            sdc.addDrmDataToNetworkStream(lengths, "x", 1);
            fail();
        } catch (IllegalAccessException expected) {
        }
    }

    @Test
    public void licenceInfoOfAContainerWithoutLicence() throws Exception {
        // info has 8 slots: [0] a status number (672 here), [1] the exception, [3]
        // shop.getLicense.url and [4] license.type.
        Object[] info = engine.getContainerLicenseInfo(file(container(HEADER, "COVbodybod", "PUBLprivate")));
        assertEquals(8, info.length);
        assertEquals(672L, info[0]);
        assertTrue(info[1] instanceof DRMException);
        assertEquals("http://127.0.0.1/licence", info[3]);
        assertEquals("unlimitedPlayback", info[4]);
        // Bytes with no NUL give 406 in [0] and an IOException in [1].
        info = engine.getContainerLicenseInfo(file("no terminator".getBytes()));
        assertEquals(406L, info[0]);
        assertTrue(info[1] instanceof IOException);
    }

    @Test
    public void licenceUpdateMakesANewContainer() throws Exception {
        File old = file(container(HEADER, "COVbodybod", "PUBLprivateciphered!"));
        // The follow-up header changes the title and sets track.len.public to 7; it brings a new
        // 10-byte cover and body and no track data.
        String followHeader = HEADER.replace("track.title=Alice", "track.title=Alice 2")
                .replace("track.len.public=4", "track.len.public=7");
        byte[] follow = container(followHeader, "NEWnewbody", "");
        File updated = File.createTempFile("new", ".sdc");
        // The new file is the follow-up's header, cover and body, followed by the old container's
        // track data.
        engine.updateLicense(old, new ByteArrayInputStream(follow), updated);
        byte[] out = Files.readAllBytes(updated.toPath());
        assertTrue(new String(out).endsWith("NEWnewbodyPUBLprivateciphered!"));
        SDCContainerMetadata md = engine.readMetadata(updated);
        assertEquals("Alice 2", md.getTitle());
        // track.len.public stays 4 even though the follow-up says 7, so the old container's value
        // wins for this key.
        assertEquals(4, md.getInt("track.len.public"));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The stream overload must give the same bytes as the file overload.
        engine.updateLicense(new ByteArrayInputStream(Files.readAllBytes(old.toPath())),
                new ByteArrayInputStream(follow), os);
        assertArrayEquals(out, os.toByteArray());

        // an old container may have no track.playrate, and then the new one has none either
        File noRate = file(container(HEADER.replace("track.playrate=2\n", ""), "COVbodybod", "PUBLprivateciphered!"));
        engine.updateLicense(noRate, new ByteArrayInputStream(follow), updated);
        assertNull(engine.readMetadata(updated).getMetadata().get("track.playrate"));

        // A follow-up with a different track.id is refused, and the exception is not an
        // IOException, so the mismatch is not mistaken for a read error.
        try {
            engine.updateLicense(old, new ByteArrayInputStream(
                    container(HEADER.replace("track.id=42", "track.id=43"), "NEWnewbody", "")), updated);
            fail();
        } catch (Exception e) {
            assertFalse(e instanceof IOException);
        }
    }
}
