package com.artifex.sonui.tracking;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the set of activities that are being tracked, without keeping them alive.
 */
public class ActivityTracker
{
    /**
     * Weak keys let a finished activity be garbage collected even if track(activity, false) is
     * never called.
     */
    private static final Set<Activity> tracked = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public static void track(Activity activity, boolean start)
    {
        if (start)
            tracked.add(activity);
        else
            tracked.remove(activity);
    }
}
