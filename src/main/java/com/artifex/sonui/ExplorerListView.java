/*
 * A ListView subclass that adds nothing, so layouts can name it as the explorer's list.
 */
package com.artifex.sonui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// the explorer's list of files
public class ExplorerListView extends ListView
{
    public ExplorerListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
