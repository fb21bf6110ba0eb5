/*
 * Checks the sweep angles onDraw passes to drawArc, capturing them with a Canvas subclass instead
 * of rendering.
 */
package com.cytedex.idonetspeed.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CircleProgressTest {

    @Test
    public void arcIsValueOverMaxOfTheCircle() {
        CircleProgress gauge = new CircleProgress(RuntimeEnvironment.getApplication(), null);
        // Layout gives the view a 160-pixel width for the stroke arithmetic in onDraw.
        gauge.layout(0, 0, 160, 160);
        gauge.setMaxValue(30);
        gauge.setValue(7.5f);
        final List<Float> sweeps = new ArrayList<>();
        gauge.onDraw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                sweeps.add(sweepAngle);
            }
        });
        // The background ring sweeps 360 degrees, then 360 × 7.5 / 30 = 90 for the value arc.
        assertEquals(Arrays.asList(360f, 90f), sweeps);
    }
}
