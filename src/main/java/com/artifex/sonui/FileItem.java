package com.artifex.sonui;

// one row of a file list
public class FileItem
{
    /**
     * The field is not final, so a row can be pointed at another file.
     */
    public AppFile file;

    public FileItem(AppFile file)
    {
        this.file = file;
    }
}
