/*
 * Represents a file or folder on the device as an AppFile and runs each operation straight on the
 * file system. Each operation reports its outcome to the listener passed in before the method
 * returns. The constructor reads isDir, size and lastModified once, and nothing here refreshes
 * them later. rename is the only method that changes an object in place, updating path and name.
 * enumerateDir records the listener and this object, then wraps each entry of the folder in a new
 * LocalAppFile.
 */
package com.artifex.sonui;

import android.content.Context;

import com.artifex.solib.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * A file or folder on the device. Its local copy is the file itself.
 */
public class LocalAppFile extends AppFile
{
    public LocalAppFile()
    {
        // The type value is what isSameAs compares, so two objects must share it to count as the
        // same file.
        type = 1;
    }

    public LocalAppFile(String path, String name)
    {
        this();
        this.path = path;
        this.name = name;
        // A path that does not exist is accepted: File then reports not a directory, length 0 and
        // time 0.
        File f = new File(path);
        isDir = f.isDirectory();
        size = f.length();
        lastModified = f.lastModified();
    }

    @Override
    public AppFile enumerateDir(EnumerateListener listener)
    {
        // The listener and this object are stored before listing, so they are set even when the
        // listing fails.
        enumerateListener = listener;
        lastEnumerated = this;
        File[] files = new File(path).listFiles();
        ArrayList<AppFile> list = null;
        // listFiles gives null when the path is not a readable folder, so the listener then gets
        // null, not an empty list.
        if (files != null)
        {
            list = new ArrayList<AppFile>();
            for (File f : files)
                list.add(new LocalAppFile(f.getAbsolutePath(), f.getName()));
        }
        listener.onEnumerated(list);
        return this;
    }

    @Override
    public void copyFromRemote(Context context, AppFileListener listener)
    {
        // The local copy is the file itself, so nothing is copied and success only means the file
        // exists.
        localFilePath = path;
        listener.onResult(new File(path).exists() ? TransferResult.Success : TransferResult.Fail);
    }

    @Override
    public void copyToRemote(Context context, AppFileListener listener)
    {
        boolean ok = FileUtils.copyLocalFile(new File(localFilePath), new File(path), true);
        listener.onResult(ok ? TransferResult.Success : TransferResult.Fail);
    }

    @Override
    public void deleteFile(Context context, AppFileListener listener)
    {
        // File.delete returns false for a missing file or a non-empty folder, which is reported as
        // Fail.
        listener.onResult(new File(path).delete() ? TransferResult.Success : TransferResult.Fail);
    }

    // renames within the same folder
    @Override
    public void rename(String newName, Context context, AppFileListener listener)
    {
        File to = new File(new File(path).getParentFile(), newName);
        // An existing target is never overwritten: the rename is refused and reported as Fail.
        if (!to.exists() && new File(path).renameTo(to))
        {
            // Path and name change only after the move succeeds, so a failed rename leaves the
            // object as it was.
            path = to.getAbsolutePath();
            name = newName;
            listener.onResult(TransferResult.Success);
        }
        else
        {
            listener.onResult(TransferResult.Fail);
        }
    }

    @Override
    public void exists(ExistsListener listener)
    {
        listener.onExists(new File(path).exists());
    }

    @Override
    public AppFile child(String childname)
    {
        // The child is built whether or not it exists on disk.
        return new LocalAppFile(new File(path, childname).getAbsolutePath(), childname);
    }

    @Override
    public boolean isSameAs(AppFile otherAppFile)
    {
        // Only type and path are compared, so two objects with different names but the same path
        // match.
        return otherAppFile != null && otherAppFile.getType() == type && path.equals(otherAppFile.path);
    }
}
