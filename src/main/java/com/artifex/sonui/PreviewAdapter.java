/*
 * Shows a document's pages as ImageViews in a RecyclerView. open or show stores the session, sizes
 * the bitmaps and views arrays to the page count and calls prefetchPages. The only place pages are
 * rendered is prefetchPages, so it must be called again after scrolling before newly visible pages
 * get images. It renders the pages near the visible ones, drops the rest and pushes each change
 * into the ImageView last bound at that position. When the measured page width no longer matches
 * pageWidth, relayout sizes all pages again and re-renders them. The active flag gates both
 * rendering and tap reporting.
 */
package com.artifex.sonui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.sonui.editor.SODocSession;

/**
 * One item a page of a document. Pages fill the list across its scrolling direction and are
 * rendered only near the visible ones.
 */
public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PageHolder>
{
    public interface SessionOpenListener
    {
        /**
         * The page number is 1-based, as onBindViewHolder passes position + 1.
         */
        void onSessionOpened(SODocSession session, int page);
    }

    public interface PageListener
    {
        /**
         * Both page numbers are 1-based; renderPage is the last completely visible page, and never
         * less than thisPage.
         */
        void onPageChanged(int thisPage, int renderPage, int pageCount);
    }

    public interface ErrorListener
    {
        void onBackRequested();

        /**
         * open always passes 0 as the position.
         */
        void onLoadError(int error, int position);
    }

    static class PageHolder extends RecyclerView.ViewHolder
    {
        PageHolder(View v)
        {
            super(v);
        }
    }

    private final RecyclerView recycler;
    private final SessionOpenListener openListener;
    private final PageListener pageListener;
    private final ErrorListener errorListener;
    private SODocSession session;
    private boolean active;
    /**
     * Both arrays start empty, so the list shows no items before show runs.
     */
    private Bitmap[] bitmaps = new Bitmap[0];
    /**
     * Slot i holds the ImageView last bound to position i, which lets prefetchPages set a new
     * bitmap without rebinding.
     */
    private ImageView[] views = new ImageView[0];
    /**
     * This is the pixel width that pages are laid out and rendered at; prefetchPages compares it
     * with measurePage to spot a size change.
     */
    private int pageWidth;

    public PreviewAdapter(RecyclerView recycler, SessionOpenListener openListener, PageListener pageListener, ErrorListener errorListener)
    {
        this.recycler = recycler;
        this.openListener = openListener;
        this.pageListener = pageListener;
        this.errorListener = errorListener;
    }

    // Loads the document now; a load error goes to the ErrorListener.
    public void open(Activity activity, String path)
    {
        SODocSession s = new SODocSession();
        // A non-zero code means the open failed; the new session is then neither stored nor shown.
        int error = s.open(path);
        if (error != 0)
            errorListener.onLoadError(error, 0);
        else
            show(s);
    }

    // Shows the pages of a session that is already open.
    public void show(SODocSession s)
    {
        session = s;
        active = true;
        pageWidth = measurePage();
        // A document with zero pages gives empty arrays and an empty list.
        bitmaps = new Bitmap[s.getDoc().getNumPages()];
        views = new ImageView[bitmaps.length];
        notifyDataSetChanged();
        prefetchPages();
    }

    public boolean isReady()
    {
        // active is checked first because it only becomes true in show, which also sets session,
        // so session is never dereferenced while null.
        return active && session.getDoc() != null;
    }

    public SODocSession getSession()
    {
        return session;
    }

    public SODocSession getPrintable()
    {
        return session;
    }

    // Stops rendering and reporting; the session stays open for whoever takes it.
    public void closeSession()
    {
        // The session is neither closed nor released here, and show can make it active again.
        active = false;
    }

    public void resetPages()
    {
        // The session and the active flag are kept, so a later prefetchPages renders nothing and
        // reports a page count of 0.
        bitmaps = new Bitmap[0];
        views = new ImageView[0];
        notifyDataSetChanged();
    }

    public int getCurrentPosition()
    {
        // findFirstVisibleItemPosition gives -1 when no item is laid out, and that is clamped to
        // 0.
        return Math.max(0, layoutManager().findFirstVisibleItemPosition());
    }

    // Sizes the pages to the list again and renders them anew.
    public void relayout()
    {
        // The position is read before notifyDataSetChanged so the list can be scrolled back to it
        // afterwards.
        int pos = getCurrentPosition();
        pageWidth = measurePage();
        // A fresh array of the same length drops every bitmap, so prefetchPages renders all near
        // pages again at the new width.
        bitmaps = new Bitmap[bitmaps.length];
        notifyDataSetChanged();
        recycler.scrollToPosition(pos);
        prefetchPages();
    }

    // Renders the pages from the first visible one to the last whole one and one on each side,
    // drops the others, and reports the first and last pages.
    public void prefetchPages()
    {
        if (!isReady())
            return;
        // relayout resets pageWidth from measurePage and ends by calling prefetchPages, which then
        // finds the widths equal and renders.
        if (measurePage() != pageWidth)
        {
            relayout();
            return;
        }
        int first = getCurrentPosition();
        // findLastCompletelyVisibleItemPosition gives -1 when no page fits wholly, for example
        // when a page is larger than the list, so last is raised to first.
        int last = Math.max(first, layoutManager().findLastCompletelyVisibleItemPosition());
        for (int i = 0; i < bitmaps.length; i++)
        {
            // For example, with first 3 and last 5, pages 2 to 6 count as near and all others are
            // dropped.
            boolean near = i >= first - 1 && i <= last + 1;
            // The condition holds for a near page with no bitmap, which is rendered, or a far page
            // holding one, which is freed; every other page is left alone.
            if (near == (bitmaps[i] == null))
            {
                bitmaps[i] = near ? session.getDoc().renderPage(i, pageWidth) : null;
                if (views[i] != null)
                    views[i].setImageBitmap(bitmaps[i]);
            }
        }
        // The positions are reported 1-based, so first 3 and last 5 become pages 4 and 6.
        pageListener.onPageChanged(first + 1, last + 1, bitmaps.length);
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ImageView v = new ImageView(parent.getContext());
        v.setBackgroundColor(Color.WHITE);
        return new PageHolder(v);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, final int position)
    {
        ImageView v = (ImageView)holder.itemView;
        // The gap is a fortieth of the width, so a 400 px page gets 10 px on each side.
        int gap = pageWidth / 40;
        // The height is width times 1414 / 1000, so a 400 px wide page is 565 px tall.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageWidth, pageWidth * 1414 / 1000);
        // Margins go only along the scrolling direction, spacing the pages apart without widening
        // the list across it.
        if (horizontal())
            lp.setMargins(gap, 0, gap, 0);
        else
            lp.setMargins(0, gap, 0, gap);
        v.setLayoutParams(lp);
        // The bitmap is null for a page not yet rendered, which leaves the white background
        // showing.
        v.setImageBitmap(bitmaps[position]);
        views[position] = v;
        if (openListener != null)
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Taps after closeSession are ignored.
                    if (active)
                        openListener.onSessionOpened(session, position + 1);
                }
            });
    }

    @Override
    public int getItemCount()
    {
        return bitmaps.length;
    }

    private LinearLayoutManager layoutManager()
    {
        // The cast requires a LinearLayoutManager to be set on the list before any call that lays
        // out or measures.
        return (LinearLayoutManager)recycler.getLayoutManager();
    }

    private boolean horizontal()
    {
        return layoutManager().getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    // Page width: a horizontal list's height fits one page; a vertical list's width is a page.
    private int measurePage()
    {
        // An explicit layout height wins; MATCH_PARENT and WRAP_CONTENT are negative, so they fall
        // back to the measured height.
        int h = recycler.getLayoutParams().height;
        if (h <= 0)
            h = recycler.getHeight();
        // For a horizontal list the width comes from the height, so an 800 px tall list gives 800
        // * 1000 / 1414 = 565.
        int w = horizontal() ? h * 1000 / 1414 : recycler.getWidth();
        // Before layout the size is 0, so half the screen width is used instead, for example 540
        // on a 1080 px screen.
        return w > 0 ? w : recycler.getResources().getDisplayMetrics().widthPixels / 2;
    }
}
