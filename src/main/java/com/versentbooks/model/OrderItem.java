/*
 * Pairs an edition with a local file path. The edition field can be replaced, but the path is
 * fixed at construction.
 */
package com.versentbooks.model;

/**
 * A purchased edition and where its book file is kept.
 */
public class OrderItem {
    public Edition edition;
    private final String mLocalPath;

    public OrderItem(Edition edition, String localPath) {
        this.edition = edition;
        mLocalPath = localPath;
    }

    public String getLocalPath() {
        return mLocalPath;
    }
}
