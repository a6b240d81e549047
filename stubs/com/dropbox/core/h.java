// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core;

public class h extends Exception
{
    public h(String message)
    {
        super(message);
    }
}
