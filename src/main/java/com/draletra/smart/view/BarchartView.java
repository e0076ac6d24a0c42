/*
 * Draws a chart through a BarChart object and a vertical dotted line that follows the finger.
 * Sizes read from the layout attributes, the display-based height and the x-axis labels are pushed
 * into the chart on every onDraw, just before it paints. Touch events store the finger's x in
 * mStartX and request a redraw, and lifting the finger sets it back to 0. Nothing is drawn, and a
 * touch-down is refused, until showCharts has supplied a chart.
 */
package com.draletra.smart.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;

public class BarchartView extends View {
    private static final String TAG = "BarchartView";
    /**
     * Both counts are passed unchanged to BarChart.initAxis on every draw, together with the label
     * count.
     */
    private static final int X_CUTUP_COUNT = 24;
    private static final int SHOW_CUTUP_COUNT = 4;
    /**
     * Loaded once in init from a string-array resource; its length is kept in mXlength for
     * initAxis.
     */
    private String[] mXLabels;
    private BarChart mBarCharts;
    /**
     * One third of the display height, fixed at construction; it is the axis height given to the
     * chart and the cut-off below which a touch-down is ignored.
     */
    private int mHeight;
    /**
     * Last touch x in whole pixels, handed to drawDottedLine; 0 before any touch and again after
     * the finger lifts.
     */
    private int mStartX = 0;
    private int mStartY = 0;
    private int mXlength;
    /**
     * This field and the sizes below are filled only by initTypedArray, so a view built with the
     * Context-only constructor keeps a null drawable and zero sizes.
     */
    private Drawable mDrawable;
    private int mBubbleIconHeight;
    private int mOffscreen;
    private int mGraduateOffset;
    private int mBarChartWidth;

    // drawable's padding area
    private int mDrawablePadding;
    private int mDrawableOffset;
    // scale value
    private int mGraduateLong;
    private int mGraduateSmall;
    // txt steps size
    private int mTxtEmptyStepsTextSize;
    private int mTxtStepsTextSize;
    private int mTextSize;
    private Context mContext;
    private String mEmptyStepsText;
    /**
     * When true, onDraw skips the dotted line.
     */
    private boolean mIsShowEmptyText;
    private String deviceName;

