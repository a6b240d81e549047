/*
 * Static helpers for file names, the app's private folders and byte copying. The temp folder from
 * getTempPath() is shared: extractAsset writes into it and cleanupTempFiles deletes everything
 * under it.
 */
package com.artifex.solib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    // the extension of a file name, "" when there is none
    public static String getExtension(String name)
    {
        int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name. For example, "a.b/c" has its dot
        // at 1 and its slash at 3, so it gives "", while "report.docx" gives "docx" and "a." gives
        // "".
        if (dot < 0 || dot < name.lastIndexOf('/'))
            return "";
        return name.substring(dot + 1);
    }

    public static boolean fileExists(String path)
    {
        return path != null && new File(path).exists();
    }

    // the program's own documents folder
    public static File getDocumentsDirectory(Context context)
    {
        // The folder sits beside the files folder in the app's data folder, not inside it.
        return new File(context.getFilesDir().getParentFile(), "Documents");
    }

    public static boolean hasExternalStorage(Context context)
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getTempPath(Context context)
    {
        return new File(context.getCacheDir(), "tmp").getAbsolutePath();
    }

    // copies an asset to the temp folder and gives its path, or null when there is no such asset
    public static String extractAsset(Context context, String assetName)
    {
        File to = new File(getTempPath(context), assetName);
        // The asset name may contain subfolders, so their parent folders must exist before
        // FileOutputStream can create the file.
        to.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(to))
        {
            copy(in, out);
            return to.getAbsolutePath();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static boolean copyLocalFile(File from, File to, boolean overwrite)
    {
        // An existing target is only replaced when overwrite is true; otherwise the method returns
        // false without touching either file.
        if (to.exists() && !overwrite)
            return false;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
        {
            copy(in, out);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static boolean copyFile(String from, String to)
    {
        return from != null && copyLocalFile(new File(from), new File(to), true);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int n;
        // read() returns -1 at the end of the stream, which ends the loop; each pass writes
        // exactly the n bytes that were read.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    // empties the temp folder
    public static void cleanupTempFiles(Context context)
    {
        deleteTree(new File(getTempPath(context)));
    }

    private static void deleteTree(File f)
    {
        // listFiles() gives null for a plain file, so recursion stops there. Children are deleted
        // before their folder because File.delete() fails on a non-empty folder.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }
}
