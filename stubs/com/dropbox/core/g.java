// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A download. */
public class g<T>
{
    private final T meta;
    private final File file;

    public g(T meta, File file)
    {
        this.meta = meta;
        this.file = file;
    }

    public T a()
    {
        return meta;
    }

    public void a(OutputStream out) throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
    }
}
