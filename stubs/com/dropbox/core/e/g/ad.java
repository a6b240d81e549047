// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import com.dropbox.core.h;

/** A move failed. */
public class ad extends h
{
    ad(String message)
    {
        super(message);
    }
}
