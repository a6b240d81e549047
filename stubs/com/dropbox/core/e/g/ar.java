// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

/** a() is the offset the session holds. */
public class ar
{
    private final long offset;

    ar(long offset)
    {
        this.offset = offset;
    }

    public long a()
    {
        return offset;
    }
}
