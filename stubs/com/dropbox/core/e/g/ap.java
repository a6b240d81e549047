// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

/** Wrong offset, or (no offset) no such session. */
public class ap
{
    private final ar offset;

    ap(ar offset)
    {
        this.offset = offset;
    }

    public boolean b()
    {
        return offset != null;
    }

    public ar c()
    {
        return offset;
    }
}
