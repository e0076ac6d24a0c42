package com.draletra.smart.view;

import android.graphics.Canvas;

import com.draletra.smart.datainfo.MonthCounterSleepInfo;
import com.draletra.smart.util.Utils;

import java.util.List;

/**
 * The month's sleep per day: one bar per night, against the sleep goal (Utils.mSleepMaxTime,
 * minutes) or the month's longest night, whichever is longer. A night has no walk, run or target
 * line.
 */
public class MonthCounterSleepBarChart extends MonthCounterChart {

    private static final String TAG = "MonthCounterSleepBarChart";
    private List<MonthCounterSleepInfo> mSleepList;

    public void setSleepData(List<MonthCounterSleepInfo> list) {
        mSleepList = list;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawBarChart(canvas);
    }

    @Override
    protected void drawBarChart(Canvas canvas) {
        if (mSleepList == null) {
            return;
        }
        int max = Utils.mSleepMaxTime;
        for (MonthCounterSleepInfo info : mSleepList) {
            max = Math.max(max, info.getDaySleepTime());
        }
        for (MonthCounterSleepInfo info : mSleepList) {
            float x = mOffsetXToScreen + (info.getDayOfMonth() - 1) * mXScaleLen;
            canvas.drawLine(x, mBaseLine, x, mBaseLine - (float) mTopLine * info.getDaySleepTime() / max,
                    mCaloriesBarChartPaint);
        }
    }

    @Override
    protected void drawWalkBarChart(Canvas canvas) {
    }

    @Override
    protected void drawRunChart(Canvas canvas) {
    }

    @Override
    protected void drawDottedLine(Canvas canvas, int x, int y) {
    }
}
