package com.artifex.sonui;

// pauses and releases a document session that the explorer keeps open
public interface SessionCloser
{
    /**
     * The explorer calls these; nothing here sets an order between pause and release.
     */
    void pause();

    void release();
}
