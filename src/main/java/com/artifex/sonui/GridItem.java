package com.artifex.sonui;

/**
 * A cell of a file grid. The thumbnail is an asset name, or an absolute file path for a recent
 * document; appFile is the recent document itself.
 */
public class GridItem
{
    public String fileName;
    public String thumbName;
    public String title;
    public String subtitle;
    public AppFile appFile;

    public GridItem(String fileName, String thumbName, String title)
    {
        // Without a subtitle the cell hides that line, and without an appFile the cell is not a
        // recent document.
        this(fileName, thumbName, title, null, null);
    }

    public GridItem(String fileName, String thumbName, String title, String subtitle)
    {
        this(fileName, thumbName, title, subtitle, null);
    }

    public GridItem(String fileName, String thumbPath, String title, String subtitle, AppFile appFile)
    {
        this.fileName = fileName;
        // The value is stored in thumbName, the same field that holds asset names.
        this.thumbName = thumbPath;
        this.title = title;
        this.subtitle = subtitle;
        this.appFile = appFile;
    }
}
