/*
 * Scroll listener that asks a subclass to load the next page once a RecyclerView laid out by a
 * LinearLayoutManager has been scrolled to its last item.
 */
package org.lanvalix.mmct.parentapp.view;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PaginationListener extends RecyclerView.OnScrollListener {

    public static final int PAGE_START = 1;
    /**
     * Minimum item count before paging can trigger.
     */
    public static final int PAGE_SIZE = 40;

    private LinearLayoutManager layoutManager;

    public PaginationListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // load the next page once the end of a full page has been reached
        if (!isLoading() && !isLastPage() && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
            // Example: 40 items, with item 32 first and 8 visible, give 40 >= 40, so a page loads.
            // Lists under 40 items never page, and a first position of -1 (no position) is
            // skipped.
            loadMoreItems();
        }
    }

    protected abstract void loadMoreItems();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
