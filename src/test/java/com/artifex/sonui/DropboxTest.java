/*
 * Runs the explorer's Dropbox jobs against a temporary folder whose path goes in the
 * "dropbox.root" system property, so each test checks what the screens show and store by reading
 * and writing that folder directly. Setup fills it with a.docx holding A and a Work folder holding
 * b.xlsx. Sign-in state lives in the "access-token" shared preference and in AppFileDropbox's
 * static client, and both are reset around each test. Tests drive the list through the inherited
 * open and names helpers and the row controls, and transfers started directly on an AppFile report
 * back through onResult into result.
 */
package com.artifex.sonui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.resource.Res;
import com.artifex.solib.FileUtils;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Dropbox jobs run from the explorer on the stand-in Dropbox server's folder. */
public class DropboxTest extends ExplorerTest implements AppFile.AppFileListener
{
    /**
     * Two parts separated by a form feed, for which the preview test expects the counter "Page 2
     * of 2"; its length is 8 + 1 + 8 = 17.
     */
    private static final String A = "page one\fpage two";
    /**
     * The rows of the Dropbox root in the order the list shows them: the document before the
     * folder.
     */
    private static final List<String> ROOT = Arrays.asList("a.docx", "Work");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root folder behind the Dropbox screens, made new for each test by the TemporaryFolder rule.
     */
    private File box;
    /**
     * Last outcome handed to onResult by a transfer started directly on an AppFile; it stays null
     * until one reports.
     */
    private AppFile.TransferResult result;

    @Before
    public void fillDropbox() throws Exception
    {
        box = tmp.newFolder();
        System.setProperty("dropbox.root", box.getPath());
        // The client is a static field, so clearing it makes each test build one for its own
        // folder rather than reuse the previous test's.
        AppFileDropbox.dropboxClient = null;
        put("a.docx", A);
        at("Work").toFile().mkdir();
        put("Work/b.xlsx", "sheet");
    }

    @After
    public void forgetDropbox()
    {
        System.clearProperty("dropbox.root");
        // Clearing the static sign-in answer keeps one test's token from reaching the next test's
        // resume.
        AuthActivity.result = null;
        AppFileDropbox.dropboxClient = null;
    }

    private Path at(String path)
    {
        return box.toPath().resolve(path);
    }

