/*
 * Shows store search results for a search intent, and treats a few "./magic" queries as commands
 * instead. onCreate saves the query as the last search. It then either runs the command or adds a
 * SearchGridFragment to the editions container. The "sdc" command runs on a background Spinner: it
 * sets up the DRM engine, downloads a fixed SDC container into the cache, writes the container's
 * plain content over a chosen order item's local file, and then opens that item in the reader.
 */
package com.pf.inktera.activities.store;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.activities.rmsdk.ReaderActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.pv.sdcdrm.client.DRMAndroidEngine;
import com.pv.sdcdrm.client.SDCContainer;
import com.pv.sdcdrm.client.SDCContainerMetadata;
import com.versentbooks.core.Application;
import com.versentbooks.core.NoLoginRequired;
import com.versentbooks.dialogs.PasswordChangedDialog;
import com.versentbooks.fragments.SearchGridFragment;
import com.versentbooks.model.BrunoApi;
import com.versentbooks.model.OrderItem;
import com.versentbooks.preference.AccountPref;
import com.versentbooks.preference.PreferenceManager;
import com.versentbooks.util.ActivityUtil;
import com.versentbooks.util.NetworkUtil;
import com.versentbooks.util.SafeFileOutputStream;
import com.versentbooks.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;

@NoLoginRequired
public class SearchActivity extends BaseStoreActivity {
    private static final String TAG = Application.TAG("BookstoreActivity");

    /** The search string */
    String mTerms;
    SearchGridFragment mSearchGridFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        FragmentManager fm = getSupportFragmentManager();
        mSearchGridFragment = (SearchGridFragment)
                fm.findFragmentById(R.id.editions_fragment);

        // Only a search intent sets mTerms. Otherwise it stays null, handleEasterEggs returns
        // false, and the grid fragment is built with null terms.
        boolean isSearch = Intent.ACTION_SEARCH.equals(getIntent().getAction());
        if (isSearch) {
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            mTerms = query;
            PreferenceManager.getInstance().put(
                    AccountPref.LAST_SEARCH_QUERY, mTerms);
        }


