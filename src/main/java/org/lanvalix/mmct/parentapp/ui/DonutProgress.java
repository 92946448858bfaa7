/*
 * Draws a progress ring sized by onMeasure and painted by onDraw, which read the one progress
 * field that setProgress sets. onDraw fits the ring inside the padding, draws the grey remainder
 * and the blue finished arc, then centres the percentage text.
 */
package org.lanvalix.mmct.parentapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Progress ring with the percentage written in its centre. The progress is a percentage: 0 draws
 * an empty ring and 100 a full one. Values above 100 are shown as text but draw a full ring.
 */
public class DonutProgress extends View {
    private static final int MAX = 100;
    private static final int DEFAULT_SIZE_DP = 100;

    private int progress = 0;

    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    /**
     * Ring thickness of 8dp, used by both arc paints and taken off the diameter.
     */
    private final float strokeWidth;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(Color.rgb(221, 221, 221));

        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        finishedPaint.setColor(Color.rgb(0, 148, 210));

        textPaint.setColor(Color.rgb(0, 148, 210));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The value is stored unclamped; invalidate makes the next onDraw use it.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps this 100dp default under wrap_content, takes an exact size from the
        // parent, and under an upper limit uses the smaller of the two.
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the arc, so half a stroke sticks out on each side: 100px of
        // content with an 8px stroke gives diameter 92, and the outer edge lands at radius 50.
        float diameter = Math.min(width, height) - strokeWidth;
        if (diameter <= 0) {
            // A view no wider than the stroke draws nothing, not even the text.
            return;
        }
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        ringBounds.set(centerX - diameter / 2, centerY - diameter / 2, centerX + diameter / 2, centerY + diameter / 2);

        // Angles run clockwise from three o'clock, so -90 is the top: progress 25 gives sweep 90,
        // blue from the top to three o'clock, grey for the remaining 270.
        float sweep = 360f * Math.min(progress, MAX) / MAX;
        canvas.drawArc(ringBounds, -90 + sweep, 360 - sweep, false, unfinishedPaint);
        canvas.drawArc(ringBounds, -90, sweep, false, finishedPaint);

        // The baseline is moved down by half the text height so the text sits in the middle.
        float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2;
        // The unclamped value is shown, so 150 reads "150%".
        canvas.drawText(progress + "%", centerX, baseline, textPaint);
    }
}
