/*
 * Robolectric tests that drive the explorer's start panels through click handlers and grid
 * adapters, then check the intents it starts and the records SOFileDatabase keeps. Helpers write
 * two-page documents, read each grid's titles while requiring every cell to draw a thumbnail
 * bitmap, and tap cells by position. Another helper checks that a started document screen opened a
 * byte-for-byte copy of an asset. Some tests build the document screen from the started intent,
 * pausing and resuming the explorer around it as leaving and returning would.
 */
package com.artifex.sonui;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.SOFileDatabase;
import com.artifex.sonui.editor.SOFileState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Recent documents, create new, templates, samples and auto-open, drawn as the start draws them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecentTest extends ExplorerTest
{
    private static File doc(String name) throws Exception
    {
        File f = new File(FileUtils.getDocumentsDirectory(RuntimeEnvironment.getApplication()), name);
        f.getParentFile().mkdirs();
        // The form feed splits the text into two pages.
        Files.write(f.toPath(), "1\f2".getBytes());
        return f;
    }

    private int shown(int id)
    {
        return explorer.findViewById(id).getVisibility();
    }

    // the document screen the explorer started
    private Intent launched()
    {
        // getNextStartedActivity removes what it returns; with nothing started it gives null and
        // the class check throws NullPointerException.
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        assertEquals(AppNUIActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // a grid's titles, each cell showing its thumbnail
    private List<String> titles(int grid)
    {
        SOFileGrid g = explorer.findViewById(grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++)
        {
            // getView gets no view to reuse, so each cell is built afresh and its thumbnail must
            // already be a bitmap.
            ImageView thumb = g.getAdapter().getView(i, null, g).findViewById(R.id.grid_thumb);
            assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
            titles.add(((GridItem) g.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /**
     * The click goes to the position, with the position as id and no cell view.
     */
    private void tap(int grid, int i)
    {
        ((SOFileGrid) explorer.findViewById(grid)).performItemClick(null, i, i);
        idle();
    }

    // the document screen opens a copy of the asset
    private void opened(String asset) throws Exception
    {
        File f = new File(launched().getData().getPath());
        assertEquals(asset, f.getName());
        // The copy must match the asset's bytes exactly.
        assertArrayEquals(explorer.getAssets().open(asset).readAllBytes(), Files.readAllBytes(f.toPath()));
    }

    @Test
    public void openedDocumentsShowInRecentNewestFirstUntilTheirFileIsGone() throws Exception
    {
        File a = doc("a.docx"), b = doc("b.docx");
        start();
        explorer.onClickRecent(null);
        // With no document opened yet, the recent panel shows its empty message.
        assertEquals(View.VISIBLE, shown(R.id.no_recent_documents_found));
        explorer.onClickStorage(null);
        idle();
        open("My Documents");
        for (String name : new String[]{"a.docx", "b.docx"})
        {
            // preview, tap page 1, come back from the document screen
            open(name);
            // Clicks the first page view of the preview, which starts the document screen.
            ViewGroup pager = explorer.findViewById(R.id.preview_pager);
            ((ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
            controller.pause();
            Robolectric.buildActivity(AppNUIActivity.class, launched()).setup();
            // Sleeping moves Robolectric's clock on, giving b a later last-access time than a,
            // which the comparison below needs.
            SystemClock.sleep(1000);
            controller.resume();
            idle();
        }
        SOFileDatabase db = SOFileDatabase.getDatabase();
        SOFileState sa = db.getValue(a.getPath()), sb = db.getValue(b.getPath());
        assertEquals(a.getPath(), sa.getUserPath());
        assertEquals(a.getPath(), AppFile.fromForeignData(sa.getForeignData()).getPath());
        assertTrue(sa.getLastAccess() < sb.getLastAccess());
        File thumb = new File(sb.getThumbnail());
        // A PNG file's signature has P, N and G as its second to fourth bytes.
        assertEquals("PNG", new String(Files.readAllBytes(thumb.toPath()), 1, 3));

        explorer.onClickRecent(null);
        assertEquals(View.GONE, shown(R.id.no_recent_documents_found));
        // Newest first: b was opened last.
        assertEquals(asList("b.docx", "a.docx"), titles(R.id.recent_grid));
        tap(R.id.recent_grid, 1);
        assertEquals(View.VISIBLE, shown(R.id.preview_panel));
        assertEquals("a.docx", ((TextView) explorer.findViewById(R.id.preview_short_name)).getText().toString());

        explorer.onBackPressed();
        b.delete();
        explorer.onClickRecent(null);
        // Once b's file is gone, opening the recent panel drops its cell, its database record and
        // its thumbnail file.
        assertEquals(asList("a.docx"), titles(R.id.recent_grid));
        assertNull(db.getValue(b.getPath()));
        assertFalse(thumb.exists());
    }

    @Test
    public void createNewAndTemplateCellsOpenACopyOfTheirAsset() throws Exception
    {
        start();
        explorer.onClickCreateNew(null);
        // Six create-new cells and twelve templates, so index 11 is the last template.
        assertEquals(6, titles(R.id.create_new_grid).size());
        assertEquals(12, titles(R.id.templates_grid).size());
        tap(R.id.create_new_grid, 0);
        opened("document-blank.docx");

        explorer.onClickTemplatesHeader(null);
        // Opening templates hides the create-new panel; the create header below swaps them back.
        assertEquals(View.GONE, shown(R.id.create_new_sub_panel));
        assertEquals(View.VISIBLE, shown(R.id.templates_sub_panel));
        tap(R.id.templates_grid, 11);
        opened("spreadsheet-expense-budget.xlsx");
        // Pointing the first template at an asset that doesn't exist shows an error dialog, whose
        // message is the error string followed by the name, and starts nothing.
        ExplorerActivity.templateItems[0].fileName = "missing.docx";
        tap(R.id.templates_grid, 0);
        assertEquals(explorer.getString(R.string.sodk_editor_error_opening) + "missing.docx",
                shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(explorer).getNextStartedActivity());

        explorer.onClickCreateHeader(null);
        assertEquals(View.VISIBLE, shown(R.id.create_new_sub_panel));
        assertEquals(View.GONE, shown(R.id.templates_sub_panel));
    }

    @Test
    public void userGuideAndGettingStartedOpenTheirAssets() throws Exception
    {
        start();
        explorer.onClickUserGuide(null);
        // Both names come from string resources, and each opens a copy of that asset.
        opened(explorer.getString(R.string.USER_GUIDE));
        explorer.onClickGettingStarted(null);
        opened(explorer.getString(R.string.FIRST_SAMPLE_DOCUMENT));
    }

    @Test
    public void autoOpenStateOpensOnceAndItsRecordOutlivesARestart() throws Exception
    {
        String a = doc("a.docx").getPath();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("autoOpen", 0);
        // The autoOpen preference holds a serialized SOFileState for a.docx.
        prefs.edit().putString("autoOpen", SOFileState.toString(new SOFileState(a, false))).commit();
        start();
        // Starting consumes the preference, removing it, and launches the document screen with the
        // state in its STATE extra.
        assertFalse(prefs.contains("autoOpen"));
        Intent intent = launched();
        assertEquals(a, SOFileState.fromString(intent.getStringExtra("STATE")).getUserPath());
        Robolectric.buildActivity(AppNUIActivity.class, intent).setup();
        String thumb = SOFileDatabase.getDatabase().getValue(a).getThumbnail();

        start();
        // A second start has no preference to act on, so nothing is launched and the record,
        // thumbnail included, is unchanged.
        assertNull(shadowOf(explorer).getNextStartedActivity());
        assertEquals(thumb, SOFileDatabase.getDatabase().getValue(a).getThumbnail());
    }
}
