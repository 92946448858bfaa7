package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that wraps around: swiping past the last page shows the first one again, and swiping
 * back from the first shows the last. Page positions are not limited to 0..count-1: the pager
 * hands its adapter, its listener and getCurrentItem any integer, negative ones included, and the
 * adapter maps a position onto its items itself, for example with
 * (count + position % count) % count. The adapter's getCount is the real number of items. Starting
 * from position 0, about LOOP_MARGIN pages can be passed in either direction.
 */
public class LoopViewPager extends ViewPager {

    /**
     * Pages available on each side of position 0. It stays small enough that the scroll offsets of
     * the far pages keep within float precision when drawn.
     */
    private static final int LOOP_MARGIN = 4000;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private OnPageChangeListener loopPageChangeListener;
    /**
     * True while ViewPager's own code runs and may call getCurrentItem or setCurrentItem.
     */
    private boolean ownCall;

    public LoopViewPager(Context context) {
        super(context);
        init();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (loopPageChangeListener != null) {
                    loopPageChangeListener.onPageScrolled(position - LOOP_MARGIN, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (loopPageChangeListener != null) {
                    loopPageChangeListener.onPageSelected(position - LOOP_MARGIN);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (loopPageChangeListener != null) {
                    loopPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /**
     * The listener receives the loop positions, the same ones getCurrentItem returns.
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        loopPageChangeListener = listener;
    }

    /**
     * The adapter is shown starting at position 0.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        final PagerAdapter loop = adapter == null ? null : new LoopAdapter(adapter);
        super.setAdapter(loop);
        if (adapter != null) {
            super.setCurrentItem(LOOP_MARGIN, false);
            if (adapter.getCount() == 0) {
                loop.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        if (loop.getCount() > 0) {
                            loop.unregisterDataSetObserver(this);
                            if (getAdapter() == loop) {
                                LoopViewPager.super.setCurrentItem(LOOP_MARGIN, false);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getCurrentItem() {
        return ownCall ? super.getCurrentItem() : super.getCurrentItem() - LOOP_MARGIN;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(ownCall ? item : item + LOOP_MARGIN);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(ownCall ? item : item + LOOP_MARGIN, smoothScroll);
    }

    // ViewPager itself calls getCurrentItem and setCurrentItem with its own positions from the
    // methods below, so those calls pass through unshifted.

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        boolean outer = ownCall;
        ownCall = true;
        try {
            return super.executeKeyEvent(event);
        } finally {
            ownCall = outer;
        }
    }

    @Override
    public boolean arrowScroll(int direction) {
        boolean outer = ownCall;
        ownCall = true;
        try {
            return super.arrowScroll(direction);
        } finally {
            ownCall = outer;
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        boolean outer = ownCall;
        ownCall = true;
        try {
            return super.performAccessibilityAction(action, arguments);
        } finally {
            ownCall = outer;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        boolean outer = ownCall;
        ownCall = true;
        try {
            super.onSizeChanged(w, h, oldw, oldh);
        } finally {
            ownCall = outer;
        }
    }

    /**
     * Presents the wrapped adapter to the ViewPager with LOOP_MARGIN extra pages on each side and
     * passes every page position on shifted back by LOOP_MARGIN.
     */
    private static class LoopAdapter extends PagerAdapter {
        private final PagerAdapter adapter;

        LoopAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            int count = adapter.getCount();
            return count == 0 ? 0 : count + 2 * LOOP_MARGIN;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, position - LOOP_MARGIN);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, position - LOOP_MARGIN, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            adapter.setPrimaryItem(container, position - LOOP_MARGIN, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            int position = adapter.getItemPosition(object);
            return position >= 0 ? position + LOOP_MARGIN : position;
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            adapter.restoreState(state, loader);
        }
    }
}
