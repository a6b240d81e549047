// A small replacement of the support library's class, called members only: new item views fade in.
package android.support.v7.widget;

import android.view.View;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator
{
    @Override
    void animateAdd(View view)
    {
        view.setAlpha(0f);
        view.animate().alpha(1f);
    }
}
