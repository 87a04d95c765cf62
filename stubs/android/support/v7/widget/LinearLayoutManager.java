/* Stand-in for the support library's LinearLayoutManager, working on the list view stand-in. */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The adapter position of the first row shown whole, or -1 when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) return -1;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}
