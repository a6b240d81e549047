/*
 * Holds fixed feature switches in one shared instance, which is made lazily on the first
 * getInstance() call; nothing shown changes the values after construction.
 */
package com.artifex.solib;

/**
 * What the program allows: printing and sharing are on, secure printing is off.
 */
public class ConfigOptions
{
    private static ConfigOptions instance;

    private boolean printingEnabled = true;
    private boolean securePrintingEnabled = false;
    private boolean shareEnabled = true;

    public static ConfigOptions getInstance()
    {
        if (instance == null)
            instance = new ConfigOptions();
        return instance;
    }

    public boolean isPrintingEnabled()
    {
        return printingEnabled;
    }

    public boolean isSecurePrintingEnabled()
    {
        return securePrintingEnabled;
    }

    public boolean isShareEnabled()
    {
        return shareEnabled;
    }
}
