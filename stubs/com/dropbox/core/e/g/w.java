// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import com.dropbox.core.h;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Uploads one chunk to a session (start, append or finish). */
public class w<T>
{
    private final f files;
    private final ak cursor;
    private final a_2 commit;

    w(f files, ak cursor, a_2 commit)
    {
        this.files = files;
        this.cursor = cursor;
        this.commit = commit;
    }

    @SuppressWarnings("unchecked")
    public T a(InputStream in, long n) throws IOException, h
    {
        byte[] data = new byte[(int) n];
        new DataInputStream(in).readFully(data);
        return (T) files.put(cursor, commit, data);
    }
}
