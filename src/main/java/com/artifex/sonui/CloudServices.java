package com.artifex.sonui;

/**
 * The cloud storage roots the explorer lists. Only Dropbox is part of this program.
 */
public class CloudServices
{
    public static AppFile getDropboxRoot(String path, String name, boolean isDir, boolean enumerated)
    {
        // Each call makes a new root; the path, name and flags go straight to the Dropbox
        // constructor.
        return new AppFileDropbox(path, name, isDir, enumerated);
    }

    // the program has no Google Drive storage
    public static AppFile getGoogleDriveRoot(String path, String name, boolean isDir, boolean enumerated)
    {
        return null;
    }

    // the program has no Box storage
    public static AppFile getBoxRoot(String path, String name, boolean isDir, boolean enumerated)
    {
        return null;
    }
}
