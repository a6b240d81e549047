// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import com.dropbox.core.h;

/** A session finish failed. */
public class an extends h
{
    public final ao a;

    an(ao a)
    {
        super(a.c().b() ? "wrong offset" : "no session");
        this.a = a;
    }
}
