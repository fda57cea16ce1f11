/*
 * Drives the search screen through SearchScreenStart: search(term) launches the screen with a
 * query, and show renders what is on screen as text lines (title, grid terms, toasts, tasks,
 * dialogs). Plain terms and "./magic" with an unknown word only fill the grid. "pwdc" adds a
 * dialog, and "sdc" runs a chain of tasks that needs the book set up by device and a running
 * bookstore server from bookstore().
 */
package com.pf.inktera.activities.store;

import static com.pf.inktera.SearchScreenStart.BOOK;
import static com.pf.inktera.SearchScreenStart.device;
import static com.pf.inktera.SearchScreenStart.search;
import static com.pf.inktera.SearchScreenStart.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pf.inktera.SearchScreenStart;
import com.pv.sdcdrm.client.DRMException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.BookstoreServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The container URL that the sdc command fetches; it appears in both the download and the
     * unencrypt task lines of the expected screen.
     */
    private static final String URL = "http://www.bookstore.example/AliceInWonderland.epub.sdc";

    @Test
    public void searchShowsTheGridForItsTermsAndSavesThem() throws Exception {
        assertEquals("title: Search\ngrid terms: alice", show(search("alice")));
        Context app = RuntimeEnvironment.getApplication();
        // The last query is saved in the "account" preferences under LAST_SEARCH_QUERY; a null
        // query afterwards still shows a grid, with terms printed as null.
        assertEquals("alice", app.getSharedPreferences("account", 0).getString("LAST_SEARCH_QUERY", null));
        assertEquals("title: Search\ngrid terms: null", show(search(null)));
    }

    @Test
    public void pwdcShowsTheDialogAndTheGrid() throws Exception {
        assertEquals("title: Search\ngrid terms: ./magic pwdc\ndialog: Password changed: "
                + "Your password has been changed. Please sign in again.", show(search("./magic pwdc")));
    }

    @Test
    public void sdcDownloadsTheContainerAndTheLicenceCheckRefusesIt() throws Exception {
        // device(BOOK) puts the book the sdc command checks for on the device;
        // sdcWithoutTheBookSaysSo shows the other branch.
        device(BOOK);
        BookstoreServer bookstore = SearchScreenStart.bookstore();
        String screen;
        try {
            screen = show(search("./magic sdc"));
        } finally {
            // Closed in finally so that a failing search does not leave the server running into
            // later tests.
            SearchScreenStart.close(bookstore);
        }
        // The full chain in order: one toast, four tasks, then a dialog carrying a DRMException
        // with LICENSE_NOT_VALID, because the test device holds no licence for the downloaded
        // container.
        assertEquals("title: Search\ntoast: magic happened with ./magic sdc\ntask: Magic is happening...\n"
                + "task: Init SDC DRM...\ntask: Downloading " + URL + "...\ntask: Unencrypting " + URL + "...\n"
                + "dialog: Error: " + new DRMException(DRMException.LICENSE_NOT_VALID), screen);
        // Although the licence check fails, the container's header was read: the SDCDRM log
        // carries the track title line.
        assertTrue(ShadowLog.getLogsForTag("SDCDRM").stream()
                .anyMatch(log -> log.msg.endsWith("track.title: Alice's Adventures in Wonderland")));
    }

    @Test
    public void magicWithoutAKnownWordIsASearch() throws Exception {
        // "./magic" on its own, or followed by a word the code does not know, is searched for
        // literally, prefix included.
        assertEquals("title: Search\ngrid terms: ./magic", show(search("./magic")));
        assertEquals("title: Search\ngrid terms: ./magic foo", show(search("./magic foo")));
    }

    @Test
    public void sdcWithoutTheBookSaysSo() throws Exception {
        // With a different book name on the device, sdc stops after the toast with no tasks, and
        // the dialog names the book that must be downloaded.
        device("Kill Bill");
        assertEquals("title: Search\ntoast: magic happened with ./magic sdc\n"
                + "dialog: Error: Must download '" + BOOK + "'", show(search("./magic sdc")));
    }
}
