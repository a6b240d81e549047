// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import java.util.Date;

/** Commit info for finishing an upload. */
public class a_2
{
    final String path;
    final ay mode;
    final Date modified;

    a_2(String path, ay mode, Date modified)
    {
        this.path = path;
        this.mode = mode;
        this.modified = modified;
    }

    public static b a(String path)
    {
        return new b(path);
    }

    public static class b
    {
        private final String path;
        private ay mode;
        private Date modified;

        b(String path)
        {
            this.path = path;
        }

        public b a(ay mode)
        {
            this.mode = mode;
            return this;
        }

        public b a(Date modified)
        {
            this.modified = modified;
            return this;
        }

        public a_2 a()
        {
            return new a_2(path, mode, modified);
        }
    }
}
