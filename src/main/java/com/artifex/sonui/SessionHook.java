package com.artifex.sonui;

import android.app.Activity;
import android.content.Intent;

// lets a host make the explorer wait for its own step (and its activity result) before showing
public interface SessionHook
{
    boolean isReady(Activity activity);

    /**
     * The request code of the host's step, for telling its result apart in handleResult.
     */
    int requestCode();

    boolean handleResult(int requestCode, int resultCode, Intent data, Activity activity);
}
