// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core;

/** A network error. */
public class q extends h
{
    public q(String message)
    {
        super(message);
    }
}
