// A small replacement of the support library's class, called members only.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation = VERTICAL;

    public LinearLayoutManager(Context context)
    {
        super();
    }

    public void setOrientation(int orientation)
    {
        // Accepts any value without the IllegalArgumentException the library throws, and changes
        // nothing already built, since RecyclerView here picks its scroll direction only in
        // setLayoutManager.
        this.orientation = orientation;
    }

    public int getOrientation()
    {
        return orientation;
    }

    public int findFirstVisibleItemPosition()
    {
        return findVisible(false);
    }

    public int findLastCompletelyVisibleItemPosition()
    {
        return findVisible(true);
    }

    // The first item that shows in the scrolled window, or the last one that shows whole; -1 when none.
    private int findVisible(boolean last)
    {
        boolean h = orientation == HORIZONTAL;
        int start = h ? recycler.scroller.getScrollX() : recycler.scroller.getScrollY();
        int end = start + (h ? recycler.scroller.getWidth() : recycler.scroller.getHeight());
        LinearLayout list = recycler.list;
        int found = -1;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View c = list.getChildAt(i);
            int a = h ? c.getLeft() : c.getTop();
            int b = h ? c.getRight() : c.getBottom();
            if (last ? a >= start && b <= end : b > start && a < end)
            {
                found = i;
                if (!last)
                    break;
            }
        }
        return found;
    }
}
