/*
 * Triggers paging as the list scrolls. loading stays true from a request until the item count
 * rises above previousTotal, so no second request is made while a page is still on its way.
 */
package app.feeditem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Calls onLoadMore once the last rows come into view, then waits until the list has grown. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * With 40 items, a last visible position of 35 or more (35 + 5 >= 40) asks for more.
     */
    private static final int VISIBLE_THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int previousTotal;
    /**
     * Starts true so the first count seen, for example the first page, is recorded before any
     * request.
     */
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int total);

    public void resetState() {
        // Call this after replacing the list's contents, so a shorter list is counted afresh.
        previousTotal = 0;
        loading = true;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // Any growth counts as the page having arrived: with previousTotal 20 and total 40,
        // loading clears and 40 is remembered.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            loading = true;
            onLoadMore(total);
        }
    }
}
