/*
 * Checks the controls on each row of the explorer list: delete, share, rename and copy on
 * documents in My Documents, and log out on the Dropbox location. Each test first creates its
 * files with file and starts the explorer. It then clicks a control through click, which asserts
 * that the control is visible in that row. The outcome is read from the latest dialog, the files
 * on disk, the started intents or the file database.
 */
package com.artifex.sonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;

import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.SOFileDatabase;
import com.artifex.sonui.editor.SOFileState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The controls of the rows: documents and a folder in My Documents, and the Dropbox root. */
public class FileRowTest extends ExplorerTest
{
    private static final int YES = DialogInterface.BUTTON_POSITIVE;

    // a document holding text, or a folder when text is null
    private static File file(String name, String text) throws Exception
    {
        File f = new File(FileUtils.getDocumentsDirectory(RuntimeEnvironment.getApplication()), name);
        // Creates My Documents and any folders above the name, so nested names work too.
        f.getParentFile().mkdirs();
        if (text == null)
            f.mkdir();
        else
            Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static String text(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private void startInDocuments()
    {
        start();
        open("My Documents");
    }

    private void click(String row, int control)
    {
        int i = names().indexOf(row);
        // The row view is built fresh from the adapter, only to reach the control by its id.
        View v = list().getAdapter().getView(i, null, list()).findViewById(control);
        // A control that is hidden in this row fails the test here instead of being clicked.
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        idle();
    }

    private String message()
    {
        return shadowOf(dialog()).getMessage().toString();
    }

    private String string(int id, Object... args)
    {
        // Formats the explorer's string resource with the arguments, so the expected messages
        // match the app's text.
        return explorer.getString(id, args);
    }

    @Test
    public void deleteRefusesAFolderAndDeletesADocumentAfterYes() throws Exception
    {
        File folder = file("Folder", null), doc = file("a.docx", "x");
        startInDocuments();
        click("Folder", R.id.control_delete);
        // Deleting a folder is refused with a message naming it, and the folder stays.
        assertEquals(string(R.string.sodk_editor_is_a_directory, "Folder"), message());
        assertTrue(folder.isDirectory());
        click("a.docx", R.id.control_delete);
        answer(YES);
        assertFalse(doc.exists());
        assertEquals(Arrays.asList("Folder"), names());
    }

    @Test
    public void shareOffersTheDocumentThroughTheProvider() throws Exception
    {
        String mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        // Robolectric's MimeTypeMap knows only the mappings added to it, so docx is given its type
        // for the share intent to carry.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("docx", mime);
        file("a.docx", "shared");
        startInDocuments();
        click("a.docx", R.id.control_share);
        Intent chooser = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent. Its stream is a content URI from the app's provider,
        // and reading it through the resolver gives back the file's text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mime, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.artifex.sonui.provider", uri.getAuthority());
        assertEquals("shared", new String(explorer.getContentResolver().openInputStream(uri).readAllBytes()));
    }

    @Test
    public void renameKeepsTheExtensionAsksAgainOnAnInvalidNameAndKeepsTheRecentEntry() throws Exception
    {
        File a = file("a.docx", "x"), thumb = file("a.png", "png");
        startInDocuments();
        // A recent-files record with a thumbnail is stored under the old path before the rename,
        // so the test can check that the rename moves it.
        SOFileState state = new SOFileState(a.getAbsolutePath(), false);
        state.setThumbnail(thumb.getAbsolutePath());
        SOFileDatabase.getDatabase().setValue(a.getAbsolutePath(), state);
        click("a.docx", R.id.control_rename);
        // An empty name and a name with a slash are each refused. Answering the error brings back
        // the rename dialog, which type confirms by checking the title.
        for (String bad : new String[]{"", "b/c"})
        {
            type(bad);
            assertEquals(string(R.string.sodk_editor_invalid_file_name), message());
            answer(YES);
        }
        // "b" is given the old .docx extension.
        type("b");
        File b = new File(a.getParentFile(), "b.docx");
        assertFalse(a.exists());
        assertEquals("x", text(b));
        // The record is now kept under the new path and reports it as its user path, while the old
        // path has no record.
        assertEquals(b.getAbsolutePath(), SOFileDatabase.getDatabase().getValue(b.getAbsolutePath()).getUserPath());
        assertNull(SOFileDatabase.getDatabase().getValue(a.getAbsolutePath()));
        assertTrue(names().contains("b.docx"));
    }

    // answers the rename dialog with a name
    private void type(String name)
    {
        assertEquals(string(R.string.sodk_editor_rename), shadowOf(dialog()).getTitle().toString());
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        answer(YES);
    }

    @Test
    public void copyLandsWithTheExtensionRefusesItselfAndAsksBeforeReplacing() throws Exception
    {
        file("a.docx", "new");
        File b = file("b.docx", "old");
        startInDocuments();
        // Copying under "c" writes c.docx beside the original.
        copyTo("c");
        assertEquals("new", text(new File(b.getParentFile(), "c.docx")));
        // Copying a file onto itself is refused with its own message.
        copyTo("a");
        assertEquals(string(R.string.sodk_editor_copy_same_file), message());
        // Copying onto the existing b.docx asks first, and the old text stays until the answer is
        // yes.
        copyTo("b");
        assertEquals(string(R.string.sodk_editor_replace_file_body), message());
        assertEquals("old", text(b));
        answer(YES);
        assertEquals("new", text(b));
    }

    // copies a.docx through the path chooser into My Documents under the name
    private void copyTo(String name)
    {
        click("a.docx", R.id.control_copy);
        ChoosePathActivity chooser = Robolectric.buildActivity(ChoosePathActivity.class,
                shadowOf(explorer).getNextStartedActivity()).setup().get();
        EditText field = chooser.findViewById(R.id.choose_path_name);
        // The name field starts out holding the document's name without its extension.
        assertEquals("a", field.getText().toString());
        ((ListView) chooser.findViewById(R.id.choose_path_list)).performItemClick(null, 0, 0);
        field.setText(name);
        View ok = chooser.findViewById(R.id.choose_path_ok);
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
    }

    @Test
    public void logOutForgetsTheDropboxTokenAndRefreshesTheList()
    {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.artifex.sonui.dropboxintegration", 0);
        prefs.edit().putString("access-token", "token").commit();
        start();
        // A one-element array lets the anonymous observer count changes.
        final int[] changes = {0};
        list().getAdapter().registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                changes[0]++;
            }
        });
        click("Dropbox", R.id.control_logout);
        assertEquals(string(R.string.sodk_editor_confirm_logout_message), message());
        // The token survives until the confirmation is answered.
        assertTrue(prefs.contains("access-token"));
        answer(YES);
        assertFalse(prefs.contains("access-token"));
        // Exactly one data-set change follows the log-out: the list's refresh.
        assertEquals(1, changes[0]);
    }
}
