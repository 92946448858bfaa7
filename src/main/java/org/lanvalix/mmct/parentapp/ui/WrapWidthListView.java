package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose width, when not fixed by its parent, is that of its widest row. A plain ListView
 * measures only its first row, so a wrap-content list in a PopupWindow would cut longer rows.
 */
public class WrapWidthListView extends ListView {

    public WrapWidthListView(Context context) {
        super(context);
    }

    public WrapWidthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapWidthListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            int width = getPaddingLeft() + getPaddingRight() + measureWidestRow();
            // AT_MOST still caps the list at the space the parent offers.
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int measureWidestRow() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        int widest = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // One row view per view type is reused, as the list itself would.
        View[] rowsByType = new View[Math.max(1, adapter.getViewTypeCount())];
        for (int i = 0; i < adapter.getCount(); i++) {
            int type = adapter.getItemViewType(i);
            boolean reusable = type >= 0 && type < rowsByType.length;
            View row = adapter.getView(i, reusable ? rowsByType[type] : null, this);
            if (reusable) {
                rowsByType[type] = row;
            }
            if (row.getLayoutParams() == null) {
                row.setLayoutParams(generateDefaultLayoutParams());
            }
            row.measure(unspecified, unspecified);
            widest = Math.max(widest, row.getMeasuredWidth());
        }
        return widest;
    }
}
