/*
 * A Robolectric test that drives the search screen end to end and prints what it shows rather than
 * asserting. start prepares the device and its books, starts a local bookstore server with the
 * proxy properties pointing at it, runs the screen, and always stops the server and clears the
 * properties. show idles the main looper while a progress dialog is up, then collects the title,
 * grid terms, latest toast, Spinner's logged steps and any alert dialogs into one text.
 */
package com.pf.inktera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.SearchActivity;
import com.pv.sdcdrm.client.TestDevice;
import com.versentbooks.model.BrunoApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stub.BookstoreServer;

/**
 * The app's start: SearchActivity in Robolectric, on a device with phone ids, the book "Kill Alex
 * Cross - Free Preview" in the app's books folder and the bookstore stand-in (stub.BookstoreServer)
 * behind the proxy setting, serving a container written now. Prints what the screen shows:
 *   mvn -q test -Dtest=SearchScreenStart -Dquery="./magic sdc"
 * Without -Dquery the activity gets an intent that is not a search.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenStart {
    /**
     * The title has no dot of its own, so BrunoApi strips ".epub" and the edition name comes back
     * as exactly this string.
     */
    public static final String BOOK = "Kill Alex Cross - Free Preview";

    @Test
    public void start() throws Exception {
        device(BOOK);
        BookstoreServer bookstore = bookstore();
        try {
            System.out.println(show(search(System.getProperty("query"))));
        } finally {
            close(bookstore);
        }
    }

    /** The device (TestDevice: phone ids, READ_PHONE_STATE) with these books downloaded. */
    public static void device(String... books) throws Exception {
        Application app = TestDevice.device(TestDevice.IMEI, TestDevice.IMSI);
        File folder = new File(app.getFilesDir(), BrunoApi.BOOKS_FOLDER);
        folder.mkdirs();
        for (String book : books) {
            // The file holds plain text, and BrunoApi lists books by file name only.
            Files.write(new File(folder, book + ".epub").toPath(), ("epub of " + book).getBytes());
        }
    }

    /** A container with no licence for this device, served at the app's URL through the proxy. */
    public static BookstoreServer bookstore() throws IOException {
        File folder = Files.createTempDirectory("bookstore").toFile();
        // body and track are all zero bytes. Only their lengths reach the header.
        byte[] cover = "cover".getBytes(), body = new byte[200], track = new byte[64];
        // license.type unlimitedPlayback selects buildResultArray's branch that adds no limits.
        // container.length.java is cover plus body: 5 + 200 = 205.
        String header = "track.title=Alice's Adventures in Wonderland\ntrack.artist=Lewis Carroll\n"
                + "track.id=alice\ntrack.mime=application/epub+zip\nlicense.type=unlimitedPlayback\n"
                + "cover.length=" + cover.length + "\ncontainer.length.java=" + (cover.length + body.length)
                + "\ntrack.len.private.plain=" + track.length + "\ntrack.len.private.ciphered=" + track.length;
        ByteArrayOutputStream sdc = new ByteArrayOutputStream();
        // A newline and a NUL byte end the header before the cover. ISO-8859-1 keeps each
        // character to one byte.
        sdc.write((header + "\n\0").getBytes("ISO-8859-1"));
        sdc.write(cover);
        sdc.write(body);
        sdc.write(track);
        Files.write(new File(folder, "AliceInWonderland.epub.sdc").toPath(), sdc.toByteArray());
        BookstoreServer server = new BookstoreServer(folder, 0);
        // Application's client is built with useSystemProperties, so its http requests go through
        // this server as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        return server;
    }

    public static void close(BookstoreServer bookstore) {
        bookstore.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A search for query; no query: an intent that is not a search. */
    public static Intent search(String query) {
        // With no query the action is MAIN, and the QUERY extra is stored as null.
        return new Intent(query == null ? Intent.ACTION_MAIN : Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, query);
    }

    /** Runs SearchActivity until its background task ends; the screen's text, a line each. */
    public static String show(Intent intent) throws InterruptedException {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // screen's work begins here.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // At most 3000 rounds of 20 ms, about a minute, waiting while a progress dialog is
        // showing.
        for (int i = 0; i < 3000 && busy(); i++) {
            // Idling the main looper lets posted main-thread callbacks, such as AsyncTask's
            // onPostExecute, run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle after the loop runs callbacks that were posted once the dialog closed.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder("title: " + activity.getTitle());
        Fragment grid = activity.getSupportFragmentManager().findFragmentById(R.id.editions_fragment);
        if (grid != null) {
            screen.append("\ngrid terms: ").append(grid.getArguments().getString("terms"));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            screen.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        }
        // Spinner logs each step at INFO and failures at ERROR under this tag, so only the steps
        // are listed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Bruno.Spinner")) {
            if (item.type == Log.INFO) {
                screen.append("\ntask: ").append(item.msg);
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Progress dialogs are skipped. Every other dialog is cast to AlertDialog, which is
            // what ActivityUtil and PasswordChangedDialog build.
            if (!(dialog instanceof ProgressDialog)) {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                screen.append("\ndialog: ").append(shown.getTitle()).append(": ").append(shown.getMessage());
            }
        }
        return screen.toString();
    }

    private static boolean busy() {
        // Only the latest dialog counts, so a progress dialog followed by an error dialog ends the
        // wait.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }
}
