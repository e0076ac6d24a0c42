/*
 * Draws the shared parts of a month chart on a canvas: a baseline x axis with day labels, optional
 * vertical dashed ticks, and dashed horizontal lines marking the step and calorie targets.
 * Subclasses draw the bars and walk/run markers with the paints and geometry held here. The
 * constructor builds every paint with its color. initResources stores pixel sizes and applies the
 * size-dependent paint settings, and init derives the baseline and x spacing from them.
 * setMaxSteps writes the scale maxima into static Utils fields, which sportsToHeight and
 * caloriesToHeight divide by, so every chart reading Utils shares those maxima.
 */
package com.draletra.smart.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.draletra.smart.R;
import com.draletra.smart.SmartWearApplication;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.util.Utils;

import java.util.List;

/**
 * Base for the month step and calorie chart. It holds the shared paints and geometry, and draws
 * the x axis, its labels and the target lines; subclasses draw the bars and the walk/run charts.
 * Call order matters: initResources must come before init, setData must come before setMaxSteps,
 * and setMaxSteps must come before setDottedLineY.
 */
public abstract class MonthCounterChart {

    private static final String TAG = "MonthCounterChart";

    protected Drawable mDrawable;

    protected int mMaxStepsMonth;
    protected int mMaxWalkStepsMonth;
    protected int mMaxRunStepsMonth;
    protected int mMaxCaloriesMonth;
    protected String[] mXLabels;
    protected int mDays;
    protected int mTextSize;
    protected int mCanvasWidth, mCanvasHeight;
    protected int mBarChartWidth;
    protected float mOffsetXToScreen;
    protected int mXCutupCount;
    protected int mXShowCutupCount;
    protected float mXScaleLen;
    protected int mBubbleIconHeight;
    protected Paint mPaint;
    protected Paint mBarChartPaint;
    protected Paint mCirclePaintWalkOrRun;
    protected Paint mCircleFillPaint;
    protected Paint mCirclePaint;
    protected Paint mGraduateTextPaint;
    protected Paint mSportsTargetTextPaint;
    protected Paint mDottedLinePaint;
    protected Paint mSportsTargetLinePaint;
    protected Paint mLinePaint;
    protected Paint mCircleWalkOrRunPaint;
    protected Paint mCircleWhiteFillPaint;
    protected Paint mCaloriesBarChartPaint;
    protected Paint mCaloriesCirclePaintWalkOrRun;
    protected Paint mCaloriesCircleFillPaint;
    protected Paint mCaloriesLinePaint;
    protected Paint mCaloriesCircleWalkOrRunPaint;
    protected Paint mTextPaint;
    protected int mCircleRadius; // 内圆半径
    protected int mCircleWalkOrRunRadius; // 外圆半径
    protected int mCircleWalkOrFillRadius; // 用白色填充的半径
    protected int mCircleWalkOrRunWidth; // 外圆半宽度
    protected int mCircleWalkOrFillWidth;  //内圆半宽度
    protected int mBaseLine;
    protected int mTopLine;
    protected String mStepsUnit;
    protected String mCaloriesUnit;
    protected int mStepsTextSize;
    protected int mOffset1;
    protected int mOffset2;
    protected float mDottedLineY;
    protected float mCaloriesDottedLineY;
    private boolean mIsShowDottedLine;
    private int mSportsTarget;
    private int mSportsCaloriesTarget;
    protected int mDrawablePadding;
    protected int mDrawableOffset;
    protected List<StepsInfo> mList;

    /**
     * Builds each paint once with colors from app resources: red for steps and yellow for
     * calories, with alpha variants for the walk/run circles. Stroke widths and text sizes are not
     * set here because they depend on sizes that only arrive in initResources.
     */
    public MonthCounterChart() {
        Context context = SmartWearApplication.getContext();
        Resources res = context.getResources();
        int red = res.getColor(R.color.large_cricle_progress_color);
        int yellow = res.getColor(R.color.inner_cricle_progress_color);

        int alphared = res.getColor(R.color.alpha_large_cricle_progress_color);
        int alphayellow = res.getColor(R.color.alpha_inner_cricle_progress_color);

        int gray = res.getColor(R.color.common_txt_color);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.GRAY);

