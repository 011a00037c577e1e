/*
 * Plain stand-in for the support library's LinearLayoutManager, which Maven Central does not
 * serve. It scrolls its RecyclerView stand-in to an item view and finds the first one in full view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Posted, so the scroll happens once the item views are laid out.
     */
    public void scrollToPosition(final int position) {
        final RecyclerView recycler = recyclerView;
        if (recycler != null) {
            recycler.post(new Runnable() {
                public void run() {
                    View item = recycler.getItemView(position);
                    if (item != null) {
                        recycler.scrollTo(0, item.getTop());
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView recycler = recyclerView;
        if (recycler != null && recycler.getHeight() > 0) {
            int top = recycler.getScrollY();
            int bottom = top + recycler.getHeight();
            for (int i = 0; i < recycler.getItemViewCount(); i++) {
                View item = recycler.getItemView(i);
                if (item.getTop() >= top && item.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
