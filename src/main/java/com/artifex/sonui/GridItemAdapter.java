/*
 * Shows a fixed array of GridItems as cells inflated from sodk_file_grid_item, with a thumbnail, a
 * title and an optional subtitle, all in one text color. A thumbnail name starting with "/" is
 * read as a file path, and anything else as an asset name.
 */
package com.artifex.sonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

// the cells of a file grid: thumbnail, title and subtitle
public class GridItemAdapter extends BaseAdapter
{
    private final Context context;
    private final GridItem[] items;
    private final int textColor;

    public GridItemAdapter(Context context, GridItem[] items, int textColor)
    {
        this.context = context;
        this.items = items;
        this.textColor = textColor;
    }

    @Override
    public int getCount()
    {
        return items.length;
    }

    @Override
    public Object getItem(int position)
    {
        return items[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View cell = convertView;
        if (cell == null)
            cell = LayoutInflater.from(context).inflate(R.layout.sodk_file_grid_item, parent, false);
        GridItem gi = items[position];
        ((ImageView) cell.findViewById(R.id.grid_thumb)).setImageBitmap(thumbnail(gi.thumbName));
        TextView tv = (TextView) cell.findViewById(R.id.grid_title);
        tv.setText(gi.title);
        tv.setTextColor(textColor);
        tv = (TextView) cell.findViewById(R.id.grid_subtitle);
        tv.setText(gi.subtitle);
        tv.setTextColor(textColor);
        // The subtitle line is removed from the layout, not just left blank, when there is no
        // subtitle.
        tv.setVisibility(gi.subtitle == null ? View.GONE : View.VISIBLE);
        return cell;
    }

    private Bitmap thumbnail(String name)
    {
        if (name.startsWith("/"))
            return BitmapFactory.decodeFile(name);
        try
        {
            InputStream in = context.getAssets().open(name);
            Bitmap bm = BitmapFactory.decodeStream(in);
            in.close();
            return bm;
        }
        catch (IOException e)
        {
            // no such asset: the cell has no picture
            return null;
        }
    }
}
