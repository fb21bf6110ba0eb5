/*
 * Draws a gauge: a full light-grey ring, then a coloured arc that starts at the top and sweeps
 * clockwise in proportion to value / maxValue. The setters store a number and call invalidate so
 * onDraw runs again. All sizes come from the view's width and height at draw time.
 */
package com.cytedex.idonetspeed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc is value / maxValue of the circle.
 */
public class CircleProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float value;
    /**
     * Default full scale; a value equal to this draws a whole circle.
     */
    private float maxValue = 1024;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one sixteenth of the width: a 160-pixel view draws a 10-pixel ring.
        float stroke = getWidth() / 16f;
        paint.setStrokeWidth(stroke);
        // The oval is inset by one stroke width, so the stroke, which straddles the oval's edge,
        // stays inside the view.
        rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(rect, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        // -90 degrees starts at twelve o'clock; value 512 of 1024 sweeps 180 degrees.
        canvas.drawArc(rect, -90, 360 * value / maxValue, false, paint);
    }
}
