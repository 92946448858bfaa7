package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs, one per page of a ViewPager, titled with the adapter's page titles. Tapping a tab
 * shows its page, and a bar under the tabs follows the pager while it scrolls. The row scrolls
 * sideways when the tabs do not fit; when they do, they share the width.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabRow tabRow;
    /**
     * How far the selected tab is kept from the left edge when the row is scrolled to it, so the
     * tab before it stays partly visible.
     */
    private final int leadingOffset;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener userPageChangeListener;
    private final ViewPager.OnPageChangeListener pagerListener = new PagerListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the tab row stretch to the full width, so few tabs share it.
        setFillViewport(true);
        leadingOffset = dp(24);
        tabRow = new TabRow(context);
        addView(tabRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The colour of the bar under the selected tab; with several colours, tab i uses colour
     * i modulo their count.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabRow.setIndicatorColors(colors);
    }

    /**
     * The listener gets the pager's page events. It can be set before or after setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        userPageChangeListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's current adapter. Calling it again, for example after the
     * adapter's data changed, replaces the tabs.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        tabRow.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pagerListener);
        addTabs();
        tabRow.setSelection(pager.getCurrentItem(), 0);
    }

    private void addTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setSingleLine(true);
            tab.setPadding(dp(16), dp(12), dp(16), dp(12));
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            tabRow.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int position, int offsetPixels) {
        if (position < 0 || position >= tabRow.getChildCount()) {
            return;
        }
        int x = tabRow.getChildAt(position).getLeft() + offsetPixels;
        if (position > 0 || offsetPixels > 0) {
            x -= leadingOffset;
        }
        scrollTo(x, 0);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class PagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position >= 0 && position < tabRow.getChildCount()) {
                tabRow.setSelection(position, positionOffset);
                int tabWidth = tabRow.getChildAt(position).getWidth();
                scrollToTab(position, (int) (positionOffset * tabWidth));
            }
            if (userPageChangeListener != null) {
                userPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager scrolls, onPageScrolled already moves the bar.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabRow.setSelection(position, 0);
                scrollToTab(position, 0);
            }
            if (userPageChangeListener != null) {
                userPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (userPageChangeListener != null) {
                userPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The tabs themselves, drawing the selection bar along their bottom edge.
     */
    private class TabRow extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int[] indicatorColors = {Color.WHITE};
        private int selectedPosition;
        private float selectionOffset;

        TabRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            indicatorHeight = dp(3);
        }

        void setIndicatorColors(int[] colors) {
            if (colors != null && colors.length > 0) {
                indicatorColors = colors;
            }
            invalidate();
        }

        /**
         * The bar sits under tab position, moved towards the next tab by offset (0 to 1).
         */
        void setSelection(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = getChildCount();
            if (selectedPosition < 0 || selectedPosition >= count) {
                return;
            }
            View selected = getChildAt(selectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            if (selectionOffset > 0 && selectedPosition + 1 < count) {
                View next = getChildAt(selectedPosition + 1);
                left += (next.getLeft() - left) * selectionOffset;
                right += (next.getRight() - right) * selectionOffset;
            }
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
