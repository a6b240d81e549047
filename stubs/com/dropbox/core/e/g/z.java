// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

/** A listed entry; a plain z is a folder. */
public class z
{
    private final String name;

    z(String name)
    {
        this.name = name;
    }

    public String a()
    {
        return name;
    }
}
