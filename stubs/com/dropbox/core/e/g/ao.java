// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

/** c() is the lookup error. */
public class ao
{
    private final ap lookup;

    ao(ap lookup)
    {
        this.lookup = lookup;
    }

    public boolean b()
    {
        return lookup != null;
    }

    public ap c()
    {
        return lookup;
    }
}
