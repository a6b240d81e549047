// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

/** Upload session id and offset. */
public class ak
{
    final String id;
    final long offset;

    public ak(String id, long offset)
    {
        this.id = id;
        this.offset = offset;
    }

    public String a()
    {
        return id;
    }
}
