/*
 * Records the most recently created or resumed activity in a static field shared by all
 * subclasses, and runs one app-wide resume handler on every resume. Permission results go first to
 * this activity's own handler. Only when no handler is set, or it returns false, does the
 * framework's default handling run.
 */
package com.artifex.sonui.editor;

import android.app.Activity;
import android.os.Bundle;

/**
 * The base of the app's activities: it knows the current activity, runs a handler set with
 * setResumeHandler when an activity resumes, and hands permission results to a handler.
 */
public class BaseActivity extends Activity
{
    public interface ResumeHandler
    {
        void handle();
    }

    public interface PermissionResultHandler
    {
        boolean handle(int requestCode, String[] permissions, int[] grantResults);
    }

    private static Activity currentActivity;
    /**
     * This field is static, so one handler serves every activity and setting it replaces the
     * previous one.
     */
    private static ResumeHandler resumeHandler;
    private PermissionResultHandler permissionResultHandler;

    public static Activity getCurrentActivity()
    {
        return currentActivity;
    }

    public static void setResumeHandler(ResumeHandler handler)
    {
        resumeHandler = handler;
    }

    public void setPermissionResultHandler(PermissionResultHandler handler)
    {
        permissionResultHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Setting it again here makes an earlier activity current again when the user returns to
        // it.
        currentActivity = this;
        if (resumeHandler != null)
            resumeHandler.handle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A handler that returns true has consumed the result, and the super call is skipped.
        if (permissionResultHandler == null || !permissionResultHandler.handle(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