        mBarChartPaint = new Paint();
        mBarChartPaint.setStyle(Paint.Style.FILL);
        mBarChartPaint.setAntiAlias(true);
        mBarChartPaint.setColor(red);

        mCirclePaintWalkOrRun = new Paint();
        mCirclePaintWalkOrRun.setStyle(Paint.Style.FILL);// 设置填充样式
        mCirclePaintWalkOrRun.setAntiAlias(true);
        mCirclePaintWalkOrRun.setColor(alphared);

        mCircleFillPaint = new Paint();
        mCircleFillPaint.setStyle(Paint.Style.FILL);// 设置填充样式
        mCircleFillPaint.setAntiAlias(true);
        mCircleFillPaint.setColor(red);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);// 设置填充样式
        mCirclePaint.setAntiAlias(true);
        // Opaque white, written as ARGB with full alpha.
        mCirclePaint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));


        mGraduateTextPaint = new Paint();
        mGraduateTextPaint.setStyle(Paint.Style.STROKE);
        mGraduateTextPaint.setAntiAlias(true);
        mGraduateTextPaint.setColor(gray);
        mGraduateTextPaint.setTextAlign(Align.CENTER);

        mSportsTargetTextPaint = new Paint();
        mSportsTargetTextPaint.setStyle(Paint.Style.STROKE);
        mSportsTargetTextPaint.setAntiAlias(true);
        mSportsTargetTextPaint.setColor(Color.GRAY);
        mSportsTargetTextPaint.setTextAlign(Align.RIGHT);

        mDottedLinePaint = new Paint();
        mDottedLinePaint.setStyle(Paint.Style.STROKE);
        mDottedLinePaint.setColor(red);
        mDottedLinePaint.setAntiAlias(true);
        mDottedLinePaint.setTextAlign(Align.LEFT);

        mSportsTargetLinePaint = new Paint();
        mSportsTargetLinePaint.setStyle(Paint.Style.STROKE);
        mSportsTargetLinePaint.setColor(Color.GRAY);
        mSportsTargetLinePaint.setStrokeWidth(1.0f);

        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.FILL);// 设置填充样式
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(2.0f);
        mLinePaint.setColor(red);

        mCircleWalkOrRunPaint = new Paint();
        mCircleWalkOrRunPaint.setStyle(Paint.Style.FILL);
        mCircleWalkOrRunPaint.setAntiAlias(true);
        mCircleWalkOrRunPaint.setColor(red);

        mCircleWhiteFillPaint = new Paint();
        mCircleWhiteFillPaint.setStyle(Paint.Style.FILL);
        mCircleWhiteFillPaint.setAntiAlias(true);
        mCircleWhiteFillPaint.setStrokeWidth(1.0f);
        mCircleWhiteFillPaint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));

        mCaloriesBarChartPaint = new Paint();
        mCaloriesBarChartPaint.setStyle(Paint.Style.FILL);
        mCaloriesBarChartPaint.setAntiAlias(true);
        mCaloriesBarChartPaint.setColor(yellow);

        mCaloriesCirclePaintWalkOrRun = new Paint();
        mCaloriesCirclePaintWalkOrRun.setStyle(Paint.Style.FILL);// 设置填充样式
        mCaloriesCirclePaintWalkOrRun.setAntiAlias(true);
        mCaloriesCirclePaintWalkOrRun.setColor(alphayellow);

        mCaloriesCircleFillPaint = new Paint();
        mCaloriesCircleFillPaint.setStyle(Paint.Style.FILL);// 设置填充样式
        mCaloriesCircleFillPaint.setAntiAlias(true);
        mCaloriesCircleFillPaint.setColor(yellow);

        mCaloriesLinePaint = new Paint();
        mCaloriesLinePaint.setStyle(Paint.Style.FILL);// 设置填充样式
        mCaloriesLinePaint.setAntiAlias(true);
        mCaloriesLinePaint.setStrokeWidth(2.0f);
        mCaloriesLinePaint.setColor(yellow);

        mCaloriesCircleWalkOrRunPaint = new Paint();
        mCaloriesCircleWalkOrRunPaint.setStyle(Paint.Style.FILL);
        mCaloriesCircleWalkOrRunPaint.setAntiAlias(true);
        mCaloriesCircleWalkOrRunPaint.setColor(yellow);

        mTextPaint = new Paint();
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.argb(0xff, 0x59, 0x59, 0x59));
        mTextPaint.setTextAlign(Align.LEFT);
    }

    /**
     * The labels array is kept by reference, and drawAxis indexes into it. mXCutupCount is the
     * number of tick positions across the width, and labels are shown every mXShowCutupCount
     * ticks.
     */
    public void init(int width, int height, int xCutupCount, int xShowCutupCount, String[] xLabels) {
        mXLabels = xLabels;
        mCanvasWidth = width;
        mCanvasHeight = height;
        mXCutupCount = xCutupCount;
        mXShowCutupCount = xShowCutupCount;
        // Reads mTextSize, mOffset2 and the bar sizes, which initResources sets.
        mBaseLine = mCanvasHeight-mTextSize-mOffset2;
        mTopLine = mBaseLine-mTextSize-mBarChartWidth-2*(mBarChartWidth-mCircleRadius);
        // Spacing between ticks after a margin of mOffsetXToScreen on each side. For example,
        // width 720, offset 30 and 31 ticks give (720-60)/30 = 22 px. With a single tick the
        // divisor is 0.0, so the result is infinite or NaN rather than an exception.
        mXScaleLen = (float)((mCanvasWidth - 2.0f * mOffsetXToScreen) 
        		                    / ((mXCutupCount - 1) * 1.0));
        Log.d(TAG, "mXScaleLen: " + mXScaleLen);
    }

    /**
     * All values are pixel sizes. They must be stored before initPaint runs, because initPaint
     * reads them to size strokes and text.
     */
    public void initResources(int textSize,  int offsetXToScreen, int iconHeight, int barChartWidth,
                              int walkOrRunWidth,int radius,int walkOrRunRadius,int offset1,
                              int offset2,int stepsTextSize,int drawablePadding,int drawableOffset) {
        mTextSize = textSize;
        mOffsetXToScreen = offsetXToScreen;
        mBubbleIconHeight = iconHeight;
        mBarChartWidth = barChartWidth;
        mCircleWalkOrRunWidth = walkOrRunWidth;
        mCircleRadius  = radius;
        mCircleWalkOrRunRadius = walkOrRunRadius;
        mStepsTextSize = stepsTextSize;
        mOffset1 = offset1;
        mOffset2 = offset2;
        mDrawablePadding = drawablePadding;
        mDrawableOffset = drawableOffset;
        // The white-filled inner radius is the outer radius minus the ring width. For example, 12
        // - 3 gives 9.
        mCircleWalkOrFillRadius = mCircleWalkOrRunRadius-mCircleWalkOrRunWidth;
        initPaint();

    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    /**
     * Applies only the size-dependent settings, so it can run again after new sizes without
     * rebuilding the paints or their colors.
     */
    private void initPaint() {
        mBarChartPaint.setStrokeWidth(mBarChartWidth);
        mCirclePaintWalkOrRun.setStrokeWidth(mBarChartWidth);
        mCircleWalkOrRunPaint.setStrokeWidth(mCircleWalkOrRunWidth);

        mCaloriesBarChartPaint.setStrokeWidth(mBarChartWidth);
        mCaloriesCirclePaintWalkOrRun.setStrokeWidth(mBarChartWidth);
        mCaloriesCircleWalkOrRunPaint.setStrokeWidth(mCircleWalkOrRunWidth);


        mGraduateTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextSize(mStepsTextSize);
        mDottedLinePaint.setTextSize(mStepsTextSize);
    }

    /**
     * The list is stored as given; setMaxSteps reads it to compute the month's calorie maximum.
     */
    public void setData(List<StepsInfo> list) {
        mList = list;
    }

    /**
     * Sets the shared step scale to at least Utils.SPORTS_MAX_STEPS. For example, a month maximum
     * of 8000 against a default of 10000 gives a scale of 10000.
     */
    public void setMaxSteps(int maxStepsMonth) {
        mMaxStepsMonth = maxStepsMonth;
          Utils.mSportsMaxSteps = Math.max(mMaxStepsMonth, Utils.SPORTS_MAX_STEPS);
         Log.d(TAG, "mMaxTodaySteps: "+mMaxStepsMonth);
         Log.d(TAG, "Utils.mSportsMaxSteps: "+Utils.mSportsMaxSteps);
         mMaxCaloriesMonth = Utils.computeMonthMaxCalories(mList);
         // The calorie scale is first reset to the run calories of the default step maximum and
         // only then raised to the month maximum. A larger value left over from an earlier call
         // therefore does not persist.
         Utils.SPORTS_MAX_CALORIES = Utils.getRunCalories(Utils.SPORTS_MAX_STEPS);
         Utils.SPORTS_MAX_CALORIES = Math.max(mMaxCaloriesMonth, Utils.SPORTS_MAX_CALORIES);
         Log.d(TAG, "mMaxCaloriesMonth: "+mMaxCaloriesMonth);
         Log.d(TAG, "Utils.SPORTS_MAX_CALORIES: "+Utils.SPORTS_MAX_CALORIES);
    }

    public void setMaxWalkSteps(int steps) {
        mMaxWalkStepsMonth = steps;
    }
    public void setRunMaxSteps(int steps) {
        mMaxRunStepsMonth = steps;
    }
    public void setStrStepsUnit(String strStepsUnit) {
        mStepsUnit = strStepsUnit;
    }
    public void setStrCaloriesUnit(String strCaloriesUnit) {
        mCaloriesUnit = strCaloriesUnit;
    }

    /**
     * Only stored here; nothing in this class reads mDays.
     */
    public void setMuchDaysOfMonth(int daysOfMonth) {
        mDays = daysOfMonth;
    }

    /**
     * Needs init to have set mBaseLine and setMaxSteps to have set the Utils maxima, since both
     * conversions divide by those maxima. The calorie target is derived from the step target with
     * the walk calorie formula, not the run one.
     */
    public void setDottedLineY(int sportsTarget) {
        mSportsTarget = sportsTarget;
        mSportsCaloriesTarget = Utils.getWalkCalories(sportsTarget);
        // Stored as a height above the baseline, not as a y coordinate. The drawing methods
        // subtract it from mBaseLine.
        mDottedLineY = sportsToHeight(mSportsTarget);
        mCaloriesDottedLineY = caloriesToHeight(Utils.getWalkCalories(sportsTarget));
        Log.d(TAG, "mSportsTarget: "+mSportsTarget);
        Log.d(TAG, "mCanvasHeight: "+mCanvasHeight);
        Log.d(TAG, "mDottedLineY: "+mDottedLineY);
        Log.d(TAG, "mCaloriesDottedLineY: "+mCaloriesDottedLineY);
    }

    /**
     * Draws only the axis; the abstract bar and chart methods are left for subclasses to call.
     */
    public void draw(Canvas canvas) {
        drawAxis(canvas);

    }
    /**
     * Turns on the dashed vertical tick at every x position that drawAxis draws.
     */
    public void setIsShowDottedLine(boolean isShow) {
        mIsShowDottedLine = isShow;
    }
    protected abstract void drawWalkBarChart(Canvas canvas);

    protected abstract void drawBarChart(Canvas canvas);

    protected abstract void drawRunChart(Canvas canvas);

    /**
     * This two-argument int variant is distinct from the private float overload; drawAxis's call
     * with a float resolves to the private one.
     */
    protected abstract void drawDottedLine(Canvas canvas, int x, int y);

    /**
     * A label is drawn where (i+1) % mXShowCutupCount == 1, using the label at index (i+1) /
     * mXShowCutupCount. With a step of 5, ticks 0, 5 and 10 get labels 0, 1 and 2. With 31 ticks
     * the last label is index 6, so seven labels are needed. With a step of 1 the remainder is
     * always 0, so no labels appear.
     */
    protected void drawAxis(Canvas canvas) {
        canvas.drawLine(0, mBaseLine, mCanvasWidth, mBaseLine, mPaint);

        //x轴文字
        mGraduateTextPaint.setTextAlign(Align.CENTER);
        for (int i = 0; i < mXCutupCount; i++) {
            int labelIndex = (i + 1) / mXShowCutupCount;
            int remainder = (i + 1) % mXShowCutupCount;

            float valueX = mOffsetXToScreen + i * mXScaleLen;
            if(mIsShowDottedLine) {
                drawDottedLine(canvas, valueX);
            }

            if(remainder==1) {
                // The text baseline sits 5 px above the bottom edge, below the axis line at
                // mBaseLine.
                canvas.drawText(mXLabels[labelIndex], valueX, mCanvasHeight - 5, mGraduateTextPaint);
            }
        }
    }

    public void drawSportsTarget(Canvas canvas) {
        drawSportsTargetLine(canvas);
        drawSportsTargetText(canvas);
    }
    public void drawSportsCaloriesTarget(Canvas canvas) {
        drawSportsCaloriesTargetLine(canvas);
        drawSportsCaloriesTargetText(canvas);
    }


    /**
     * Linear scale from steps to pixels above the baseline. With a full height of 332 and a scale
     * of 10000, a target of 5000 maps to 166 px.
     */
    protected float sportsToHeight(int sportsTarget) {
        return (float) ((mBaseLine-mTextSize-mBarChartWidth-2*(mBarChartWidth-mCircleRadius))
                / (Utils.mSportsMaxSteps * 1.0) * sportsTarget);
    }

    protected float caloriesToHeight(int sportsCalories) {
        return (float) ((mBaseLine-mTextSize-mBarChartWidth-2*(mBarChartWidth-mCircleRadius))
                / (Utils.SPORTS_MAX_CALORIES * 1.0) * sportsCalories);
    }
    /**
     * Same formula as caloriesToHeight.
     */
    protected float dottedLineCaloriesHeight(int sportsCalories) {
        return (float) ((mBaseLine-mTextSize-mBarChartWidth-2*(mBarChartWidth-mCircleRadius))
                / (Utils.SPORTS_MAX_CALORIES * 1.0) * sportsCalories);
    }

    /**
     * The vertical dash reaches up to the step-target height. The path effect is set on the shared
     * paint on each call, so any effect a subclass set on that paint is replaced.
     */
    private void drawDottedLine(Canvas canvas, float startX) {
        Path path = new Path();
        path.moveTo(startX, mBaseLine);
        path.lineTo(startX, mBaseLine-mDottedLineY);
        // The pattern is 3 px on and 1 px off, starting 1 px into the pattern.
        PathEffect effects = new DashPathEffect(new float[] { 3, 1, 3, 1 }, 1);
        mDottedLinePaint.setPathEffect(effects);
        canvas.drawPath(path, mDottedLinePaint);
    }

    /**
     * A horizontal dashed line across the full width at the step-target height.
     */
    private void drawSportsTargetLine(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, mBaseLine - mDottedLineY);
        path.lineTo(mCanvasWidth, mBaseLine - mDottedLineY);
        PathEffect effects = new DashPathEffect(new float[] { 4, 2, 4, 2 }, 1);
        mSportsTargetLinePaint.setPathEffect(effects);
        canvas.drawPath(path, mSportsTargetLinePaint);
    }

    private void drawSportsTargetText(Canvas canvas) {
        // The multiplication and division are done in int before conversion to float. A text size
        // of 20 gives 40/3 = 13, so 13.0.
        float textSize=mTextSize*2/3;
        mSportsTargetTextPaint.setTextSize(textSize);
        // Right-aligned at the canvas's right edge. Adding the text size to y places the number
        // just below the target line.
        canvas.drawText(Integer.toString(mSportsTarget), mCanvasWidth,
               mBaseLine - mDottedLineY+textSize, mSportsTargetTextPaint);
    }

    /**
     * Uses the same paint and dash pattern as the step target line. Only the height differs: it
     * comes from the calorie scale.
     */
    private void drawSportsCaloriesTargetLine(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, mBaseLine - mCaloriesDottedLineY);
        path.lineTo(mCanvasWidth, mBaseLine - mCaloriesDottedLineY);
        PathEffect effects = new DashPathEffect(new float[] { 4, 2, 4, 2 }, 1);
        mSportsTargetLinePaint.setPathEffect(effects);
        canvas.drawPath(path, mSportsTargetLinePaint);
    }

    /**
     * Shows the calorie target computed in setDottedLineY, sized and placed the same way as the
     * step target text.
     */
    private void drawSportsCaloriesTargetText(Canvas canvas) {
        float textSize=mTextSize*2/3;
        mSportsTargetTextPaint.setTextSize(textSize);
        canvas.drawText(Integer.toString(mSportsCaloriesTarget), mCanvasWidth,
                mBaseLine - mCaloriesDottedLineY+textSize, mSportsTargetTextPaint);
    }
}
