/*
 * Drawable that wraps an icon and can add a red notification dot at its bottom-right corner. With
 * the dot on, draw renders the icon into an offscreen bitmap. It then clears a transparent ring at
 * the dot position, paints the dot inside it, and copies the bitmap onto the target canvas. With
 * the dot off, the icon is drawn directly. Bounds, alpha and intrinsic size follow the wrapped
 * icon.
 */
package com.mibetro.ui.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.mibetro.common.Tools;

public class FilterIconDrawable extends Drawable
{
    private static final float DOT_STROKE_WIDTH_DP = 2;
    private static final float DOT_RADIUS_DP = 4;

    private final float _dotRadius;
    /**
     * Radius of the cleared ring, the dot radius plus the stroke width: 4 + 2 = 6 dp, which leaves
     * a 2 dp transparent gap around the 4 dp dot.
     */
    private final float _dotBgRadius;
    private final boolean _showDot;
    private final Drawable _iconDrawable;
    private final Paint _dotPaint;
    private final Paint _dotBgPaint;
    private final RectF _roundRect;

    public FilterIconDrawable(Context context, @DrawableRes int resId, boolean showDot)
    {
        _showDot = showDot;
        _iconDrawable = ContextCompat.getDrawable(context, resId);

        _dotRadius = Tools.dp2px(context, DOT_RADIUS_DP);
        _dotBgRadius = Tools.dp2px(context, DOT_RADIUS_DP + DOT_STROKE_WIDTH_DP);

        _dotPaint = new Paint();
        _dotPaint.setAntiAlias(true);
        _dotPaint.setColor(Color.RED);

        _dotBgPaint = new Paint();
        _dotBgPaint.setAntiAlias(true);
        // CLEAR erases pixels already drawn. The dot is composed on a separate bitmap so that only
        // the icon's pixels are erased, not whatever lies beneath it on the target canvas.
        _dotBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        _roundRect = new RectF();
    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        Rect bounds = getBounds();
        _roundRect.set(bounds);

        float cx = _roundRect.centerX();
        float cy = _roundRect.centerY();
        // r is half the shorter side, so on non-square bounds the dot sits at the corner of the
        // centered square.
        float r = Math.min(_roundRect.width() / 2.0f, _roundRect.height() / 2.0f);

        //center dot in the bottom-right corner of icon
        float dx = cx + r - _dotRadius;
        // For 48x48 bounds at the origin, cx = cy = r = 24, so the dot's center lies at 48 -
        // dotRadius on each axis and its edge touches the right and bottom sides.
        float dy = cy + r - _dotRadius;

        if (_showDot)
        {
            Bitmap tmpBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas(tmpBitmap);
            // The translation maps the icon's bounds, set in onBoundsChange, onto the bitmap's
            // origin, so the icon lands inside the bitmap.
            tmpCanvas.translate(-bounds.left, -bounds.top);

            _iconDrawable.draw(tmpCanvas);

            tmpCanvas.drawCircle(dx, dy, _dotBgRadius, _dotBgPaint);
            tmpCanvas.drawCircle(dx, dy, _dotRadius, _dotPaint);

            canvas.drawBitmap(tmpBitmap, bounds.left, bounds.top, new Paint());
        }
        else
            _iconDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha)
    {
        _dotBgPaint.setAlpha(alpha);
        _dotPaint.setAlpha(alpha);
        _iconDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter cf)
    {
        _iconDrawable.setColorFilter(cf);
        _dotPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return _iconDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight()
    {
        return _iconDrawable.getIntrinsicHeight();
    }

    @Override
    public void onBoundsChange(@NonNull Rect bounds)
    {
        super.onBoundsChange(bounds);
        _iconDrawable.setBounds(bounds);
    }
}
