/*
 * Captures a freehand signature by drawing touch strokes into an off-screen bitmap. Each gesture
 * builds a path of quadratic curves. When the finger lifts, the path is painted into the bitmap
 * and reset, and onDraw shows the bitmap with the unfinished stroke on top. onSizeChanged must run
 * before any touch or draw, because it creates the bitmap and, through clearArea, the path.
 * clearArea fills the buffer with white and draws a dashed guide line. hasSignature reports
 * whether any stroke has been committed since then.
 */
package com.mibetro.common.ui.activities.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {
    /**
     * Becomes false only in touchUp, when a stroke that moved is committed; clearArea sets it back
     * to true.
     */
    private boolean _isEmpty = true;
    /**
     * A pointer move counts only if it goes at least this many pixels along x or y; smaller
     * jitters add nothing to the path.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private final Paint _sigPaint = new Paint();
    private final Paint _bitmapPaint;

    private Bitmap _bufferBitmap;
    private Canvas _bufferCanvas;
    private Path _currentLinePath;

    private float _lastX;
    private float _lastY;
    /**
     * Stays true after moveTo until touchMove adds a curve, so a tap with no movement commits
     * nothing.
     */
    private boolean _isCurrentPathEmpty;

    public SignatureView(Context c) {
        super(c);
        _sigPaint.setAntiAlias(true);
        _sigPaint.setDither(true);
        _sigPaint.setColor(Color.BLACK);
        _sigPaint.setStyle(Paint.Style.STROKE);
        _sigPaint.setStrokeJoin(Paint.Join.ROUND);
        _sigPaint.setStrokeCap(Paint.Cap.ROUND);
        _sigPaint.setStrokeWidth(2);
        _bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Returns the live buffer, guide line included, so later strokes or clearArea change the same
     * bitmap; it is null before the first size change.
     */
    public Bitmap getBitmap() {
        return _bufferBitmap;
    }

    public boolean hasSignature() {
        return !_isEmpty;
    }

    /**
     * onSizeChanged passes false here, while the public clearArea passes true to request a redraw.
     */
    private void clearArea(boolean needInvalidate) {
        _bufferCanvas.drawColor(Color.WHITE);
        drawDashedLine(_bufferCanvas);
        _currentLinePath = new Path();
        _isCurrentPathEmpty = true;
        _isEmpty = true;
        if (needInvalidate) {
            invalidate();
        }
    }

    private static void drawDashedLine(Canvas c) {
        //  draw dashed line
        int areaW = c.getWidth();
        int areaH = c.getHeight();
        // Dashes and gaps are each a twentieth of the width, so a 400 px wide view gets 20 px
        // dashes and 20 px gaps; phase 1 shifts the pattern by one pixel.
        int approxStep = areaW / 20;
        float[] dashed = {approxStep, approxStep};
        DashPathEffect pathEffect = new DashPathEffect(dashed, 1);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setPathEffect(pathEffect);
        p.setStrokeWidth(2);
        // The guide sits at two thirds of the height and covers the middle two thirds of the
        // width: for 600x300 it runs from x=100 to x=500 at y=200.
        int c_y = areaH * 2 / 3;
        int x1 = areaW / 6;
        int x2 = areaW * 5 / 6;
        c.drawLine(x1, c_y, x2, c_y, p);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The buffer holds the committed strokes, and the current path is drawn over it so the
        // stroke shows while the finger is down.
        canvas.drawBitmap(_bufferBitmap, 0, 0, _bitmapPaint);
        canvas.drawPath(_currentLinePath, _sigPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The bitmap and signature are kept when both the old and new sizes are square, even if
        // the side changes, e.g. 300x300 to 400x400 keeps the 300 px buffer; any other change
        // replaces the buffer and erases the signature.
        if (_bufferBitmap != null && w == h && oldW == oldH) {
            // ignore a change from a square size to a square size
            return;
        }

        _bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        _bufferCanvas = new Canvas(_bufferBitmap);
        clearArea(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float xx = ev.getX();
        float yy = ev.getY();

        // Other actions, such as ACTION_CANCEL, fall through; the uncommitted path then stays
        // until the next ACTION_DOWN resets it.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(xx, yy);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(xx, yy);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
        }
        // Consuming every event keeps the later MOVE and UP events of the gesture coming to this
        // view.
        return true;
    }

    public void clearArea() {
        clearArea(true);
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - _lastX);
        float dy = Math.abs(y - _lastY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point is the control point and the midpoint is the end point, giving
            // smooth joins: last (10,10) and new (20,30) give control (10,10) and end (15,20).
            _currentLinePath.quadTo(_lastX, _lastY, (x + _lastX) / 2, (y + _lastY) / 2);
            _lastX = x;
            _lastY = y;
            _isCurrentPathEmpty = false;
        }
    }

    private void touchStart(float x, float y) {
        // Drops any stroke left uncommitted, such as one from a cancelled gesture.
        _currentLinePath.reset();
        _isCurrentPathEmpty = true;
        _currentLinePath.moveTo(x, y);
        _lastX = x;
        _lastY = y;
    }

    private void touchUp() {
        // A stroke with no accepted movement leaves hasSignature unchanged.
        if (_currentLinePath.isEmpty() || _isCurrentPathEmpty)
            return;

        _isEmpty = false;

        // Each curve ends at a midpoint, so this closes the stroke up to the last accepted point.
        _currentLinePath.lineTo(_lastX, _lastY);
        // Painting into the buffer makes the stroke last past the reset that follows.
        _bufferCanvas.drawPath(_currentLinePath, _sigPaint);
        _currentLinePath.reset();
        _isCurrentPathEmpty = true;
    }
}
