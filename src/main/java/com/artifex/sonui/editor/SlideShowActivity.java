/*
 * Shows a session's pages one at a time on the whole screen. It takes its session from a static
 * field that setSession must fill before the activity starts. page holds the current index,
 * starting at 0, and each tap moves it on by one.
 */
package com.artifex.sonui.editor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.artifex.solib.SODoc;

// Shows a session's pages one at a time on the whole screen; a tap moves on, past the last it ends.
public class SlideShowActivity extends BaseActivity
{
    private static SODocSession session;
    private ImageView view;
    private int page;

    public static void setSession(SODocSession s)
    {
        session = s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        view = new ImageView(this);
        view.setBackgroundColor(Color.BLACK);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                page++;
                showPage();
            }
        });
        setContentView(view);
        showPage();
    }

    private void showPage()
    {
        SODoc doc = session.getDoc();
        // A document with no pages finishes as soon as it is created.
        if (page >= doc.getNumPages())
        {
            finish();
            return;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The width makes the page fit both ways, as min(width, height * 1000 / 1414). A 1080 by
        // 1920 screen gives min(1080, 1357) = 1080, and 1920 by 1080 gives min(1920, 763) = 763.
        view.setImageBitmap(doc.renderPage(page, Math.min(dm.widthPixels, dm.heightPixels * 1000 / 1414)));
    }
}