        if (handleEasterEggs(mTerms)) {
            Toast.makeText(this, "magic happened with " + mTerms, Toast.LENGTH_SHORT).show();
        } else {
            // A fragment already in the layout or restored from saved state is reused; a new one
            // is built only when none exists.
            if (mSearchGridFragment == null) {
                mSearchGridFragment = SearchGridFragment.newInstance(
                        mTerms, null);
            }

            try {
                FragmentTransaction ft = fm.beginTransaction();

                Fragment fragment = fm.findFragmentById(R.id.editions_fragment);
                // replace runs only when the container holds no fragment, so an existing fragment
                // is never swapped out.
                if (fragment == null && mSearchGridFragment != null)
                    ft.replace(R.id.editions_fragment, mSearchGridFragment);

                // commit throws IllegalStateException once the activity state has been saved. That
                // exception is swallowed here, so no new fragment is added in that case.
                ft.commit();
            } catch (IllegalStateException exp) {
                // ignore
            }
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.search);
    }

    /**
     * Splits the query on single spaces and looks only at the first two words. "./magic sdc"
     * starts the SDC test and returns true. "./magic pwdc" shows the password-changed dialog but
     * returns false, so the search still runs. An empty query splits into one empty word and
     * matches nothing.
     */
    private boolean handleEasterEggs(String search) {
        boolean handled = false;
        if (search != null) {
            String[] split = search.split(" ");
            if (split[0].equals("./magic")) {
                if (split.length > 1) {
                    if (split[1].equals("sdc")) {
                        handleSDCTest();
                        handled = true;
                    } else if (split[1].equals("pwdc")) {
                        PasswordChangedDialog.showDialog(this);
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Does nothing when no order item qualifies; getOrderItemToHack has already shown the error
     * dialog.
     */
    private void handleSDCTest() {
        final OrderItem orderItem = getOrderItemToHack();
        if (orderItem != null) {
            File cache = new File(Application.getContext().getCacheDir()
                    .getAbsolutePath()
                    + File.separator
                    + "sdc");
            if (!cache.exists()) {
                cache.mkdirs();
            }

            final File sdcFile = new File(cache.getAbsoluteFile() + File.separator + "raw.sdc");

            new Spinner<Void, Void>(this, "Magic is happening...") {
                @Override
                protected Void run(Void... params) throws Exception {
                    setMessage("Init SDC DRM...");
                    // The engine is set up once per process; later runs reuse it.
                    if (!DRMAndroidEngine.isInitialized()) {
                        DRMAndroidEngine.init(SearchActivity.this.getApplication());
                    }

                    DRMAndroidEngine drm = DRMAndroidEngine.getInstance();

                    // A non-null status from loadKeyPair is taken to mean there is no usable key
                    // pair, so a new one is generated.
                    String status = drm.loadKeyPair();
                    if (status != null) {
                        drm.generateKeyPair();
                    }

                    String sdcUrl = "http://www.bookstore.example/AliceInWonderland.epub.sdc";

                    setMessage("Downloading " + sdcUrl + "...");
                    // The download must finish before openContainer reads sdcFile.
                    downloadToFile(sdcUrl, sdcFile);

                    setMessage("Unencrypting " + sdcUrl + "...");
                    // The plain content replaces this order item's own local file, so the reader
                    // later opens it as that item.
                    File outFile = new File(orderItem.getLocalPath());
                    final SDCContainer sdcContainer = drm.openContainer(sdcFile);
                    try {
                        SDCContainerMetadata md = sdcContainer.getMetadata();
                        md.debugMetadata();

                        InputStream is = sdcContainer.getPlainContent(null);

                        // writeStreamToFile closes the content stream, and the finally block
                        // closes the container even if the copy throws.
                        writeStreamToFile(outFile, is);
                    } finally {
                        sdcContainer.close();
                    }
                    return null;
                }

                @Override
                protected void onSuccess(Void result) {
                    // Runs only after run returns without an exception. The byte count shown is
                    // that of the downloaded container, not of the written output.
                    ActivityUtil.showErrorDialog(
                            SearchActivity.this, "Info",
                            "Downloaded " + sdcFile.length() + " bytes.");
                    ReaderActivity.startActivity(SearchActivity.this.getActivity(), orderItem);
                }
            }.execute();
        }
    }

    /**
     * Returns the first local order item whose edition name starts with a fixed preview title. It
     * shows an error dialog and returns null when there are no local items or when none matches.
     */
    private OrderItem getOrderItemToHack() {
        List<OrderItem> orderItems = BrunoApi.getInstance().getLocalOrderItems();
        if (orderItems.size() == 0) {
            ActivityUtil.showErrorDialog(this, "Error", "Must have at least book already purchased.");
            return null;
        }

        for (OrderItem item : orderItems) {
            if (item.edition.name.startsWith("Kill Alex Cross - Free Preview")) {
                return item;
            }
        }

        ActivityUtil.showErrorDialog(this, "Error", "Must download 'Kill Alex Cross - Free Preview'");
        return null;
    }

    /**
     * Consumes the entity once its content has been copied to the file, or the copy failed.
     */
    private void downloadToFile(String url, File sdcFile) throws Exception {
        HttpEntity entity =
                NetworkUtil.getAsEntity(Application.getHttpClient(), url, null);
        try {
            InputStream is = entity.getContent();
            writeStreamToFile(sdcFile, is);
        } finally {
            Utils.consumeNoException(entity);
        }
    }

    /**
     * Copies in 40 KB chunks (40 * 1024 = 40960 bytes) until read returns -1, then closes the
     * output stream and then the input stream. On a failure the output is discarded, leaving
     * outFile as it was, and the input stream is closed.
     */
    private void writeStreamToFile(File outFile, InputStream is)
            throws FileNotFoundException,
            IOException {
        SafeFileOutputStream fos = new SafeFileOutputStream(outFile);
        try {
            byte[] buffer = new byte[40 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }

            fos.close();
        } finally {
            fos.discard();
            is.close();
        }
    }

    /**
     * Opens the network stream as an SDC container and checks its size before wrapping it. A
     * positive serverFileSize must equal the metadata's calculated length, otherwise IOException
     * is thrown; zero or a negative value skips the check. Example: serverFileSize 1000 against a
     * calculated length of 1024 throws.
     */
    private InputStream addDrmData(InputStream networkIS, String urlToCreate, int[] fileStatus,
            int serverFileSize) throws Exception {
        DRMAndroidEngine drm = DRMAndroidEngine.getInstance();

        SDCContainer sdcContainer = drm.openContainer(networkIS);
        SDCContainerMetadata metada = sdcContainer.getMetadata();

        if (serverFileSize > 0 && serverFileSize != metada.getCalculatedLen())
        {
            throw new IOException("invalid container size expected=" +
                    metada.getCalculatedLen() + " onServer=" + serverFileSize);
        }

        return sdcContainer.addDrmDataToNetworkStream(fileStatus, urlToCreate, serverFileSize);
    }

    /**
     * Builds multi-line text with the device identifiers, the public key (the text "null" when
     * absent) and a fixed version label. When the engine is not set up it returns a one-line
     * notice instead. Any exception becomes a "DRM Error:" line rather than being thrown.
     */
    private String getDRmInfo() {
        StringBuilder result = new StringBuilder();
        try {
            if (!DRMAndroidEngine.isInitialized()) {
                result.append("DRM not initialized");
            } else {
                DRMAndroidEngine eng = DRMAndroidEngine.getInstance();
                String publicKey = eng.getPublicKey();
                if (publicKey == null) {
                    publicKey = "null";
                }

                result.append(String.format("IMEI: %1$s\nIMSI: %2$s\nPublic key: %3$s\nDRM version: %4$s",
                        eng.getIMEI(),
                        eng.getIMSI(),
                        publicKey,
                        "5.03.7"));
            }
        } catch (Exception e) {
            result.append("DRM Error: " + e.toString());
        }

        return result.toString();
    }
}
