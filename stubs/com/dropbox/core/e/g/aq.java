// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import com.dropbox.core.h;

/** An append failed. */
public class aq extends h
{
    public final ap a;

    aq(ap a)
    {
        super(a.b() ? "wrong offset" : "no session");
        this.a = a;
    }
}
