/*
 * Hosts a MonthCounterChart and feeds it what it needs on each frame: the sizes read from layout
 * attributes in the constructor, the view's current width and height, and the x-axis labels from a
 * string-array resource. showCharts stores the chart and asks for a redraw, and nothing is drawn
 * until it has been called. A touch records the finger's x, and each redraw asks the chart for a
 * dotted line there. Lifting or cancelling the touch clears it.
 */
package com.draletra.smart.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draletra.smart.R;

/**
 * Draws the MonthCounterChart passed to showCharts over the view's size, one division per day of
 * the month (the chart's setMuchDaysOfMonth), a label every 5 days; the finger shows the bubble
 * of the day under it. Sizes come from the MonthCounterBarchart attributes.
 */
public class MonthCounterBarchartView extends View {
    private static final String TAG = "MonthCounterBarchartView";
    private static final int SHOW_CUTUP_COUNT = 5;
    private MonthCounterChart mChart;
    private String[] mXLabels;
    /**
     * -1 means no finger is down; onDraw asks for the dotted line only at 0 or more.
     */
    private int mTouchX = -1;
    protected Drawable mDrawable;
    protected int mTextSize;
    protected int mOffScreen;
    protected int mBubbleIconHeight;
    protected int mBarChartWidth;
    protected int mCircleWalkOrRunWidth;
    protected int mCircleRadius;
    protected int mCircleWalkOrRunRadius;
    protected int mOffset1;
    protected int mOffset2;
    protected int mStepsTextSize;
    protected int mDrawablePadding;
    protected int mDrawableOffset;

    public MonthCounterBarchartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once here; every onDraw passes this same array to the chart.
        mXLabels = getResources().getStringArray(R.array.month_counter_gradute_x);
        initTypedArray(context, attrs);
    }

    /**
     * Runs from the constructor, so an override runs before the subclass constructor body. Integer
     * attributes come back as plain numbers, while text sizes go through getDimension and so
     * arrive in pixels, 12 px when unset.
     */
    protected void initTypedArray(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MonthCounterBarchart);
        mDrawable = a.getDrawable(R.styleable.MonthCounterBarchart_android_thumb);
        mDrawablePadding = a.getInteger(R.styleable.MonthCounterBarchart_monthDrawablePadding, 5);
        mDrawableOffset = a.getInteger(R.styleable.MonthCounterBarchart_monthDrawableOffset, 5);
        mStepsTextSize = (int) a.getDimension(R.styleable.MonthCounterBarchart_monthStepsTextSize, 12);
        mTextSize = (int) a.getDimension(R.styleable.MonthCounterBarchart_textSize, 12);
        mOffScreen = a.getInteger(R.styleable.MonthCounterBarchart_offScreen, 20);
        mBarChartWidth = a.getInteger(R.styleable.MonthCounterBarchart_barChartWidth, 8);
        mCircleWalkOrRunWidth = a.getInteger(R.styleable.MonthCounterBarchart_circleWalkOrRunWidth, 3);
        mCircleRadius = a.getInteger(R.styleable.MonthCounterBarchart_circleRadius, 4);
        mCircleWalkOrRunRadius = a.getInteger(R.styleable.MonthCounterBarchart_circleWalkOrRunRadius, 8);
        mBubbleIconHeight = a.getInteger(R.styleable.MonthCounterBarchart_monthBubbleIconHeight, 40);
        mOffset1 = a.getInteger(R.styleable.MonthCounterBarchart_offset1, 5);
        mOffset2 = a.getInteger(R.styleable.MonthCounterBarchart_offset2, 5);
        // Hands the TypedArray back to the framework; no value may be read from it after this.
        a.recycle();
    }

    /**
     * Only stores the chart; its sizes and bounds are pushed on the next onDraw, so a chart can be
     * set at any time, even before layout.
     */
    public void showCharts(MonthCounterChart chart) {
        mChart = chart;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mChart == null) {
            return;
        }
        // Resources and geometry are pushed again on every frame, so the chart always matches the
        // view's current size, for example after a rotation.
        mChart.initResources(mTextSize, mOffScreen, mBubbleIconHeight, mBarChartWidth,
                mCircleWalkOrRunWidth, mCircleRadius, mCircleWalkOrRunRadius, mOffset1, mOffset2,
                mStepsTextSize, mDrawablePadding, mDrawableOffset);
        mChart.init(getWidth(), getHeight(), mChart.mDays, SHOW_CUTUP_COUNT, mXLabels);
        mChart.setDrawable(mDrawable);
        mChart.draw(canvas);
        // A chart whose drawDottedLine does nothing, as MonthCounterSleepBarChart's, shows no line
        // under the finger.
        if (mTouchX >= 0) {
            mChart.drawDottedLine(canvas, mTouchX, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mChart == null) {
            return false;
        }
        int action = event.getAction();
        // Any action other than UP and CANCEL records the finger's x for the next onDraw; those
        // two reset it to -1.
        mTouchX = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? -1
                : (int) event.getX();
        invalidate();
        // Consuming every event once a chart is set keeps the move and up events of the gesture
        // coming to this view.
        return true;
    }
}
