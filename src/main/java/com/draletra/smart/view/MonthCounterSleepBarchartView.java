/*
 * Keeps its parent's drawing and touch handling, but reads its sizes from the
 * MonthCounterSleepBarchart attribute set instead.
 */
package com.draletra.smart.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.draletra.smart.R;

/**
 * The month's sleep chart (a MonthCounterSleepBarChart), sized by the MonthCounterSleepBarchart
 * attributes: sleepMarginTop is the room above the bars, sleepOffsetRadius the ring width.
 */
public class MonthCounterSleepBarchartView extends MonthCounterBarchartView {

    public MonthCounterSleepBarchartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the parent's reading entirely and runs from the parent constructor. The thumb
     * drawable stays null, and the drawable padding and offset stay 0, since nothing here sets
     * them.
     */
    @Override
    protected void initTypedArray(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MonthCounterSleepBarchart);
        mTextSize = (int) a.getDimension(R.styleable.MonthCounterSleepBarchart_monthSleepTextSize, 12);
        // Steps text is drawn at the same size as the other text.
        mStepsTextSize = mTextSize;
        mBarChartWidth = a.getInteger(R.styleable.MonthCounterSleepBarchart_width, 8);
        mOffScreen = a.getInteger(R.styleable.MonthCounterSleepBarchart_sleepOffScreen, 20);
        mCircleWalkOrRunWidth = a.getInteger(R.styleable.MonthCounterSleepBarchart_sleepOffsetRadius, 3);
        mCircleRadius = a.getInteger(R.styleable.MonthCounterSleepBarchart_sleepCircleRadius, 4);
        // The outer radius is the inner radius plus the ring width: 4 + 3 = 7 with the defaults.
        mCircleWalkOrRunRadius = mCircleRadius + mCircleWalkOrRunWidth;
        mOffset1 = a.getInteger(R.styleable.MonthCounterSleepBarchart_sleepOffset1, 5);
        mOffset2 = a.getInteger(R.styleable.MonthCounterSleepBarchart_sleepOffset2, 5);
        mBubbleIconHeight = a.getInteger(R.styleable.MonthCounterSleepBarchart_sleepMarginTop, 20);
        a.recycle();
    }
}
