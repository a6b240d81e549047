/*
 * An EditText whose editor-action listener receives the SOEditText itself instead of a plain
 * TextView.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public class SOEditText extends EditText
{
    public SOEditText(Context context)
    {
        super(context);
    }

    public SOEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The wrapper drops the TextView the framework passes, hands SOEditText.this to the listener
     * and returns its result, so true still marks the action as handled.
     */
    public void setOnEditorActionListener(final SOEditTextOnEditorActionListener listener)
    {
        super.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return listener.onEditorAction(SOEditText.this, actionId, event);
            }
        });
    }
}
