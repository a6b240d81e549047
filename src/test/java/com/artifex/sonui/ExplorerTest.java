/*
 * Before each test, storage is reported mounted and AsyncTasks run inline on the calling thread,
 * so background jobs finish before the next step; after the test the executor override is dropped.
 * Subclasses call start, read rows with names and list, click them with open, and reply to the
 * latest alert with answer. Each of these steps idles the main looper, so any work they post has
 * run before an assertion.
 */
package com.artifex.sonui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.app.resource.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Starts the explorer as the program does, storage mounted, and drives its list and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ExplorerTest
{
    protected ActivityController<ExplorerActivity> controller;
    protected ExplorerActivity explorer;

    @Before
    public void mountStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void resetExecutor()
    {
        // The override is static, so leaving it in place would carry it into tests that don't
        // extend this class.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    protected ExplorerActivity start()
    {
        // Write access is granted first, so the explorer opens on the storage list with no
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller is kept so that tests can later pause and resume this same explorer.
        controller = Robolectric.buildActivity(ExplorerActivity.class).setup();
        explorer = controller.get();
        idle();
        return explorer;
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ListView list()
    {
        return (ListView) explorer.findViewById(Res.getIntid("fileListView"));
    }

    protected List<String> names()
    {
        // Rebuilt from the adapter on each call, so it reflects filtering and refreshes at once.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            names.add(((FileItem) list().getAdapter().getItem(i)).file.getName());
        return names;
    }

    protected void open(String name)
    {
        // The name must be listed; a missing one gives index -1.
        int i = names().indexOf(name);
        list().performItemClick(null, i, i);
        idle();
    }

    protected static AlertDialog dialog()
    {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void answer(int button)
    {
        // An alert dialog must already be showing; after the click, the looper is idled so the
        // button's work completes.
        dialog().getButton(button).performClick();
        idle();
    }
}
