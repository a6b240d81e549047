/*
 * Adapts a growing list of FileItems to rows inflated from sodk_choose_doc_list_item, each filled
 * by ChooseDocListItemView.setItem.
 */
package com.artifex.sonui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// the rows of a file list; showControls puts each row's buttons on it
public class FileListAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final boolean showControls;
    private final ArrayList<FileItem> items = new ArrayList<FileItem>();

    public FileListAdapter(LayoutInflater inflater, boolean showControls)
    {
        this.inflater = inflater;
        this.showControls = showControls;
    }

    public void add(FileItem item)
    {
        items.add(item);
        // Each add notifies the list, so rows appear one at a time as an asynchronous listing
        // delivers them.
        notifyDataSetChanged();
    }

    public void clear()
    {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable after clear().
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A reused row is cast directly, so the row layout's root must be a ChooseDocListItemView.
        ChooseDocListItemView row = (ChooseDocListItemView) convertView;
        if (row == null)
            row = (ChooseDocListItemView) inflater.inflate(R.layout.sodk_choose_doc_list_item, parent, false);
        // Recycled rows are refilled in full, including the tag and visibility of each control.
        row.setItem(items.get(position), showControls);
        return row;
    }
}
