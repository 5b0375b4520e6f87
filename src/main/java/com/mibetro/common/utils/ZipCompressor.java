/*
 * Writes a zip archive to a file and opens the output stream lazily on first use, so building an
 * instance touches no file. Callers start an entry, write string or byte data, close the entry,
 * then finish and close. Most methods open the stream before acting, so even close on an unused
 * instance creates the file.
 */
package com.mibetro.common.utils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor implements Closeable {

    private File _zipFile;
    private ZipOutputStream _out;

    public ZipCompressor(File _zipFile) {
        this._zipFile = _zipFile;
    }

    /**
     * Creates the stream only once; later calls return early and reuse it. If FileOutputStream
     * fails, whichever method triggered the open throws FileNotFoundException.
     */
    private void ensureInitialized() throws FileNotFoundException {
        if (_out != null)
            return;
        _out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(_zipFile)));
    }

    @Override
    public void close() throws IOException {
        ensureInitialized();
        _out.close();
    }

    public void closeEntry() throws IOException {
        ensureInitialized();
        _out.closeEntry();
    }

    public void finish() throws IOException {
        ensureInitialized();
        // Flushing after finish pushes the archive's trailing bytes out of the buffer while the
        // stream stays open.
        _out.finish();
        _out.flush();
    }

    public void startEntry(String entryName) throws IOException {
        ensureInitialized();
        _out.putNextEntry(new ZipEntry(entryName));
    }

    public void write(String data) throws IOException {
        ensureInitialized();
        // getBytes with no argument encodes using the platform default charset.
        byte[] dataBytes = data.getBytes();
        _out.write(dataBytes, 0, dataBytes.length);
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        _out.write(buffer, offset, count);
    }
}
