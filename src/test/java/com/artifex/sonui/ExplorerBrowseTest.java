/*
 * Checks how the explorer browses: the storage permission prompt, which locations are listed,
 * moving through folders by rows, breadcrumbs, the storage icon and back, and the sort, search,
 * section and menu controls. The permission tests build the activity without granting write access
 * and hand it results through deliver. The other tests use the granted start from ExplorerTest,
 * most of them after startInDocuments has laid out My Documents with files of known sizes and
 * times.
 */
package com.artifex.sonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.resource.Res;
import com.artifex.solib.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class ExplorerBrowseTest extends ExplorerTest
{
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static void write(File f, int bytes, long modified) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(f))
        {
            out.write(new byte[bytes]);
        }
        f.setLastModified(modified);
    }

    // My Documents with two documents, a subfolder and a file that is no document
    private void startInDocuments() throws Exception
    {
        File docs = FileUtils.getDocumentsDirectory(RuntimeEnvironment.getApplication());
        new File(docs, "sub").mkdirs();
        // a.docx is both bigger and newer than b.xlsx: 300 bytes at 3000000 ms against 10 bytes at
        // 1000000 ms.
        write(new File(docs, "a.docx"), 300, 3000000);
        write(new File(docs, "b.xlsx"), 10, 1000000);
        write(new File(docs, "notes.bin"), 5, 2000000);
        start();
        open("My Documents");
    }

    private View view(String id)
    {
        return explorer.findViewById(Res.getIntid(id));
    }

    // as Android delivers it, which also ends the pending request
    private void deliver(int result)
    {
        // The flag is private, so it is cleared through reflection; request code 1 is the same one
        // that ExplorerStart delivers.
        ReflectionHelpers.setField(explorer, "mHasCurrentPermissionsRequest", false);
        explorer.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{result});
        idle();
    }

    @Test
    public void refusedPermissionExplainsAsksAgainOrCloses()
    {
        // Makes the platform report that an explanation should be shown, so a refusal brings up
        // the reason dialog instead of closing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // Built without granting write access, so the explorer is still waiting on the permission
        // prompt.
        explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        deliver(PackageManager.PERMISSION_DENIED);
        assertEquals(explorer.getString(Res.getIntstring("sodk_editor_permission_why")),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // A negative answer leaves the explorer open; a positive answer to the dialog that is then
        // the latest closes it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(explorer.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(explorer.isFinishing());

        // In a second explorer, a positive answer straight to the explanation followed by a grant
        // reaches the storage panel.
        explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        deliver(PackageManager.PERMISSION_DENIED);
        answer(DialogInterface.BUTTON_POSITIVE);
        deliver(PackageManager.PERMISSION_GRANTED);
        assertNotNull(view("storage_panel"));
    }

    @Test
    public void refusedPermissionWithoutExplanationCloses()
    {
        // The rationale flag keeps its default here, so a single refusal closes the explorer with
        // no dialog.
        explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        deliver(PackageManager.PERMISSION_DENIED);
        assertTrue(explorer.isFinishing());
    }

    @Test
    public void appFilesShownWhenTheyHoldADocument() throws Exception
    {
        // One byte in a .pptx in the app's files folder is enough for App Files to appear after My
        // Documents; without it the list is the one ExplorerStartupTest expects.
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "c.pptx"), 1, 0);
        start();
        assertEquals(Arrays.asList("My Documents", "App Files", "Download", "All", "Dropbox"), names());
    }

    @Test
    public void browsesFoldersAndGoesBack() throws Exception
    {
        startInDocuments();
        // notes.bin is left out, and the subfolder comes after the documents.
        assertEquals(Arrays.asList("a.docx", "b.xlsx", "sub"), names());
        open("sub");
        assertTrue(names().isEmpty());
        // An empty folder shows the no-documents message.
        assertEquals(View.VISIBLE, view("explorer_no_documents_found").getVisibility());

        LinearLayout bar = (LinearLayout) view("names_bar");
        // Child 4 of the breadcrumb bar names the open folder, and clicking child 2 leads back to
        // My Documents and its three rows.
        assertEquals("sub", ((TextView) bar.getChildAt(4)).getText().toString());
        bar.getChildAt(2).performClick();
        idle();
        assertEquals(3, names().size());
        view("storage_icon").performClick();
        idle();
        assertEquals("My Documents", names().get(0));

        open("My Documents");
        // Back from My Documents returns to the storage list; back at the storage list moves the
        // task behind others rather than finishing it.
        explorer.onBackPressed();
        idle();
        assertEquals("My Documents", names().get(0));
        explorer.onBackPressed();
        assertTrue(shadowOf(explorer).isTaskMovedToBack());
    }

    @Test
    public void sortChoicesOrderAndFlip() throws Exception
    {
        startInDocuments();
        LinearLayout menu = (LinearLayout) view("sort_menu");
        // name, name again, modified, type, size, size again: is a.docx before b.xlsx?
        int[] taps = {0, 1, 2, 3, 3};
        // Each tap re-sorts the same two documents. The last two taps hit the same choice, and
        // tapping it again flips the order from b.xlsx first to a.docx first.
        boolean[] aFirst = {false, false, true, false, true};
        for (int i = 0; i < taps.length; i++)
        {
            menu.getChildAt(taps[i]).performClick();
            idle();
            assertEquals("tap " + i, aFirst[i], names().indexOf("a.docx") < names().indexOf("b.xlsx"));
        }
    }

    @Test
    public void searchMatchesWildcardsIgnoringCaseAndClears() throws Exception
    {
        startInDocuments();
        EditText search = (EditText) view("explorer_search_text_input");
        // Filtering applies without idling, and "*.DOCX" matches a.docx whatever the case.
        search.setText("*.DOCX");
        assertEquals(Arrays.asList("a.docx"), names());
        // A plain letter matches anywhere in the name with case ignored, so "B" keeps both b.xlsx
        // and sub.
        search.setText("B");
        assertEquals(Arrays.asList("b.xlsx", "sub"), names());
        search.setText("s?b");
        assertTrue(names().isEmpty());
        view("search_text_clear").performClick();
        assertEquals(3, names().size());

        // Search also filters the storage locations, and clearing it brings them back.
        view("storage_icon").performClick();
        idle();
        search.setText("zzz");
        assertTrue(names().isEmpty());
        view("search_text_clear").performClick();
        assertEquals("My Documents", names().get(0));
    }

    @Test
    public void sectionsAndPhoneMenu()
    {
        start();
        // The section handlers take a null view; each one shows its own panel and hides the
        // others, and Recent's tab is marked selected.
        explorer.onClickRecent(null);
        assertEquals(View.VISIBLE, view("recent_panel").getVisibility());
        assertEquals(View.GONE, view("storage_panel").getVisibility());
        assertTrue(view("recent").isSelected());
        explorer.onClickCreateNew(null);
        assertEquals(View.VISIBLE, view("create_new_panel").getVisibility());
        assertEquals(View.GONE, view("recent_panel").getVisibility());
        explorer.onClickStorage(null);
        assertEquals(View.VISIBLE, view("storage_panel").getVisibility());

        assertEquals(View.GONE, view("menu_panel").getVisibility());
        long now = SystemClock.uptimeMillis();
        // The phone menu opens on a touch-down on menu2 rather than on a click; the cover it shows
        // closes the panel when clicked.
        view("menu2").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, view("menu_panel").getVisibility());
        assertEquals(View.VISIBLE, view("menu_cover").getVisibility());
        view("menu_cover").performClick();
        assertEquals(View.GONE, view("menu_panel").getVisibility());

        // Counting shown dialogs before and after the call checks that Support opens none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        explorer.onClickSupport(null);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void tabletShowsTheMenuPanelBesideTheList()
    {
        start();
        assertEquals(View.VISIBLE, view("menu_panel").getVisibility());
        assertEquals(View.GONE, view("menu").getVisibility());
        assertEquals(View.VISIBLE, view("recent_files_header").getVisibility());
    }
}
