package com.artifex.sonui;

import android.app.Activity;

import com.artifex.sonui.editor.PrintHelperPdf;
import com.artifex.sonui.editor.SODocSession;

// What the app does when a document leaves it; here, printing.
public class DataLeakHandlers
{
    private Activity activity;

    public void initDataLeakHandlers(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * initDataLeakHandlers must run first, or activity is null when printing.
     */
    public void printHandler(SODocSession printable)
    {
        PrintHelperPdf.print(activity, printable);
    }
}
