/*
 * Builds the document screen in code: a page counter above a vertical list of pages filled by a
 * PreviewAdapter. The adapter either shows a session handed over earlier through setSession() or
 * opens a document by path. Once it is ready, the screen scrolls to the requested page and stores
 * the document, its foreign data and a first-page thumbnail in the file database. The session is
 * aborted only when the screen is really finishing.
 */
package com.artifex.sonui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.resource.Res;
import com.artifex.solib.FileUtils;
import com.artifex.sonui.editor.BaseActivity;
import com.artifex.sonui.editor.SODocSession;
import com.artifex.sonui.editor.SOFileDatabase;
import com.artifex.sonui.editor.SOFileState;
import com.artifex.sonui.editor.Utilities;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The document screen. The full editor belongs to the native engine; this shows the document's
 * pages through the engine stand-in, from START_PAGE (1-based), and records the document as opened.
 */
public class AppNUIActivity extends BaseActivity
{
    /**
     * Set by setSession() before the screen starts and read in onCreate when the intent carries
     * SESSION=true.
     */
    private static SODocSession nextSession;
    /**
     * Stays null if the document never becomes ready, which also keeps onDestroy from aborting
     * anything.
     */
    private SODocSession session;

    public static void prepare()
    {
        Utilities.setDataLeakHandlers(new DataLeakHandlers());
    }

    public static void setSession(SODocSession session)
    {
        nextSession = session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView counter = new TextView(this);
        layout.addView(counter);
        RecyclerView pages = new RecyclerView(this, null);
        pages.setBackgroundColor(Color.LTGRAY);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        pages.setLayoutManager(lm);
        // A height of 0 with weight 1 makes the page list take all the height the counter leaves.
        layout.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        final PreviewAdapter adapter = new PreviewAdapter(pages, null, new PreviewAdapter.PageListener()
        {
            @Override
            public void onPageChanged(int thisPage, int renderPage, int pageCount)
            {
                counter.setText(String.format(getString(Res.getIntstring("sodk_editor_page_d_of_d")), thisPage, pageCount));
            }
        }, new PreviewAdapter.ErrorListener()
        {
            @Override
            public void onBackRequested()
            {
                finish();
            }

            @Override
            public void onLoadError(int error, int position)
            {
                // On a load error, the message waits for the user before the screen closes.
                Utilities.showMessageAndWait(AppNUIActivity.this, getString(Res.getIntstring("sodk_editor_unable_to_load_document_title")),
                        Utilities.getOpenErrorDescription(AppNUIActivity.this, error), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                finish();
                            }
                        });
            }
        });
        pages.setAdapter(adapter);
        pages.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Every scroll step asks the adapter to fetch pages ahead of the visible ones.
                adapter.prefetchPages();
            }
        });

        Intent intent = getIntent();
        String state = intent.getStringExtra("STATE");
        // the static session is kept for a screen made anew (as on rotation)
        if (intent.getBooleanExtra("SESSION", false))
            adapter.show(nextSession);
        else
            adapter.open(this, state != null ? SOFileState.fromString(state).getUserPath() : intent.getData().getPath());
        // Without a ready adapter, the method stops before the session, scrolling and database are
        // touched.
        if (!adapter.isReady())
            return;
        session = adapter.getSession();
        // START_PAGE is 1-based and list positions are 0-based, so the default 1 gives position 0
        // and START_PAGE 5 gives position 4.
        pages.scrollToPosition(intent.getIntExtra("START_PAGE", 1) - 1);
        record(session.getPath(), intent.getStringExtra("FOREIGN_DATA"));
    }

    // Records the document in the file database, with a thumbnail of its first page.
    private void record(String path, String foreignData)
    {
        SOFileDatabase db = SOFileDatabase.getDatabase();
        SOFileState old = db.getValue(path);
        if (old != null)
            old.deleteThumbnailFile();
        // The flag is true when the document lies under the app's temp folder.
        SOFileState state = new SOFileState(path, path.startsWith(FileUtils.getTempPath(this)));
        // the foreign data is kept when this opening gives none
        state.setForeignData(foreignData != null || old == null ? foreignData : old.getForeignData());
        String thumb = SOFileDatabase.uniqueThumbFilePath();
        try
        {
            FileOutputStream out = new FileOutputStream(thumb);
            // The page is drawn at 120 dp converted to pixels; PNG is lossless, so the quality of
            // 100 has no effect.
            session.getDoc().renderPage(0, Utilities.convertDpToPixel(120)).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            state.setThumbnail(thumb);
            // The database is only written once the thumbnail file is complete; an IOException
            // shows the error text instead.
            db.setValue(path, state);
        }
        catch (IOException e)
        {
            Utilities.showMessage(this, "", e.toString());
        }
    }

    @Override
    protected void onDestroy()
    {
        // A screen rebuilt after a configuration change is not finishing, so its session is kept.
        if (session != null && isFinishing())
            session.abort();
        super.onDestroy();
    }
}
