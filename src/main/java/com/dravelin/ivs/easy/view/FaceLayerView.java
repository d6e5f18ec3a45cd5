/*
 * Custom view that paints a coloured mask with a see-through square over the camera preview, plus
 * an optional blue guide frame. Each of the three setters only stores its value and requests a
 * redraw. onDraw rebuilds the mask path every time from the view's current size, so a resize needs
 * no extra call.
 */
package com.dravelin.ivs.easy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A full-screen mask in a background colour with a clear square hollow over the preview, and an
 * optional guide frame inside the hollow. The flash check changes the background colour.
 */
public class FaceLayerView extends View {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    /**
     * Null until drawHollowRect is called; while it is null, the mask covers the whole view.
     */
    private RectF hollowRect;
    /**
     * While this is null, no guide frame is drawn.
     */
    private RectF hintRect;
    private int bgColor = Color.WHITE;

    public FaceLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hintPaint.setStyle(Paint.Style.STROKE);
        hintPaint.setStrokeWidth(4);
        hintPaint.setColor(0xFF1E88E5);
    }

    public void drawHollowRect(RectF rect) {
        hollowRect = rect;
        invalidate();
    }

    public void drawHintRect(RectF rect) {
        hintRect = rect;
        invalidate();
    }

    public void updateBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        maskPath.reset();
        // With EVEN_ODD, the area inside both rectangles counts as outside, so the hollow stays
        // unpainted and the preview shows through.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (hollowRect != null) {
            maskPath.addRect(hollowRect, Path.Direction.CW);
        }
        // The colour is set on every draw, so updateBgColor takes effect at the next frame.
        maskPaint.setColor(bgColor);
        canvas.drawPath(maskPath, maskPaint);
        if (hintRect != null) {
            // The guide frame sits a twentieth of the hollow inside it.
            float inset = hintRect.width() / 20;
            // The inset comes from the width only and is applied to all four sides; for example, a
            // 400-wide rect is drawn 20 pixels in on each side, top and bottom included.
            canvas.drawRect(hintRect.left + inset, hintRect.top + inset,
                    hintRect.right - inset, hintRect.bottom - inset, hintPaint);
        }
    }
}
