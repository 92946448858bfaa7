/*
 * An expandable list that cannot be expanded or collapsed by tapping a group and that has a footer
 * text line. Scroll events are passed to one OnOverScrollListener: whether the list is at its top,
 * each scroll state change, and a signal when the user drags past the bottom.
 * changeFooterTextViewStatus lets the host update the footer, for example around loading more
 * items.
 */
package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

/**
 * ExpandableListView which provides callback when list view is overscrolled
 */
public class OverScrollExpandableListView extends ExpandableListView {

    /**
     * 顶部最多滑动的距离;
     */
    private static final int MAX_OVER_SCROLL_Y = 200;
    private static final int LOAD_MORE_OVER_SCROLL_THRESHOLD = 0;
    /**
     * Text view inside the footer added in the constructor; changeFooterTextViewStatus writes to
     * it.
     */
    private TextView footerTextView;
    private OnOverScrollListener listener;

    public OverScrollExpandableListView(Context context) {
        this(context, null);
    }

    public OverScrollExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public OverScrollExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.layout_notice_footer, null);
        footerTextView = (TextView) footer.findViewById(R.id.textView_notice_footer);

        // consume group clicks so groups are not collapsed or expanded by tapping
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning true marks the click as handled, so the list does not toggle the
                // group.
                return true;
            }
        });


        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (listener != null)
                    listener.onScrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listener != null) {
                    // The list is at its top only when the first item is visible and its view
                    // starts at y = 0. A missing child is also treated as top.
                    View v = view.getChildAt(firstVisibleItem);
                    if (firstVisibleItem == 0 && (v == null || v.getTop() == 0))
                        listener.onScroll(true);//滚动到顶
                    else
                        listener.onScroll(false);
                }
            }
        });

        addFooterView(footer);
        setFooterDividersEnabled(false);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Fires when the new position would pass the end of the range plus the allowed overscroll
        // while scrolling further down. For example, with scrollRangeY 0, maxOverScrollY 0,
        // scrollY 0 and deltaY 5, 5 > 0 triggers it. It fires again on each such call.
        if ((scrollY + deltaY) > (maxOverScrollY + scrollRangeY) && deltaY > 0 && scrollY >= 0) {//如果继续向下滚动，则触发监听接口
            if (listener != null) listener.onOverScroll();
        }
        // The incoming maxOverScrollY is used only in the test above; the super call always allows
        // MAX_OVER_SCROLL_Y pixels.
        return super.overScrollBy(deltaX, deltaY, scrollX,
                scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, MAX_OVER_SCROLL_Y, isTouchEvent);

    }

    public void setOnOverScrollListener(OnOverScrollListener listener) {
        this.listener = listener;
    }

    /**
     * stringRes must be a string resource id, because setText(int) looks it up.
     */
    public void changeFooterTextViewStatus(int visibility, int stringRes) {
        if (footerTextView != null) {
            footerTextView.setVisibility(visibility);
            footerTextView.setText(stringRes);
        }
    }

    /**
     * ListView下拉回调接口，用于设置当前ListView的状态
     */
    public interface OnOverScrollListener {
        /**
         * 是否滑动到了ListView的顶部
         */
        void onScroll(boolean isTop);

        /**
         * 滑动超出底部时回调
         */
        void onOverScroll();

        /**
         * 滚动状态改变
         */
        void onScrollStateChanged(int scrollState);
    }

}
