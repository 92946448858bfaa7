package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

/**
 * Search box used as the action view of the search menu item on the search result screens. It is
 * the framework SearchView, so it works both in the framework action bar and in an AppCompat
 * Toolbar; the menu item must take it as its action layout (action_search_field) and must not
 * collapse it.
 * The box opens expanded, and its close button with an empty query calls the close listener.
 */
public class CustomSearchView extends SearchView {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Iconified by default stays on, so the close button shows on an empty query; opening the
        // box here lets the user type straight away.
        setIconified(false);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        super.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }

    public void setOnCloseListener(final OnCloseListener listener) {
        super.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return listener.onClose();
            }
        });
    }
}
