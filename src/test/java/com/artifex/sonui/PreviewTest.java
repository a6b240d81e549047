/*
 * Robolectric tests of the explorer's preview panel. Through preview, each test writes its files
 * into the app's documents directory, opens My Documents and then the named file. It then checks
 * the panel's pages, page counter, details and buttons. Views are found by resource name, reached
 * by child index, and read by small casting helpers. Screens the explorer starts are checked from
 * the next started intent, and some are built from it with Robolectric. PrintSpy takes over the
 * PrintManager's print call, so the print test can drive the captured adapter itself.
 */
package com.artifex.sonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.resource.Res;
import com.artifex.solib.ConfigOptions;
import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.SOFileDatabase;
import com.artifex.sonui.editor.SOFileState;
import com.artifex.sonui.editor.SlideShowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class PreviewTest extends ExplorerTest
{
    // Android's print manager, keeping the adapter it gets
    @Implements(PrintManager.class)
    public static class PrintSpy
    {
        /**
         * Static because Robolectric makes the shadow instance, so the test reads the captured
         * adapter from the class instead.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes p)
        {
            adapter = a;
            // Returns no PrintJob, so nothing is printed; the adapter is only kept for the test to
            // call.
            return null;
        }
    }

    private File doc;

    // My Documents: a 3-page show of 1.5 KB, a memo, an empty document; previews one
    private void preview(String name) throws Exception
    {
        File docs = FileUtils.getDocumentsDirectory(RuntimeEnvironment.getApplication());
        docs.mkdirs();
        // Names and contents alternate, and the loop steps by two to write three files. deck.pptx
        // has three form-feed-separated parts: one, two and 1492 NUL characters, for 3 + 1 + 3 + 1
        // + 1492 = 1500 bytes in UTF-8. memo.docx has one part and empty.docx has none.
        String[] files = {"deck.pptx", "one\ftwo\f" + new String(new char[1492]), "memo.docx", "memo", "empty.docx", ""};
        for (int i = 0; i < 6; i += 2)
            Files.write(new File(docs, files[i]).toPath(), files[i + 1].getBytes());
        doc = new File(docs, name);
        start();
        open("My Documents");
        open(name);
    }

    private View view(String id)
    {
        return explorer.findViewById(Res.getIntid(id));
    }

    private boolean shows(String id)
    {
        return view(id).getVisibility() == View.VISIBLE;
    }

    // v's child at each position in turn
    private static View child(View v, int... at)
    {
        // Each index goes one level down, so child(pager, 0, 0, 2) is the third child of the
        // pager's first grandchild; every level but the last must be a ViewGroup or the cast
        // throws.
        for (int i : at)
            v = ((ViewGroup) v).getChildAt(i);
        return v;
    }

    private static String text(View v)
    {
        return ((TextView) v).getText().toString();
    }

    private static Bitmap shown(View v)
    {
        // Throws ClassCastException unless the drawable is a BitmapDrawable, and
        // NullPointerException when there is no drawable; a BitmapDrawable without a bitmap gives
        // null.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
    }

    private void tap(String id)
    {
        view(id).performClick();
        idle();
    }

    private Intent started(Class<?> activity)
    {
        // getNextStartedActivity removes the intent it returns, so each start is checked once;
        // with none started it gives null and the next line throws.
        Intent i = shadowOf(explorer).getNextStartedActivity();
        assertEquals(activity.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void pagesAndCounterFollowTheScroll() throws Exception
    {
        preview("deck.pptx");
        View pager = view("preview_pager");
        assertEquals(3, ((ViewGroup) child(pager, 0, 0)).getChildCount());
        assertEquals("Page 1 of 3", text(view("preview_page_counter")));
        // The third page has no bitmap before it scrolls into view; once the row is scrolled to
        // its left edge, it has one and the counter reads Page 3 of 3.
        assertNull(shown(child(pager, 0, 0, 2)));
        child(pager, 0).scrollTo(child(pager, 0, 0, 2).getLeft(), 0);
        idle();
        assertEquals("Page 3 of 3", text(view("preview_page_counter")));
        assertTrue(shown(child(pager, 0, 0, 2)) != null);
    }

    @Test
    public void emptyDocumentFailsToLoadAndGoesBack() throws Exception
    {
        preview("empty.docx");
        // empty.docx has zero bytes, so loading fails with this message.
        assertEquals("The document is empty.", text(dialog().findViewById(android.R.id.message)));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows("storage_panel"));
    }

    @Test
    public void detailsAndButtonsByType() throws Exception
    {
        preview("deck.pptx");
        assertEquals("deck.pptx", text(view("preview_short_name")));
        assertEquals("My Documents/deck.pptx", text(view("preview_long_name")));
        // The 1500 bytes written by preview show as 1.5 KB.
        assertEquals("1.5 KB", text(view("preview_file_size_string")));
        assertEquals(R.drawable.sodk_editor_icon_ppt, shadowOf(((ImageView) view("preview_icon")).getDrawable()).getCreatedFromResId());
        assertTrue(shows("preview_present_button"));
        assertTrue(shows("preview_print_button"));

        ConfigOptions off = new ConfigOptions();
        ReflectionHelpers.setField(off, "printingEnabled", false);
        // The options are swapped on the explorer by reflection before memo.docx is opened, so its
        // preview is laid out with printing turned off.
        ReflectionHelpers.setField(explorer, "configOptions", off);
        explorer.onClickPreviewGoBack(null);
        open("memo.docx");
        assertFalse(shows("preview_present_button"));
        assertFalse(shows("preview_print_button"));
    }

    @Test
    public void tappedPageOpensTheDocumentScreen() throws Exception
    {
        preview("deck.pptx");
        child(view("preview_pager"), 0, 0, 1).performClick();
        Intent i = started(AppNUIActivity.class);
        // The second page, index 1, was tapped, so START_PAGE counts from one.
        assertEquals(2, i.getIntExtra("START_PAGE", 0));
        assertEquals(doc.getPath(), AppFile.fromForeignData(i.getStringExtra("FOREIGN_DATA")).getPath());

        // takes the SESSION, shows START_PAGE
        Activity screen = Robolectric.buildActivity(AppNUIActivity.class, i).setup().get();
        idle();
        assertEquals("Page 2 of 3", text(child(screen.findViewById(android.R.id.content), 0, 0)));
        // Opening records a state under the file's path, with the same foreign data and a
        // thumbnail file that has content.
        SOFileState s = SOFileDatabase.getDatabase().getValue(doc.getPath());
        assertEquals(i.getStringExtra("FOREIGN_DATA"), s.getForeignData());
        assertTrue(new File(s.getThumbnail()).length() > 0);
    }

    /**
     * Native graphics are used so the slide bitmaps hold drawn pixels for sameAs to compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void slideshowMovesOnATapAndEndsAfterTheLast() throws Exception
    {
        preview("deck.pptx");
        tap("preview_present_button");
        Activity show = Robolectric.buildActivity(SlideShowActivity.class, started(SlideShowActivity.class)).setup().get();
        View v = child(show.findViewById(android.R.id.content), 0);
        Bitmap first = shown(v);
        v.performClick();
        assertFalse(first.sameAs(shown(v)));
        // deck.pptx has three slides: the second tap reaches the last one and the activity keeps
        // running; the third tap goes past it and finishes.
        v.performClick();
        assertFalse(show.isFinishing());
        v.performClick();
        assertTrue(show.isFinishing());
    }

    @Test
    @Config(shadows = PrintSpy.class)
    public void printHandsTheDocumentToAndroid() throws Exception
    {
        preview("deck.pptx");
        // never opened: no state (SOFileState.toString(null))
        tap("preview_print_button");
        // A one-element array, because the anonymous callback can only capture an effectively
        // final local; the assertion below needs onLayoutFinished to run before onLayout returns.
        final int[] pages = {0};
        PrintSpy.adapter.onLayout(null, new PrintAttributes.Builder().build(), null,
                new PrintDocumentAdapter.LayoutResultCallback()
                {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed)
                    {
                        pages[0] = info.getPageCount();
                    }
                }, null);
        assertEquals(3, pages[0]);
    }

    @Test
    public void shareOffersTheProviderUri() throws Exception
    {
        preview("deck.pptx");
        tap("preview_share_button");
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent send = shadowOf(explorer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The Uri has the form the stub FileProvider builds, the authority then root and the
        // absolute path, so the pattern fixes only the authority and the file name.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().matches("content://com\\.artifex\\.sonui\\.provider/.*/deck\\.pptx"));
        assertEquals("application/vnd.openxmlformats-officedocument.presentationml.presentation", send.getType());
    }

    @Test
    public void deleteAsksThenDeletesAndShowsTheList() throws Exception
    {
        preview("deck.pptx");
        tap("preview_delete_button");
        assertTrue(doc.exists());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(doc.exists());
        assertTrue(shows("storage_panel"));
        assertFalse(names().contains("deck.pptx"));
    }

    @Test
    public void renameKeepsTheExtensionAndCopyChoosesAPath() throws Exception
    {
        preview("deck.pptx");
        // The dialog's view is the text field; the name is typed without an extension and the file
        // becomes slides.pptx.
        tap("preview_rename_button");
        ((TextView) shadowOf(dialog()).getView()).setText("slides");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(doc.getParent(), "slides.pptx").exists());
        assertEquals("slides.pptx", text(view("preview_short_name")));

        tap("preview_copy_button");
        started(ChoosePathActivity.class);
    }
}
