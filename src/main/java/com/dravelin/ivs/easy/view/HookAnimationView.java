/*
 * Draws a green check mark as a two-segment path scaled to the view, and animates it by drawing a
 * growing share of the path's length. drawnShare starts at 1, so the complete tick shows before
 * startTickAnim. The animation then sweeps the share from 0 to 1 over 500 ms, redrawing on each
 * update.
 */
package com.dravelin.ivs.easy.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tick that draws itself stroke by stroke on startTickAnim.
 */
public class HookAnimationView extends View {

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();
    private final Path drawnPath = new Path();
    private float drawnShare = 1;

    public HookAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(12);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(0xFF43A047);
    }

    /**
     * Each call creates its own animator; calling again while one is running leaves both writing
     * drawnShare.
     */
    public void startTickAnim() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawnShare = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        tickPath.reset();
        // The points are fractions of the view: from (0.3w, 0.5h) down to the corner at (0.45w,
        // 0.65h), then up to (0.72w, 0.36h). In a 100x100 view the corner is at (45, 65).
        tickPath.moveTo(w * 0.3f, h * 0.5f);
        tickPath.lineTo(w * 0.45f, h * 0.65f);
        tickPath.lineTo(w * 0.72f, h * 0.36f);
        // The measure is rebuilt on every draw because the path follows the current view size.
        PathMeasure measure = new PathMeasure(tickPath, false);
        drawnPath.reset();
        // Copies the first share of the length into drawnPath, starting with a moveTo. In a
        // 100x100 view the legs are about 21 and 40 long, so a share of 0.5 (about 30) draws the
        // short leg and about 9 units of the long one.
        measure.getSegment(0, measure.getLength() * drawnShare, drawnPath, true);
        canvas.drawPath(drawnPath, tickPaint);
    }
}
