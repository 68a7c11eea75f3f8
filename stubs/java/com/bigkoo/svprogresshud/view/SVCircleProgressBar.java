/*
 * Stand-in for the SVProgressHUD library's ring view, which no registry here serves: written
 * from this project's callers. Draws a ring and, over it, an arc for progress of max; setters
 * are callable from any thread.
 */
package com.bigkoo.svprogresshud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SVCircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int circleColor = 0xffcccccc;
    private int circleProgressColor = 0xff666666;
    private int max = 100;
    private int progress;

    public SVCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setCircleColor(int color) {
        circleColor = color;
        postInvalidate();
    }

    public void setCircleProgressColor(int color) {
        circleProgressColor = color;
        postInvalidate();
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 20f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(circleColor);
        canvas.drawOval(oval, paint);
        paint.setColor(circleProgressColor);
        canvas.drawArc(oval, -90, 360f * progress / Math.max(max, 1), false, paint);
    }
}
