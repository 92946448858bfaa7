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
 * Ring split into coloured segments. Each progress value is a fraction of the whole ring (0.25 is
 * a quarter) and is drawn in the colour at the same index, one after the other clockwise from the
 * top. The part of the ring the fractions do not cover stays grey.
 */
public class CircleProgress extends View {
    private static final int DEFAULT_SIZE_DP = 120;

    private int[] colors = new int[0];
    private float[] progress = new float[0];

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private final float strokeWidth;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(Color.rgb(221, 221, 221));

        segmentPaint.setStyle(Paint.Style.STROKE);
        segmentPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Colours by segment index; a segment without a colour is not drawn.
     */
    public void setColor(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public void setProgress(float[] progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height) - strokeWidth;
        if (diameter <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        ringBounds.set(centerX - diameter / 2, centerY - diameter / 2, centerX + diameter / 2, centerY + diameter / 2);

        canvas.drawArc(ringBounds, 0, 360, false, backgroundPaint);

        float start = -90;
        float drawn = 0;
        for (int i = 0; i < progress.length && i < colors.length; i++) {
            // The segments never run past one full turn.
            float sweep = Math.min(360f * progress[i], 360f - drawn);
            if (sweep <= 0) {
                continue;
            }
            segmentPaint.setColor(colors[i]);
            canvas.drawArc(ringBounds, start, sweep, false, segmentPaint);
            start += sweep;
            drawn += sweep;
        }
    }
}
