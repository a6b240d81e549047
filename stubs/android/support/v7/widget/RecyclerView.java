// A small replacement of the support library's class, called members only: a plain scrolling list of all the adapter's item views.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends FrameLayout
{
    public abstract static class Adapter<VH extends ViewHolder>
    {
        RecyclerView recycler;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebuilds every item view before returning, where the library only marks the data changed
         * and rebinds at the next layout.
         */
        public final void notifyDataSetChanged()
        {
            if (recycler != null)
                recycler.fill();
        }
    }

    public abstract static class ViewHolder
    {
        public final View itemView;

        /**
         * Takes a null itemView, unlike the library, which throws IllegalArgumentException for
         * one.
         */
        public ViewHolder(View itemView)
        {
            this.itemView = itemView;
        }
    }

    public abstract static class OnScrollListener
    {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            // subclasses react to the scroll
        }
    }

    public abstract static class LayoutManager
    {
        RecyclerView recycler;
    }

    public abstract static class ItemAnimator
    {
        abstract void animateAdd(View view);
    }

    FrameLayout scroller;
    LinearLayout list;
    private LayoutManager layoutManager;
    private ItemAnimator itemAnimator;
    private Adapter adapter;
    private int pendingPosition = -1;
    private boolean filled;
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager lm)
    {
        layoutManager = lm;
        lm.recycler = this;
        // Any manager but LinearLayoutManager fails on this cast, while the library takes any
        // LayoutManager.
        boolean horizontal = ((LinearLayoutManager)lm).getOrientation() == LinearLayoutManager.HORIZONTAL;
        // the scroll views report each scroll to the listeners
        if (horizontal)
            scroller = new HorizontalScrollView(getContext())
            {
                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt)
                {
                    super.onScrollChanged(l, t, oldl, oldt);
                    dispatchScrolled(l - oldl, t - oldt);
                }
            };
        else
            scroller = new ScrollView(getContext())
            {
                @Override
                protected void onScrollChanged(int l, int t, int oldl, int oldt)
                {
                    super.onScrollChanged(l, t, oldl, oldt);
                    dispatchScrolled(l - oldl, t - oldt);
                }
            };
        list = new LinearLayout(getContext());
        list.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        scroller.addView(list);
        removeAllViews();
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fill();
    }

    public LayoutManager getLayoutManager()
    {
        return layoutManager;
    }

    public void setItemAnimator(ItemAnimator animator)
    {
        itemAnimator = animator;
    }

    public void setAdapter(Adapter adapter)
    {
        this.adapter = adapter;
        adapter.recycler = this;
        fill();
    }

    public Adapter getAdapter()
    {
        return adapter;
    }

    public void addOnScrollListener(OnScrollListener listener)
    {
        scrollListeners.add(listener);
    }

    // Scrolls the item to the start at the next layout, when the items have their places.
    public void scrollToPosition(int position)
    {
        pendingPosition = position;
        requestLayout();
    }

    // Makes one view for each of the adapter's items.
    void fill()
    {
        if (list == null || adapter == null)
            return;
        list.removeAllViews();
        filled = true;
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            // The view type is always 0 and a new holder is made for each item, where the library
            // asks getItemViewType and recycles holders.
            ViewHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            list.addView(holder.itemView);
            if (itemAnimator != null)
                itemAnimator.animateAdd(holder.itemView);
        }
    }

    private void dispatchScrolled(int dx, int dy)
    {
        for (OnScrollListener l : scrollListeners)
            l.onScrolled(this, dx, dy);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // a scroll below may fill the list anew and ask for another position
        boolean report = changed || filled;
        int position = pendingPosition;
        filled = false;
        pendingPosition = -1;
        if (list != null && position >= 0 && position < list.getChildCount())
        {
            View child = list.getChildAt(position);
            scroller.scrollTo(child.getLeft(), child.getTop());
        }
        // like the support library, report a (0, 0) scroll after a layout that placed new items
        if (report)
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    dispatchScrolled(0, 0);
                }
            });
    }
}
