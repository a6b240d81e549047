/*
 * Adapts GridView's item-click callback to a one-method Listener, dropping the view and id and
 * passing on only the position.
 */
package com.artifex.sonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

// a grid of files that reports the tapped cell
public class SOFileGrid extends GridView
{
    public interface Listener
    {
        void onItemClicked(int position);
    }

    public SOFileGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Each call replaces the earlier listener, since the grid holds one item-click listener. The
     * listener passed must not be null when a tap arrives.
     */
    public void setListener(final Listener listener)
    {
        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                listener.onItemClicked(position);
            }
        });
    }
}
