// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core;

/** Asks the caller to retry after a backoff. */
public class u extends h
{
    private final long backoff;

    public u(String message, long backoffMillis)
    {
        super(message);
        backoff = backoffMillis;
    }

    public long a()
    {
        return backoff;
    }
}
