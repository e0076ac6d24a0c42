package com.draletra.smart.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.util.Utils;

/**
 * The month's steps per day (calories when Utils.mCurStepsOrCalories is 1): bars for all sports, or
 * a line through the days for walking or running (Utils.mCurMonthCounterType), the target line,
 * and a bubble with the value of the day under the finger. The list holds one StepsInfo per day
 * with dayOfMonth, daySteps and dayCalories, as QueryOneMonthStepsTask builds it.
 */
public class MonthCounterBarChart extends MonthCounterChart {

    private static final String TAG = "MonthCounterBarChart";
    private int mSportsTarget;

    public void setSportsTarget(int sportsTarget) {
        mSportsTarget = sportsTarget;
    }

    @Override
    public void draw(Canvas canvas) {
        // The target heights hang on the base line, which init sets before each draw.
        setDottedLineY(mSportsTarget);
        super.draw(canvas);
        if (Utils.mCurMonthCounterType == Utils.SPORTS_STEPS_WALK) {
            drawWalkBarChart(canvas);
        } else if (Utils.mCurMonthCounterType == Utils.SPORTS_STEPS_RUN) {
            drawRunChart(canvas);
        } else {
            drawBarChart(canvas);
        }
        if (Utils.mCurStepsOrCalories == Utils.STEPS) {
            drawSportsTarget(canvas);
        } else {
            drawSportsCaloriesTarget(canvas);
        }
    }

    private float dayX(StepsInfo info) {
        return mOffsetXToScreen + (info.getDayOfMonth() - 1) * mXScaleLen;
    }

    private float dayY(StepsInfo info) {
        return mBaseLine - (Utils.mCurStepsOrCalories == Utils.STEPS ? sportsToHeight(info.getDaySteps())
                : caloriesToHeight(info.getDayCalories()));
    }

    @Override
    protected void drawBarChart(Canvas canvas) {
        if (mList == null) {
            return;
        }
        boolean steps = Utils.mCurStepsOrCalories == Utils.STEPS;
        for (StepsInfo info : mList) {
            if (info.getDaySteps() == 0) {
                continue;
            }
            float x = dayX(info);
            float y = dayY(info);
            canvas.drawLine(x, mBaseLine, x, y, steps ? mBarChartPaint : mCaloriesBarChartPaint);
            canvas.drawCircle(x, y, mCircleRadius, steps ? mCircleFillPaint : mCaloriesCircleFillPaint);
        }
    }

    @Override
    protected void drawWalkBarChart(Canvas canvas) {
        drawLineChart(canvas);
    }

    @Override
    protected void drawRunChart(Canvas canvas) {
        drawLineChart(canvas);
    }

    /**
     * The list then holds only the walk (or run) steps of each day: a line joins the days, each
     * day a ring filled white.
     */
    private void drawLineChart(Canvas canvas) {
        if (mList == null) {
            return;
        }
        boolean steps = Utils.mCurStepsOrCalories == Utils.STEPS;
        Paint line = steps ? mLinePaint : mCaloriesLinePaint;
        Paint ring = steps ? mCircleWalkOrRunPaint : mCaloriesCircleWalkOrRunPaint;
        for (int i = 1; i < mList.size(); i++) {
            canvas.drawLine(dayX(mList.get(i - 1)), dayY(mList.get(i - 1)), dayX(mList.get(i)),
                    dayY(mList.get(i)), line);
        }
        for (StepsInfo info : mList) {
            canvas.drawCircle(dayX(info), dayY(info), mCircleWalkOrRunRadius, ring);
            canvas.drawCircle(dayX(info), dayY(info), mCircleWalkOrFillRadius, mCircleWhiteFillPaint);
        }
    }

    /**
     * The bubble over the day nearest to x, with that day's steps or calories.
     */
    @Override
    protected void drawDottedLine(Canvas canvas, int x, int y) {
        if (mList == null || mDrawable == null) {
            return;
        }
        for (StepsInfo info : mList) {
            float dayX = dayX(info);
            if (Math.abs(x - dayX) > mXScaleLen / 2) {
                continue;
            }
            String text = Utils.mCurStepsOrCalories == Utils.STEPS ? info.getDaySteps() + mStepsUnit
                    : info.getDayCalories() + mCaloriesUnit;
            float width = mTextPaint.measureText(text);
            float top = Math.max(0, dayY(info) - mBubbleIconHeight);
            mDrawable.setBounds((int) (dayX - width / 2 - mDrawablePadding), (int) top,
                    (int) (dayX + width / 2 + mDrawablePadding),
                    (int) (top + mStepsTextSize + 2 * mDrawablePadding));
            mDrawable.draw(canvas);
            canvas.drawText(text, dayX - width / 2,
                    top + mStepsTextSize + mDrawablePadding - mDrawableOffset, mTextPaint);
            return;
        }
    }
}
