// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import java.util.List;

/** A folder listing. */
public class c
{
    private final List<z> entries;

    c(List<z> entries)
    {
        this.entries = entries;
    }

    public List<z> a()
    {
        return entries;
    }
}
