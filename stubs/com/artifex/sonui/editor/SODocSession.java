// Stands in for the native document engine: a session that loads one document file.
package com.artifex.sonui.editor;

import com.artifex.solib.SODoc;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SODocSession
{
    private String path;
    private SODoc doc;

    // Loads the file; returns 0, or 1 when it is missing or unreadable, 2 when it is empty.
    public int open(String path)
    {
        this.path = path;
        File f = new File(path);
        byte[] bytes = new byte[(int)f.length()];
        try
        {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            in.readFully(bytes);
            in.close();
        }
        catch (IOException e)
        {
            return 1;
        }
        if (bytes.length == 0)
            return 2;
        doc = new SODoc(new String(bytes, StandardCharsets.UTF_8));
        return 0;
    }

    public String getPath()
    {
        return path;
    }

    public SODoc getDoc()
    {
        return doc;
    }

    // Ends the session and drops its document.
    public void abort()
    {
        doc = null;
    }
}