    /**
     * Code-created views skip initTypedArray, so every attribute-driven size stays 0.
     */
    public BarchartView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public BarchartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        initTypedArray(context, attrs);

    }

    public BarchartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
        initTypedArray(context, attrs);

    }

    /**
     * Replaces the chart and schedules a redraw; passing null blanks the view and makes
     * touch-downs be refused.
     */
    public void showCharts(BarChart charts) {
        mBarCharts = charts;
        invalidate();
    }


    public void setShowEmptyText(boolean isShow) {
        mIsShowEmptyText = isShow;
        invalidate();
    }

    /**
     * For callers that changed the chart's data in place and only need a repaint.
     */
    public void update() {
        invalidate();
    }

    /**
     * Runs once per view, so the device name and the empty-steps text are fixed at construction
     * even if a band connects later.
     */
    private void init() {
    	 Resources rs = getResources();
    	mXLabels = rs.getStringArray(R.array.time_gradute_x);
        mXlength = mXLabels.length;
        BtManager btManager = BtManager.getInstance();
        // The band's model is known only once the service has connected it.
        String customModel = btManager.isSppReady() ? btManager.getDeviceCustomModel() : null;
        // Covers both the null from an unready connection and an empty model string.
        if (TextUtils.isEmpty(customModel)) {
            deviceName = "X-Band";
        } else {
            deviceName = customModel;
        }
        // The resolved device name is substituted into the formatted empty-steps string.
        mEmptyStepsText = String.format(rs.getString(R.string.empty_steps_text), deviceName);
        computeHeight();
    }

    private void computeHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Uses the whole display height, not the view's own height; for a 1920-pixel display
        // mHeight becomes 640.
        int screenHeight = wm.getDefaultDisplay().getHeight();
        mHeight = screenHeight/3;
        Log.d(TAG, "mHeight: " + mHeight);
    }

    private void initTypedArray(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.Barchart);
        // getDrawable gives null when the layout does not set the attribute.
        mDrawable = typedArray
                .getDrawable(R.styleable.Barchart_android_thumb);
        // Each integer attribute falls back to the literal default (12 or 5) when absent.
        mBubbleIconHeight = typedArray.getInteger(
                R.styleable.Barchart_bubbleIconHeight, 12);
        Log.d(TAG, "mBubbleIconHeight: " + mBubbleIconHeight);
        mOffscreen = typedArray.getInteger(
                R.styleable.Barchart_offscreen, 12);
        Log.d(TAG, "mOffscreen: " + mOffscreen);
        mGraduateOffset = typedArray.getInteger(
                R.styleable.Barchart_graduateOffset, 12);
        Log.d(TAG, "mGraduateOffset: " + mGraduateOffset);
        mBarChartWidth = typedArray.getInteger(
                R.styleable.Barchart_barChatWidth, 5);
        Log.d(TAG, "mBarChartWidth: " + mBarChartWidth);
        mDrawablePadding = typedArray.getInteger(
                R.styleable.Barchart_drawablePadding, 5);
        Log.d(TAG, "mDrawablePadding: " + mDrawablePadding);
        mDrawableOffset = typedArray.getInteger(
                R.styleable.Barchart_drawableOffset, 5);
        Log.d(TAG, "mDrawableOffset: " + mDrawableOffset);
        mGraduateLong = typedArray.getInteger(
                R.styleable.Barchart_graduateLong, 5);
        Log.d(TAG, "mGraduateLong: " + mGraduateLong);
        mGraduateSmall = typedArray.getInteger(
                R.styleable.Barchart_graduateSmall, 5);
        Log.d(TAG, "mGraduateSmall: " + mGraduateSmall);

        // getDimension turns dp or sp into pixels, and the cast drops the fraction; the default of
        // 12 is already in pixels.
        mTxtEmptyStepsTextSize = (int)typedArray.getDimension(
                R.styleable.Barchart_emptyStepsTextSize, 12);
        Log.d(TAG, "mTxtEmptyStepsTextSize: " + mTxtEmptyStepsTextSize);
        mTxtStepsTextSize = (int)typedArray.getDimension(
                R.styleable.Barchart_stepsTextSize, 12);
        Log.d(TAG, "mTxtStepsTextSize: " + mTxtStepsTextSize);
        mTextSize = (int)typedArray.getDimension(
                R.styleable.Barchart_barchart_textSize, 12);
        Log.d(TAG, "mTextSize: " + mTextSize);

        // The TypedArray must be recycled once all values are read.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBarCharts != null) {
            // Width is read at draw time, so the axis follows any layout resize.
            final int width = getWidth();
            mBarCharts.initResources(mBubbleIconHeight, mOffscreen, mGraduateOffset, mBarChartWidth, 
            		mTxtEmptyStepsTextSize, mTxtStepsTextSize, mTextSize, mDrawablePadding, mDrawableOffset,
            		mGraduateLong, mGraduateSmall);
            mBarCharts.initAxis(mXlength, width, mHeight, X_CUTUP_COUNT, SHOW_CUTUP_COUNT, mXLabels);
            mBarCharts.setDrawable(mDrawable);
            // Frame, then bars, then the dotted line, so the line is painted on top.
            mBarCharts.draw(canvas);
            mBarCharts.drawBarChart(canvas);
            if (!mIsShowEmptyText) {
                // Passes 0 as y; only the stored x positions the line.
                mBarCharts.drawDottedLine(canvas, mStartX, 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // no operation when touch empty item
            if (y > mHeight || mBarCharts == null || mBarCharts.isEmpty()) {
                return false;
            }
            updateDottedLine(x, y);
        }
            break;
        case MotionEvent.ACTION_MOVE: {
            updateDottedLine(x, y);
        }
            break;
        case MotionEvent.ACTION_UP: {
            // Back to the same value as before any touch, then repaint.
            mStartX = 0;
            postInvalidate();
        }
            break;
        default:
            break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(TAG, " measureWidth = " + measureWidth(widthMeasureSpec) + ", measureHeight = " + measureHeight(heightMeasureSpec));
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Only an EXACTLY spec (a fixed size or match_parent) yields a size; AT_MOST or UNSPECIFIED
     * give 0. An EXACTLY spec of 1080 returns 1080.
     */
    private int measureWidth(int measureSpec) {
        int measure = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        Log.d(TAG, "[measureWidth] : specMode = " + specMode + ", measureSize = " + measureSize);
        if (specMode == MeasureSpec.EXACTLY) {
            Log.e(TAG, " specMode ");
            measure = measureSize;
        }
        return measure;
    }

    /**
     * Same rule as measureWidth; the view's measured height comes from the layout, while the
     * chart's axis height comes from mHeight.
     */
    private int measureHeight(int measureSpec) {
        int measure = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        Log.d(TAG, "[measureHeight] : specMode = " + specMode + ", measureSize = " + measureSize);
        if (specMode == MeasureSpec.EXACTLY) {
            Log.e(TAG, " specMode ");
            measure = measureSize;
        }
        return measure;
    }

    /**
     * Stores the touch position, truncated to whole pixels, and asks for a redraw from onDraw.
     */
    private void updateDottedLine(float x, float y) {
        mStartX = (int)x;
        mStartY = (int)y;
        postInvalidate();
    }
}
