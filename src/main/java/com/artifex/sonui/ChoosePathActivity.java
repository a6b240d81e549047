/*
 * Lets the user walk down from the explorer's storage locations into folders and type a file name.
 * launch() stores the listener and locations in static fields, because an intent can't carry them,
 * then starts the screen. The screen keeps a stack of opened folders: an empty stack lists the
 * locations, a tap pushes a folder, and Up pops one. Folder listing is asynchronous, and results
 * for a folder that is no longer on top are dropped. OK and Cancel close the screen first and then
 * call the stored listener.
 */
package com.artifex.sonui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a folder among the explorer's storage locations and takes a file name. OK answers with
 * the open folder and the name; Cancel, or back at the top, answers onCanceled().
 */
public class ChoosePathActivity extends BaseActivity
{
    public interface PathListener
    {
        void onPathChosen(FileBrowser browser);
        void onCanceled();
    }

    // an intent can't carry these, so launch() leaves them here
    private static PathListener listener;
    private static List<AppFile> locations;

    /**
     * The stack of opened folders; the last element is the open folder.
     */
    private final ArrayList<AppFile> folders = new ArrayList<AppFile>();
    private FileListAdapter adapter;

    // kind 3 is a copy
    public static void launch(Activity activity, int kind, boolean keepExtension, PathListener pathListener, String name)
    {
        listener = pathListener;
        // The caller must be an ExplorerActivity, or the cast throws.
        locations = ((ExplorerActivity) activity).locations;
        String ext = FileUtils.getExtension(name);
        if (!keepExtension && !ext.isEmpty())
            name = name.substring(0, name.length() - ext.length() - 1);
        Intent intent = new Intent(activity, ChoosePathActivity.class);
        intent.putExtra("KIND", kind);
        intent.putExtra("NAME", name);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sodk_choose_path);
        if (getIntent().getIntExtra("KIND", 0) == 3)
            ((TextView) findViewById(R.id.choose_path_title)).setText(R.string.sodk_editor_copy_to);
        ((EditText) findViewById(R.id.choose_path_name)).setText(getIntent().getStringExtra("NAME"));
        // Rows here show no buttons; a tap on a row only opens it.
        adapter = new FileListAdapter(getLayoutInflater(), false);
        ListView list = (ListView) findViewById(R.id.choose_path_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Every row is a location or a folder, because refresh() adds nothing else, so the
                // tapped entry can be pushed as a folder.
                folders.add(((FileItem) adapter.getItem(position)).file);
                refresh();
            }
        });
        refresh();
    }

    private AppFile openFolder()
    {
        return folders.isEmpty() ? null : folders.get(folders.size() - 1);
    }

    // lists the folders in the open folder, or the storage locations at the top
    private void refresh()
    {
        final AppFile folder = openFolder();
        // At the top there is no folder to answer with, so OK is disabled.
        findViewById(R.id.choose_path_ok).setEnabled(folder != null);
        ((TextView) findViewById(R.id.choose_path_folder)).setText(folder == null ? "" : folder.getName());
        adapter.clear();
        if (folder == null)
        {
            for (AppFile f : locations)
                adapter.add(new FileItem(f));
            return;
        }
        folder.enumerateDir(new AppFile.EnumerateListener()
        {
            @Override
            public void onEnumerated(ArrayList<AppFile> files)
            {
                if (folder != openFolder())
                    return;    // another folder was opened meanwhile
                if (files == null)
                {
                    // A failed listing leaves that folder by popping it and listing its parent
                    // again.
                    onClickUp(null);
                    return;
                }
                Collections.sort(files, new Comparator<AppFile>()
                {
                    @Override
                    public int compare(AppFile a, AppFile b)
                    {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                // Plain files are left out, so only folders can be chosen.
                for (AppFile f : files)
                    if (f.isDirectory())
                        adapter.add(new FileItem(f));
            }
        });
    }

    public void onClickUp(View v)
    {
        if (!folders.isEmpty())
        {
            folders.remove(folders.size() - 1);
            refresh();
        }
    }

    public void onClickOk(View v)
    {
        String name = ((EditText) findViewById(R.id.choose_path_name)).getText().toString();
        // The screen closes before the listener runs, so the listener may start another screen.
        finish();
        // The answer carries the name as typed, without the extension being added back.
        listener.onPathChosen(new FileBrowser(name, openFolder()));
    }

    public void onClickCancel(View v)
    {
        finish();
        listener.onCanceled();
    }

    @Override
    public void onBackPressed()
    {
        if (folders.isEmpty())
            onClickCancel(null);
        else
            onClickUp(null);
    }
}
