// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e.g;

import com.dropbox.core.g;
import com.dropbox.core.h;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The file calls on a local folder; keeps the client's upload sessions. */
public class f
{
    private final File root;
    private final Map<String, ByteArrayOutputStream> sessions = new HashMap<String, ByteArrayOutputStream>();

    public f(File root)
    {
        this.root = root;
    }

    private File file(String path)
    {
        return new File(root + path);
    }

    private k meta(File x)
    {
        return new k(x.getName(), x.getPath().substring(root.getPath().length()), new Date(x.lastModified()), x.length());
    }

    public c d(String path) throws h
    {
        File[] list = file(path).listFiles();
        if (list == null)
            throw new j(path);
        List<z> entries = new ArrayList<z>();
        for (File x : list)
            entries.add(x.isDirectory() ? new z(x.getName()) : meta(x));
        return new c(entries);
    }

    public g<k> b(String path) throws h
    {
        File x = file(path);
        if (!x.isFile())
            throw new j(path);
        return new g<k>(meta(x), x);
    }

    public void a(String path) throws h
    {
        if (!delete(file(path)))
            throw new j(path);
    }

    private boolean delete(File x)
    {
        File[] list = x.listFiles();
        if (list != null)
            for (File y : list)
                delete(y);
        return x.delete();
    }

    public void a(String from, String to) throws h
    {
        File s = file(from);
        File t = file(to);
        if (!s.exists() || t.exists() || !s.renameTo(t))
            throw new ad("cannot move " + from + " to " + to);
    }

    public w<ak> a()
    {
        return new w<ak>(this, null, null);
    }

    public w<ak> a(ak cursor)
    {
        return new w<ak>(this, cursor, null);
    }

    public w<k> a(ak cursor, a_2 commit)
    {
        return new w<k>(this, cursor, commit);
    }

    // adds the bytes to the session; gives the new cursor, or with a commit the file written
    Object put(ak cursor, a_2 commit, byte[] data) throws IOException, h
    {
        if (cursor == null)
        {
            cursor = new ak(UUID.randomUUID().toString(), 0);
            sessions.put(cursor.id, new ByteArrayOutputStream());
        }
        ByteArrayOutputStream s = sessions.get(cursor.id);
        if (s == null || s.size() != cursor.offset)
        {
            ap e = new ap(s == null ? null : new ar(s.size()));
            if (commit == null)
                throw new aq(e);
            throw new an(new ao(e));
        }
        s.write(data);
        if (commit == null)
            return new ak(cursor.id, s.size());
        sessions.remove(cursor.id);
        File x = file(commit.path);
        x.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(x);
        s.writeTo(out);
        out.close();
        if (commit.modified != null)
            x.setLastModified(commit.modified.getTime());
        return meta(x);
    }
}
