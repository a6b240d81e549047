package com.artifex.sonui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

// The layout manager of the explorer's page preview.
public class MyLinearLayoutManager extends LinearLayoutManager
{
    /**
     * Orientation is LinearLayoutManager's default, vertical.
     */
    public MyLinearLayoutManager(Context context)
    {
        super(context);
    }
}
