// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

/** Write mode; b overwrites (the only mode used). */
public enum ay
{
    b
}
