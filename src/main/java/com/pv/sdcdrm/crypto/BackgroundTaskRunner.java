/*
 * Process-wide singleton that queues LicenseHandle tasks and runs itself on a worker thread
 * started by the first enqueue.
 */
package com.pv.sdcdrm.crypto;

import java.util.Vector;

public abstract class BackgroundTaskRunner implements Runnable {
    private Vector tasks = new Vector();
    private boolean started;

    protected BackgroundTaskRunner() {
        // A second subclass instance is rejected, so getInstance always returns the first one
        // built.
        if (instance != null) {
            throw new IllegalArgumentException();
        }
        instance = this;
    }

    public static BackgroundTaskRunner getInstance() {
        return instance;
    }

    public final void enqueue(LicenseHandle task) {
        synchronized (tasks) {
            tasks.addElement(task);
            // The flag is checked and set under the tasks lock, so concurrent first calls start
            // one thread only.
            if (!started) {
                started = true;
                new Thread(this).start();
            }
        }
    }

    private static BackgroundTaskRunner instance;
    private final static String tag = StringCipher.decode("Ec8adBnMP8BmBYMP");

    static {
        StringCipher.decode("xdBnNB3h6MmkMk");
    }
}
