/*
 * Hides a button's label by keeping it in hiddenText and restores it with showText. Static helpers
 * give a group of buttons one shared width, the widest natural width found by getMaxWidth.
 */
package com.artifex.sonui.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A toolbar button whose label can be hidden (on phones) and shown again.
 */
public class ToolbarButton extends Button
{
    private CharSequence hiddenText;

    public ToolbarButton(Context context)
    {
        super(context);
    }

    public ToolbarButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void hideText()
    {
        // The check makes a repeated hideText do nothing, which stops the empty text from
        // replacing the saved label.
        if (hiddenText == null)
        {
            hiddenText = getText();
            setText("");
        }
    }

    public void showText()
    {
        if (hiddenText != null)
        {
            setText(hiddenText);
            hiddenText = null;
        }
    }

    // the widest of the buttons' natural widths
    public static int getMaxWidth(ToolbarButton[] buttons)
    {
        int max = 0;
        for (ToolbarButton b : buttons)
        {
            // UNSPECIFIED measures the natural width with the current text, so a button whose
            // label is hidden measures narrower.
            b.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            max = Math.max(max, b.getMeasuredWidth());
        }
        return max;
    }

    public static void setAllSameSize(int width, ToolbarButton[] buttons)
    {
        for (ToolbarButton b : buttons)
        {
            // The buttons must already have layout params, that is, be added to a parent, before
            // this runs.
            b.getLayoutParams().width = width;
            b.requestLayout();
        }
    }
}
