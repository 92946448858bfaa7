package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Customized GridView to override the onMeasure() method so that the GridView
 * won't be squeezed when it's child views are present in ScrollView.
 */
public class NoScrollGridView extends GridView {
    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size makes the grid measure all of its rows, so inside a ScrollView
        // it never scrolls on its own. Shifting by 2 keeps the size within the spec's size bits.
        int HeightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, HeightSpec);
    }
}
