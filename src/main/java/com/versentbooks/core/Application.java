/*
 * Keeps process-wide singletons in static fields. onCreate records the instance that getContext
 * returns, the HTTP client is built on first request, and the DLReader and the single-thread
 * executor exist from class load. TAG gives every log tag a common prefix.
 */
package com.versentbooks.core;

import android.content.Context;

import com.datalogics.dlreader.DLReader;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Application: the app context, the shared HTTP client, the RMSDK reader and the one
 * thread that every RMSDK operation runs on.
 */
public class Application extends android.app.Application {
    private static Application sInstance;
    private static HttpClient sHttpClient;
    /**
     * One reader for the whole process. ReaderActivity sets its current book.
     */
    private static final DLReader sDLReader = new DLReader();
    private static final ExecutorService sRMSDKQueue = Executors.newSingleThreadExecutor();

    public static String TAG(String name) {
        // TAG("Spinner") gives "Bruno.Spinner", the tag that SearchScreenStart reads back from the
        // log.
        return "Bruno." + name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getContext() {
        // This is null until onCreate has run.
        return sInstance;
    }

    /**
     * The client uses the system's proxy settings (http.proxyHost, http.proxyPort). It speaks
     * plain http only: Android's own org.apache.http.conn.ssl classes hide HttpClient's.
     */
    public static synchronized HttpClient getHttpClient() {
        // synchronized makes concurrent first callers build the client only once and share it.
        if (sHttpClient == null) {
            sHttpClient = HttpClientBuilder.create().useSystemProperties()
                    .setConnectionManager(new PoolingHttpClientConnectionManager(
                            RegistryBuilder.<ConnectionSocketFactory>create()
                                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                    .build()))
                    .build();
        }
        return sHttpClient;
    }

    public static DLReader getDLReader() {
        return sDLReader;
    }

    /** The RMSDK is not thread safe: its operations run one after another on one thread. */
    public static void submitRMSDKOperation(Runnable operation) {
        // If an operation throws, the executor replaces its thread, so later operations still run
        // one at a time.
        sRMSDKQueue.execute(operation);
    }
}
