// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import com.dropbox.core.h;

/** No file or folder at a path. */
public class j extends h
{
    j(String path)
    {
        super("not found: " + path);
    }
}
