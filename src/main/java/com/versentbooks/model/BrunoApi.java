/*
 * A process-wide singleton whose only query lists downloaded books by scanning the books folder.
 * Nothing is cached, so each call reflects the folder as it is at that moment.
 */
package com.versentbooks.model;

import com.versentbooks.core.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The store's data as the app knows it.
 */
public class BrunoApi {
    /** The folder, under the app's files, that downloaded books are kept in. */
    public static final String BOOKS_FOLDER = "books";

    private static final BrunoApi sInstance = new BrunoApi();

    public static BrunoApi getInstance() {
        return sInstance;
    }

    /**
     * The books already downloaded: one order item a file, named as the file less its extension.
     */
    public List<OrderItem> getLocalOrderItems() {
        List<OrderItem> items = new ArrayList<OrderItem>();
        File[] files = new File(Application.getContext().getFilesDir(), BOOKS_FOLDER).listFiles();
        // listFiles gives null when the folder is missing or unreadable, and that yields an empty
        // list.
        if (files != null) {
            for (File file : files) {
                Edition edition = new Edition();
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                // Only the last extension is removed: "a.b.epub" gives "a.b". A name such as
                // ".epub", whose only dot is at index 0, is kept whole.
                edition.name = dot > 0 ? name.substring(0, dot) : name;
                items.add(new OrderItem(edition, file.getAbsolutePath()));
            }
        }
        return items;
    }
}
