/*
 * Wraps an output stream and forwards each write unchanged. After every successful write it calls
 * the callback with the running byte count and the total given at construction.
 */
package com.artifex.sonui;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to another stream and reports how many have been written so far.
 */
public class ProgressOutputStream extends FilterOutputStream
{
    private final long total;
    private final ProgressCallback callback;
    private long written;

    public ProgressOutputStream(long total, OutputStream out, ProgressCallback callback)
    {
        super(out);
        this.total = total;
        this.callback = callback;
    }

    /**
     * Overriding the array form stops FilterOutputStream from splitting a block into one
     * write(int) call per byte, so the callback fires once per block.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        // The count grows only after the wrapped write returns, so a write that throws is not
        // counted.
        written += len;
        callback.onProgress(written, total);
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        written++;
        callback.onProgress(written, total);
    }
}
