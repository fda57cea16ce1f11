/*
 * While writing, the bytes go to the target's path plus ".tmp". close renames that file to the
 * target and discard deletes it, so the target is touched only by a completed close.
 */
package com.versentbooks.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes to a temporary file beside the target and puts it in the target's place on close, so
 * the target is never left half written.
 */
public class SafeFileOutputStream extends FileOutputStream {
    private final File mTarget;
    private final File mTemp;

    public SafeFileOutputStream(File file) throws FileNotFoundException {
        // For "book.epub" the temporary file is "book.epub.tmp". An existing file of that name is
        // truncated when opened.
        this(file, new File(file.getPath() + ".tmp"));
    }

    private SafeFileOutputStream(File file, File temp) throws FileNotFoundException {
        super(temp);
        mTarget = file;
        mTemp = temp;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // The exists check makes a second close, or a close after discard, do nothing instead of
        // throwing.
        if (mTemp.exists() && !mTemp.renameTo(mTarget)) {
            throw new IOException("Cannot replace " + mTarget);
        }
    }

    /** Closes without putting the temporary file in the target's place; after close it does nothing. */
    public void discard() throws IOException {
        super.close();
        mTemp.delete();
    }
}
