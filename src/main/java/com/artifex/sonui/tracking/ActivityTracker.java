package com.artifex.sonui.tracking;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the list of activities that are being tracked.
 */
public class ActivityTracker
{
    private static final ArrayList<Activity> tracked = new ArrayList<Activity>();

    public static void track(Activity activity, boolean start)
    {
        tracked.remove(activity);
        if (start)
            tracked.add(activity);
    }
}
