package org.lanvalix.mmct.parentapp.view;

import android.content.Context;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.lanvalix.mmct.parentapp.model.Child;

/**
 * Each child view provides children specific content and pull-to-refresh capability.
 */
public abstract class SwipeRefreshChildView extends SwipeRefreshLayout {
    /**
     * Null when the one-argument constructor is used.
     */
    private Child child;
    private DisplayModeListener displayModeListener;
    private ChildViewListener childViewListener;

    public interface DisplayModeListener {
        /**
         * @return  view specific mode index.
         */
        int getModeIndex();
    }

    public SwipeRefreshChildView(Context context) {
        super(context);
        // Runs inside the superclass constructor, before subclass constructors and field
        // initializers. The embedded view must not rely on state they set.
        addView(onCreateEmbeddedView());
        setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark, android.R.color.holo_blue_bright);
    }

    public SwipeRefreshChildView(Context context, Child child) {
        super(context);
        // Set before onCreateEmbeddedView is called, so getChild works inside it.
        this.child = child;
        addView(onCreateEmbeddedView());
        setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark, android.R.color.holo_blue_bright);
    }

    /**
     * Create embedded view.
     * @return  The embedded view, specific to the child pager view.
     */
    protected abstract View onCreateEmbeddedView();

    /**
     * Must be implemented to refresh content.
     */
    public abstract void refresh();

    public Child getChild() {
        return child;
    }

    /**
     * Get view specific mode index.
     * @return view specific mode index, or -1 without a display mode listener.
     */
    protected int getModeIndex() {
        return displayModeListener != null ? displayModeListener.getModeIndex() : -1;
    }

    public void setDisplayModeListener(DisplayModeListener listener) {
        this.displayModeListener = listener;
    }

    protected void setChildViewListener(ChildViewListener listener) {
        this.childViewListener = listener;
    }

    protected void onLayoutRefreshed() {
        if (childViewListener != null) {
            childViewListener.onViewRefreshed();
        }
    }

    /**
     * By default a full refresh; subclasses may override this with something lighter.
     */
    public void refreshForRecentChange() {
        refresh();
    }

    @Override
    public boolean canChildScrollUp() {
        // Direction -1 checks upward scrolling. While this returns true, the pull-to-refresh
        // gesture does not start.
        return ViewCompat.canScrollVertically(getChildAt(0), -1);
    }

    public interface ChildViewListener {
        void onViewRefreshed();
    }
}
