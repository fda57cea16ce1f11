/*
 * Android provider that, when built through create, keeps the application Context, sets up
 * file-backed DRM storage, turns skip delegation off and makes sure a cache directory under the
 * app's files directory exists; openResource hands each URL and body length to a new HttpRequest.
 */
package com.pv.sdcdrm.crypto;

import android.content.Context;

import com.pv.sdcdrm.client.DRMException;

import java.io.File;
import java.io.IOException;

public final class AndroidDrmProvider extends ProviderHolder {
    private static String drmTempDirectory;
    private Context context;

    private AndroidDrmProvider(Context ctx) throws DRMException {
        context = ctx;
        new FileDrmStorage(ctx);
        // With delegation off, ConcatenatedInputStream.skip uses its own per-member skipping
        // instead of DelegatingInputStream.skipBytes.
        DelegatingInputStream.setSkipDelegating(false);

        context.getSystemService("connectivity");
        
        // The path is static, so only the first provider in the process computes and creates it;
        // later providers reuse that path even with another Context.
        if (drmTempDirectory == null) {
            drmTempDirectory = context.getFilesDir().getAbsolutePath() + cacheDirSuffix;
            File drmTempDirectoryFile = new File(drmTempDirectory);
            if (!drmTempDirectoryFile.exists()) {
                drmTempDirectoryFile.mkdirs();
            }
        }
    }

    /**
     * The constructor does all the work; this method keeps no reference to the new provider.
     */
    public static final void create(Context ctx) throws DRMException {
    	new AndroidDrmProvider(ctx);
    }

    @Override
    public final Connection openResource(String url, int bodyLength)
            throws IOException {
        return new HttpRequest(url, bodyLength);
    }

    public final Context getContext() {
        return context;
    }

    static {
        StringCipher.decode(".Wk3");
        StringCipher.decode("/bM1x.Wk3");
        StringCipher.decode("BHkKj/1xr");
        StringCipher.decode("l797");
        StringCipher.decode("4jHdk6mjb63PMBbM6");
    }

    private static final String firstLabel = StringCipher.decode("4PMBbMk6xPKZBbMcjjbEKP:6");
    private final static String cacheDirSuffix = StringCipher.decode("/xPKZBbM");
    private static final String secondLabel = StringCipher.decode("Eov0U5ac7XwJo5Ec7Xo57u");
    private final static String thirdLabel = StringCipher.decode("xPKZBbMcjjbEKP:6");
    private static boolean initialized = false;
}
