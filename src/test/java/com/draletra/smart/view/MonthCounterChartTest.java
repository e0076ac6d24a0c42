/*
 * Draws the month sleep chart onto a canvas that records each drawLine call instead of drawing it,
 * and checks the first two lines: the axis and the bar of one night at the maximum sleep time. A
 * second test sends a touch to a BarchartView that has been given no chart.
 */
package com.draletra.smart.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.draletra.smart.datainfo.MonthCounterSleepInfo;
import com.draletra.smart.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonthCounterChartTest {

    @Test
    public void aFullNightRisesFromTheAxisToTheTopLine() {
        MonthCounterSleepInfo night = new MonthCounterSleepInfo();
        night.setDayOfMonth(1);
        // A night of Utils.mSleepMaxTime gives a full-height bar that reaches the top line.
        night.setDaySleepTime(Utils.mSleepMaxTime);
        MonthCounterSleepBarChart chart = new MonthCounterSleepBarChart();
        chart.setSleepData(Collections.singletonList(night));
        // as MonthCounterBarchartView calls them: text 12, offset 20, bar 10, radius 5, offset2 10
        chart.initResources(12, 20, 20, 10, 4, 5, 9, 6, 10, 12, 0, 0);
        chart.init(320, 200, 30, 5, new String[] { "1", "6", "11", "16", "21", "26" });
        final List<float[]> lines = new ArrayList<float[]>();
        // Only drawLine is overridden, so other drawing still goes to the bitmap while lines are
        // captured in call order.
        chart.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[] { startX, startY, stopX, stopY });
            }
        });
        // axis at 200 - 12 - 10 = 178; the top line 12 + 10 + 2 * (10 - 5) = 32 under the top
        assertArrayEquals(new float[] { 0, 178, 320, 178 }, lines.get(0), 0.01f);
        // The bar for day 1 stands at x 20, the offset, and runs from the axis up to the top line.
        assertArrayEquals(new float[] { 20, 178, 20, 32 }, lines.get(1), 0.01f);
    }

    @Test
    public void aTouchBeforeAnyChartIsLeftAlone() {
        BarchartView view = new BarchartView(RuntimeEnvironment.getApplication());
        // An ACTION_DOWN at (5, 5) must not be consumed while no chart is set.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }
}
