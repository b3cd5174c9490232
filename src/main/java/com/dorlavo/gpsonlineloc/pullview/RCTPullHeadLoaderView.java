/*
 * Draws a pull-to-refresh indicator centred in its bounds. While idle it shows a downward arrow
 * and an arc whose sweep follows mAngle. While refreshing it shows a fixed 330-degree arc without
 * the arrow. Each setter stores its value and invalidates only when the value changes. All shapes
 * are laid out on a 24-unit grid that is scaled to the view's smaller side.
 */
package com.dorlavo.gpsonlineloc.pullview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.facebook.react.uimanager.PixelUtil;

public class RCTPullHeadLoaderView extends View {

    /**
     * Reference size of the drawing grid, and the start and end of the full arc in degrees; the
     * grid coordinates below are multiplied by the smaller side divided by DefaultSize.
     */
    private static float DefaultSize = 24.f;
    private static float StartAngle = -75.f;
    private static float EndAngle = 255.f;

    private float mAngle = 0.f;
    private boolean mRefreshing = false;
    private int mColor = Color.rgb(0x66, 0x66, 0x66);
    private Paint mPaint = new Paint();

    public RCTPullHeadLoaderView(Context context) {
        super(context);
    }

    public void setAngle(float value) {
        if (mAngle != value) {
            mAngle = value;
            // While refreshing, onDraw ignores mAngle, so an angle change needs no redraw.
            if (!mRefreshing) {
                invalidate();
            }
        }
    }

    public void setRefreshing(boolean value) {
        if (mRefreshing != value) {
            mRefreshing = value;
            invalidate();
        }
    }

    public void setColor(int color) {
        if (mColor != color) {
            mColor = color;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Example: a 48 by 60 view gives a ratio of 48 / 24 = 2, so the arc radius of 10 grid
        // units becomes 20 pixels.
        float ratio = (width < height ? width : height) / DefaultSize;

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mPaint.setColor(Color.TRANSPARENT);
        canvas.drawRect(0, 0, width, height, mPaint);

        float cx = width / 2.f;
        float cy = height / 2.f;
        // Moves the origin to the centre, so the shape coordinates below are relative to the
        // middle of the view.
        canvas.translate(cx, cy);

        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke width stays 1 dp whatever the ratio, so only the shape scales and the line
        // thickness does not.
        mPaint.setStrokeWidth(PixelUtil.toPixelFromDIP(1.f));
        mPaint.setColor(mColor);

        float angle = mAngle;
        if (!mRefreshing) {
            // The arrow is a vertical shaft from -5 to 5 grid units, with two heads meeting at its
            // lower end, since y grows downward on the canvas.
            canvas.drawLine(0, -5 * ratio, 0, 5 * ratio, mPaint);
            canvas.drawLine(0, 5 * ratio, -4 * ratio, 1 * ratio, mPaint);
            canvas.drawLine(0, 5 * ratio, 4 * ratio, 1 * ratio, mPaint);
        } else {
            // The sweep is 255 - (-75) = 330 degrees, leaving a 30-degree gap.
            angle = EndAngle - StartAngle;
        }

        RectF rect = new RectF(-10 * ratio, -10 * ratio, 10 * ratio, 10 * ratio);
        // Angles run clockwise from the positive x axis, so a start of -75 and an end of 255
        // centre the gap on the top of the circle; with useCenter false only the outline is drawn.
        canvas.drawArc(rect, StartAngle, angle, false, mPaint);

        super.onDraw(canvas);
    }
}
