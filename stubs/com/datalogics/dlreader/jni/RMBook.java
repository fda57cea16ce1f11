package com.datalogics.dlreader.jni;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the RMSDK renderer's book (outside code, not rebuilt here): it opens, lays out and
 * draws nothing. It keeps the links of its current page, which whoever plays the
 * renderer adds.
 */
public class RMBook {
    private final List<RMLinkInfo> pageLinks = new ArrayList<RMLinkInfo>();

    /** Opens the book file at path: the stand-in reads nothing from it. */
    public RMBook(String path) {
    }

    public synchronized void addPageLink(RMLinkInfo link) {
        pageLinks.add(link);
    }

    public synchronized RMLinkInfo[] getPageLinks() {
        return pageLinks.toArray(new RMLinkInfo[0]);
    }
}
