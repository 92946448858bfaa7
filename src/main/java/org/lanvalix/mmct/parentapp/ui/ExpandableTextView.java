package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pccw.hktedu.parentapp.R;

/**
 * Message body for list rows: the text, cut to a few lines while collapsed, then an optional
 * linked item name and a "view all" link. Tapping a body that does not fit in the collapsed lines
 * expands it, and tapping again collapses it. A list keeps the state of each row in the arrays
 * given to setText, so a row shows the same state when it is bound again.
 */
public class ExpandableTextView extends LinearLayout {
    private static final int COLLAPSED_LINES = 3;

    private final TextView contentTextView;
    private final TextView linkedTextView;
    private final TextView viewAllTextView;

    /**
     * Collapsed state by list position (true = collapsed); null when the text was set without a
     * position.
     */
    private SparseBooleanArray collapsedStatus;
    /**
     * Line count of the full text by list position, 0 while not yet laid out.
     */
    private SparseIntArray lineCounts;
    private int position;
    private boolean collapsed = true;
    /**
     * Line count of the full text shown now, 0 while not yet measured.
     */
    private int fullLineCount;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        contentTextView = new TextView(context);
        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentTextView.setTextColor(Color.rgb(68, 68, 68));
        contentTextView.setEllipsize(TextUtils.TruncateAt.END);
        contentTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(contentTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        linkedTextView = createLinkTextView(context);
        linkedTextView.setVisibility(GONE);
        addView(linkedTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        viewAllTextView = createLinkTextView(context);
        viewAllTextView.setText(R.string.label_message_view_all);
        addView(viewAllTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView createLinkTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.rgb(0, 148, 210));
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        textView.setPadding(0, padding, 0, padding);
        return textView;
    }

    /**
     * Sets a text that has no per-position state; it starts collapsed. The linked name is cleared.
     */
    public void setText(String text) {
        collapsedStatus = null;
        lineCounts = null;
        collapsed = true;
        bind(text);
    }

    /**
     * Sets the text of the row at position, restoring its collapsed state from collapsedStatus
     * (collapsed when unknown). The linked name is cleared; setLinkedText sets it again.
     */
    public void setText(String text, SparseBooleanArray collapsedStatus, SparseIntArray lineCounts, int position) {
        this.collapsedStatus = collapsedStatus;
        this.lineCounts = lineCounts;
        this.position = position;
        collapsed = collapsedStatus.get(position, true);
        bind(text);
        fullLineCount = lineCounts.get(position);
    }

    private void bind(String text) {
        fullLineCount = 0;
        contentTextView.setText(text);
        contentTextView.setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
        linkedTextView.setText("");
        linkedTextView.setVisibility(GONE);
    }

    /**
     * Shows name under the text as the link to the message's linked item.
     */
    public void setLinkedText(String name) {
        linkedTextView.setText(name);
        linkedTextView.setVisibility(TextUtils.isEmpty(name) ? GONE : VISIBLE);
    }

    public TextView getLinkedTextView() {
        return linkedTextView;
    }

    public TextView getViewAllTextView() {
        return viewAllTextView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The full line count is known only once the text has been measured without the limit,
        // so while collapsed it is measured once more without it.
        if (fullLineCount == 0 && contentTextView.getText().length() > 0) {
            if (collapsed) {
                contentTextView.setMaxLines(Integer.MAX_VALUE);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                fullLineCount = contentTextView.getLineCount();
                contentTextView.setMaxLines(COLLAPSED_LINES);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                fullLineCount = contentTextView.getLineCount();
            }
            if (lineCounts != null) {
                lineCounts.put(position, fullLineCount);
            }
        }
    }

    private void toggle() {
        // A collapsed text that already fits has nothing more to show.
        if (collapsed && fullLineCount <= COLLAPSED_LINES) {
            return;
        }
        collapsed = !collapsed;
        if (collapsedStatus != null) {
            collapsedStatus.put(position, collapsed);
        }
        contentTextView.setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
    }
}