    private String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(at(path)));
    }

    private void put(String path, String text) throws Exception
    {
        Files.write(at(path), text.getBytes());
    }

    private String doc(String name)
    {
        return FileUtils.getDocumentsDirectory(explorer) + "/" + name;
    }

    private int progress()
    {
        return ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress();
    }

    private static SharedPreferences prefs()
    {
        // The same preferences file that FileRowTest uses; mode 0 is private to the app.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.artifex.sonui.dropboxintegration", 0);
    }

    private static String token()
    {
        return prefs().getString("access-token", null);
    }

    private void signedIn()
    {
        // commit writes at once, so the token is there before start builds the explorer, and the
        // Dropbox row opens without asking to sign in.
        prefs().edit().putString("access-token", "tok").commit();
        start();
    }

    private AppFile item(String name)
    {
        // Finds the row by name and takes the AppFile it carries, which knows both the remote
        // entry and its local path.
        return ((FileItem) list().getAdapter().getItem(names().indexOf(name))).file;
    }

    private void control(String name, String id)
    {
        int i = names().indexOf(name);
        // A fresh row view is built from the adapter, with no view to reuse, just to reach and
        // click its control; idle then runs the work the click posts.
        list().getAdapter().getView(i, null, list()).findViewById(Res.getIntid(id)).performClick();
        idle();
    }

    @Override
    public void onResult(AppFile.TransferResult r)
    {
        result = r;
    }

    // the row's copy control; in the path chooser a location, a name, OK
    private void copy(String name, String to, String as)
    {
        control(name, "control_copy");
        // The copy control starts the path chooser, so the chooser is built here from the intent
        // the explorer started.
        ChoosePathActivity c = Robolectric.buildActivity(ChoosePathActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
        ListView l = (ListView) c.findViewById(R.id.choose_path_list);
        // Clicks each location whose name matches to; if none matches, the chooser keeps its
        // current location.
        for (int i = 0; i < l.getCount(); i++)
            if (((FileItem) l.getItemAtPosition(i)).file.getName().equals(to))
                l.performItemClick(null, i, 0);
        idle();
        ((EditText) c.findViewById(R.id.choose_path_name)).setText(as);
        c.findViewById(R.id.choose_path_ok).performClick();
        idle();
    }

    @Test
    public void storedTokenListsAndBreadcrumbsGoBack()
    {
        signedIn();
        open("Dropbox");
        assertEquals(ROOT, names());
        open("Work");
        assertEquals(Arrays.asList("b.xlsx"), names());
        ViewGroup bar = (ViewGroup) explorer.findViewById(Res.getIntid("names_bar"));
        // Child 4 of the breadcrumb bar holds the open folder's name; clicking child 2 leads back
        // to the Dropbox root.
        assertEquals("Work", ((TextView) bar.getChildAt(4)).getText().toString());
        bar.getChildAt(2).performClick();
        idle();
        assertEquals(ROOT, names());
    }

    @Test
    public void signInStoresTheTokenOnResumeAndLogOutForgetsIt()
    {
        start();
        open("Dropbox");
        // With no stored token, opening Dropbox lists nothing while sign-in is pending.
        assertTrue(names().isEmpty());
        // Dropbox's sign-in screen answers with the token
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", "tok").putExtra("UID", "1");
        // The pause and resume let the explorer read the sign-in answer; the token it stores is
        // the ACCESS_SECRET extra, "tok".
        controller.pause().resume();
        idle();
        assertEquals("tok", token());
        assertEquals(ROOT, names());
        // Back returns to the storage list, where the Dropbox row carries the log-out control.
        explorer.onBackPressed();
        idle();
        control("Dropbox", "control_logout");
        answer(BUTTON_POSITIVE);
        assertNull(token());
        // the next sign-in's token gets a new client
        assertNull(AppFileDropbox.dropboxClient);
    }

    @Test
    public void failedSignInGoesBackToStorage()
    {
        start();
        open("Dropbox");
        // Resuming with no sign-in answer counts as a failed sign-in: no token is stored and the
        // storage list comes back.
        controller.pause().resume();
        idle();
        assertNull(token());
        assertEquals("My Documents", names().get(0));
    }

    @Test
    public void openDownloadsIntoThePreview() throws Exception
    {
        signedIn();
        open("Dropbox");
        // The row's AppFile is taken before opening, and its path is where the download is
        // expected to land.
        AppFile f = item("a.docx");
        open("a.docx");
        // Progress counts bytes: A is 17 single-byte characters, so a full download ends at 17.
        assertEquals(A.length(), progress());
        assertEquals(A, read(f.getPath()));
        assertEquals(View.VISIBLE, explorer.findViewById(Res.getIntid("preview_panel")).getVisibility());
        assertEquals("Page 2 of 2", ((TextView) explorer.findViewById(Res.getIntid("preview_page_counter"))).getText().toString());
    }

    @Test
    public void copyAsksBeforeReplacingAndUploadsInChunks() throws Exception
    {
        signedIn();
        byte[] big = new byte[1000];
        // A fixed seed gives the same 1000 bytes on every run.
        new Random(1).nextBytes(big);
        Files.write(at(doc("big.docx")), big);
        put(doc("empty.pdf"), "");
        open("My Documents");
        // Copied under the name "a", the document keeps its .docx extension and so collides with
        // the a.docx already in the root.
        copy("big.docx", "Dropbox", "a");
        assertEquals(explorer.getString(R.string.sodk_editor_replace_file_title), shadowOf(dialog()).getTitle().toString());
        // Until the replace prompt is answered, the old content stays in place.
        assertEquals(A, read("a.docx"));
        answer(BUTTON_POSITIVE);
        // 200-byte chunks: the last append ends at 800, the finish sends the rest
        assertEquals(800, progress());
        assertArrayEquals(big, Files.readAllBytes(at("a.docx")));
        // A zero-byte file uploads as well, and it keeps its .pdf extension under the new name.
        copy("empty.pdf", "Dropbox", "none");
        assertEquals("", read("none.pdf"));
        // a folder stands where the file would be written: the upload fails
        at("d.docx").toFile().mkdir();
        // Builds the root AppFile directly and takes its child d.docx; the upload source is then
        // set by hand to the local big.docx.
        AppFile d = CloudServices.getDropboxRoot("/", "Dropbox", true, true).child("d.docx");
        d.localFilePath = doc("big.docx");
        d.copyToRemote(explorer, this);
        idle();
        assertEquals(AppFile.TransferResult.Fail, result);
    }

    @Test
    public void copiesFromDropboxToTheDeviceAndWithinDropbox() throws Exception
    {
        signedIn();
        open("Dropbox");
        // The first copy downloads to the device as x.docx in My Documents, and the second copies
        // within Dropbox as y.docx.
        copy("a.docx", "My Documents", "x");
        assertEquals(A, read(doc("x.docx")));
        copy("a.docx", "Dropbox", "y");
        assertEquals(A, read("y.docx"));
    }

    @Test
    public void deleteRemovesTheFile()
    {
        signedIn();
        open("Dropbox");
        control("a.docx", "control_delete");
        answer(BUTTON_POSITIVE);
        assertFalse(at("a.docx").toFile().exists());
        // After the deletion the list is refreshed, and only the folder remains.
        assertEquals(Arrays.asList("Work"), names());
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesANewOne() throws Exception
    {
        signedIn();
        open("Dropbox");
        control("a.docx", "control_rename");
        ((EditText) shadowOf(dialog()).getView()).setText("c");
        answer(BUTTON_POSITIVE);
        assertEquals(A, read("c.docx"));
        assertEquals(Arrays.asList("c.docx", "Work"), names());
        // Calling rename directly with a different extension fails, reports Fail through onResult
        // and shows a message naming both extensions.
        item("c.docx").rename("c.pdf", explorer, this);
        idle();
        assertEquals(AppFile.TransferResult.Fail, result);
        assertEquals(explorer.getString(R.string.sodk_editor_cant_change_extension, "docx", "pdf"), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void foreignDataRoundTripGivesAWorkingFile() throws Exception
    {
        signedIn();
        open("Dropbox");
        open("Work");
        AppFile f = item("b.xlsx");
        // toString gives the file's foreign-data form; fromForeignData builds an equal AppFile
        // from it, which can still fetch the remote content on its own.
        AppFile g = AppFile.fromForeignData(f.toString());
        assertEquals(f.toString(), g.toString());
        assertTrue(g.isSameAs(f));
        g.copyFromRemote(explorer, this);
        idle();
        assertEquals(AppFile.TransferResult.Success, result);
        assertEquals("sheet", read(g.getPath()));
    }
}
