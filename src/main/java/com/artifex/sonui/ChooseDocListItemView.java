package com.artifex.sonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A row of a file list: icon, name and the controls. A document offers delete, share, rename and
 * copy, a folder delete, a cloud root log out. Each control's tag is the row's FileItem.
 */
public class ChooseDocListItemView extends LinearLayout
{
    public ChooseDocListItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    void setItem(FileItem item, boolean showControls)
    {
        AppFile f = item.file;
        ((ImageView) findViewById(R.id.doc_icon)).setImageResource(f.getIconRes());
        ((TextView) findViewById(R.id.doc_name)).setText(f.getName());
        // A cloud root is recognised by having its own folder icon; other cloud folders use the
        // common icon.
        boolean root = f.isCloud() && f.isDirectory() && f.getFolderResourceId() != R.drawable.sodk_editor_icon_folder;
        boolean doc = showControls && !f.isDirectory();
        // A cloud root offers log out instead of delete.
        showControl(R.id.control_delete, item, showControls && !root);
        showControl(R.id.control_share, item, doc);
        showControl(R.id.control_rename, item, doc);
        showControl(R.id.control_copy, item, doc);
        showControl(R.id.control_logout, item, showControls && root);
    }

    private void showControl(int id, FileItem item, boolean show)
    {
        View v = findViewById(id);
        // Every control gets the row's item, shown or hidden, so a click handler can always find
        // its file.
        v.setTag(item);
        v.setVisibility(show ? VISIBLE : GONE);
    }

    // draws the rows again
    public static void refreshList(ListView list)
    {
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // notifyDataSetChanged alone may leave rows that are already drawn unchanged, so the views
        // are invalidated too.
        list.invalidateViews();
    }
}
