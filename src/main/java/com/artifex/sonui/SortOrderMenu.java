/*
 * Builds one small button per label from the sodk_sort_orders array and keeps which choice is
 * chosen and in which direction. Every change goes through choose, which restyles all four buttons
 * and then notifies the listener.
 */
package com.artifex.sonui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The sort choices name, modified, type and size. Tapping a choice sorts ascending by it, tapping
 * the chosen one again flips the direction. The listener gets the order compareFiles knows:
 * choice * 2 + 1 ascending, choice * 2 + 2 descending.
 */
public class SortOrderMenu extends LinearLayout
{
    public interface SortOrderListener
    {
        void onSortOrderSelected(int order);
    }

    private final Button[] choices = new Button[4];
    private final String[] labels;
    /**
     * -1 means nothing is chosen yet, so the first tap on any button sorts ascending.
     */
    private int selected = -1;
    private boolean ascending = true;
    private SortOrderListener listener;

    public SortOrderMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The array needs at least four labels, one per button, or labels[i] throws.
        labels = getResources().getStringArray(R.array.sodk_sort_orders);
        for (int i = 0; i < choices.length; i++)
        {
            Button b = new Button(context, null, android.R.attr.buttonStyleSmall);
            b.setAllCaps(false);
            b.setText(labels[i]);
            b.setTag(i);
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int index = (Integer) v.getTag();
                    // For example, tapping choice 1 while it is chosen ascending gives up false
                    // and order 1 * 2 + 2 = 4; tapping it again gives ascending and order 3.
                    choose(index, index != selected || !ascending);
                }
            });
            choices[i] = b;
            addView(b);
        }
    }

    public void setSortOrderListener(SortOrderListener listener)
    {
        this.listener = listener;
    }

    // chooses index, ascending
    public void select(int index)
    {
        choose(index, true);
    }

    private void choose(int index, boolean up)
    {
        selected = index;
        ascending = up;
        for (int i = 0; i < choices.length; i++)
        {
            Button b = choices[i];
            b.setSelected(i == index);
            b.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
            // Only the chosen label gets an up triangle for ascending or a down triangle for
            // descending; the others show their plain label.
            b.setText(i == index ? labels[i] + (up ? " \u25b2" : " \u25bc") : labels[i]);
        }
        // setSortOrderListener must be called before any tap or select, because the listener is
        // called without a null check.
        listener.onSortOrderSelected(index * 2 + (up ? 1 : 2));
    }
}
