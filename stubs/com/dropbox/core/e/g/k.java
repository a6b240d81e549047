// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import java.util.Date;

/** A file's metadata. */
public class k extends z
{
    private final String path;
    private final Date modified;
    private final long size;

    k(String name, String path, Date modified, long size)
    {
        super(name);
        this.path = path;
        this.modified = modified;
        this.size = size;
    }

    public String b()
    {
        return path;
    }

    public Date c()
    {
        return modified;
    }

    public long d()
    {
        return size;
    }
}
