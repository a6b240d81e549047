package com.artifex.sonui;

// what the path chooser answers: the typed name and the open folder
public class FileBrowser
{
    private final String fileName;
    private final AppFile folder;

    /**
     * The constructor is package-private, so only this package can make one.
     */
    FileBrowser(String fileName, AppFile folder)
    {
        this.fileName = fileName;
        this.folder = folder;
    }

    public String getFileName()
    {
        return fileName;
    }

    public AppFile getFolderAppFile()
    {
        return folder;
    }
}
