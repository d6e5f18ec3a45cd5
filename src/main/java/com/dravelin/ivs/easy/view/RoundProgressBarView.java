/*
 * Ring progress view: a grey full circle as the track, with a blue arc over it sweeping
 * progress/maxProgress of 360 degrees clockwise from 12 o'clock. The setters store values as given
 * and redraw, so the sweep follows whatever ratio is set.
 */
package com.dravelin.ivs.easy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with progress out of maxProgress.
 */
public class RoundProgressBarView extends View {

    /**
     * Stroke width shared by both rings; it also sets the inset in onDraw.
     */
    private static final float STROKE = 8;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress;
    private int maxProgress = 100;

    public RoundProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(STROKE);
        trackPaint.setColor(0xFFE0E0E0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(STROKE);
        progressPaint.setColor(0xFF1E88E5);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the oval by half the stroke so the outer edge of the stroke touches the view
        // bounds instead of being clipped.
        arcRect.set(STROKE / 2, STROKE / 2, getWidth() - STROKE / 2, getHeight() - STROKE / 2);
        canvas.drawArc(arcRect, 0, 360, false, trackPaint);
        // A zero or negative maximum draws only the track.
        if (maxProgress > 0) {
            // -90 degrees is 12 o'clock. Progress 25 of 100 sweeps 90 degrees to 3 o'clock; the
            // float maths keeps fractions, so 1 of 3 sweeps 120 degrees.
            canvas.drawArc(arcRect, -90, 360f * progress / maxProgress, false, progressPaint);
        }
    }
}
