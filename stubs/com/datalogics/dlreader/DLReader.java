package com.datalogics.dlreader;

import com.datalogics.dlreader.jni.RMBook;

/**
 * STAND-IN for the RMSDK renderer's reader (outside code): it holds the book that is open.
 */
public class DLReader {
    public RMBook currentBook;
}
