// Replaces the Dropbox client (written for this project from its calls).
package com.dropbox.core.e;

import com.dropbox.core.e.g.f;
import com.dropbox.core.j;

import java.io.File;

/** Files live in the folder in system property dropbox.root. */
public class a_2
{
    private final f files;

    public a_2(j config, String accessToken)
    {
        File root = new File(System.getProperty("dropbox.root", System.getProperty("java.io.tmpdir") + "/dropbox"));
        root.mkdirs();
        files = new f(root);
    }

    public f a()
    {
        return files;
    }
}
