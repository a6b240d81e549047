/*
 * Receives the number of bytes written so far and the expected total.
 */
package com.artifex.sonui;

public interface ProgressCallback
{
    void onProgress(long progress, long total);
}
