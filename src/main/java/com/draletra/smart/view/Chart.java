/*
 * Abstract base for a bar chart of steps and calories drawn on an Android Canvas. The constructor
 * builds the paints with colours from app resources, initResources supplies pixel sizes and text
 * sizes, and initAxis supplies the canvas geometry and x-axis divisions and enables drawing.
 * setData and the two setMax methods supply the data and write the shared scale maxima held in
 * Utils. draw renders only the x axis, and only after initAxis. Subclasses draw bars, the
 * empty-state text and a dotted line, using getStepsToHeight and getCaloriesToHeight to turn
 * values into pixel heights.
 */
package com.draletra.smart.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.draletra.smart.R;
import com.draletra.smart.SmartWearApplication;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.util.Utils;

import java.util.List;

public abstract class Chart {

	private static final String TAG = "Chart";
	
	/**
	 * Also sets the label baseline offset in drawAxis, not just the paint size.
	 */
	private int mTextSize; // 文字大小
	protected int mDrawablePadding;
	protected int mDrawableOffset;

	protected int mEmptyStepsTextSize;
	protected int mStepsTextSize;
	protected int mOffsetXToScreen;
	protected int mCanvasWidth;
	protected int mCanvasHeight;
	protected int mXcount; // x轴的刻度个数
	protected String[] mXLabels; // X轴日期
	protected int mXLength; // X轴的长度
	private int mGraduateLong; // 线的长刻度
	private int mGraduateSmall; // 线的短刻度

	/**
	 * Stays false until initAxis runs, so draw does nothing before the axis geometry exists.
	 */
	private boolean mInitInfo = false;
	protected List<StepsInfo> mStepsList;
	protected int mMaxTodaySteps;
	protected int mMaxTodayCalories;
	protected int mTodayMaxSteps;
	protected int mXCutupCount; // x轴被切为多少段
	protected int mXShowCutupCount; // x轴每隔多少段显示一次值
	protected float mXScaleLen; // x轴刻度长度
	protected int mGraduateOffset;
	protected int mBarChartWidth;
	protected int mMaxTxtColor;
    protected String mStrStepsUnit;// 步的单位
    protected String mStrCaloriesUnit;
	protected Paint mPaint;
	protected Paint mGraduateTextPaint;
	protected Paint mTextPaint;
	protected Paint mMaxStepsTextPaint;
	protected Paint mEmptyTextPaint;
	protected Paint mBarChartPaint;
	protected Paint mCaloriesPaint;
	protected Paint mDottedLinePaint;
	protected Drawable mDrawable;
	protected int mBubbleIconHeight;// 气泡图标的高度
	protected String mEmptyStepsText;

	/**
	 * Uses the application-wide context from SmartWearApplication, so that context must be
	 * available before any chart is constructed.
	 */
	public Chart() {

		Context context = SmartWearApplication.getContext();
		Resources resources = context.getResources();
		int colorLargeCircle = resources.getColor(R.color.large_cricle_progress_color);
		int colorInnerCircle = resources.getColor(R.color.inner_cricle_progress_color);
		int colorXYText = resources.getColor(R.color.common_txt_color);
		mMaxTxtColor = resources.getColor(R.color.steps_max_txt_color);
		mStrStepsUnit = resources.getString(R.string.steps_unit);
		mStrCaloriesUnit = resources.getString(R.string.kcal);
	
		
		// Grey stroke paint shared by the baseline and every tick mark.
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.GRAY);
		
		mGraduateTextPaint = new Paint();
		mGraduateTextPaint.setStyle(Paint.Style.STROKE);
		mGraduateTextPaint.setAntiAlias(true);
		mGraduateTextPaint.setColor(colorXYText);
		// Centre alignment makes each x label sit centred on its tick's x position.
		mGraduateTextPaint.setTextAlign(Paint.Align.CENTER); 
		
		mTextPaint = new Paint();
		mTextPaint.setStyle(Paint.Style.STROKE);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(colorXYText);
		mTextPaint.setTextAlign(Paint.Align.LEFT); 
		
        mEmptyTextPaint = new Paint();
        mEmptyTextPaint.setStyle(Paint.Style.STROKE);
        mEmptyTextPaint.setAntiAlias(true);
        mEmptyTextPaint.setColor(Color.argb(255, 0x59, 0x59, 0x59));
        mEmptyTextPaint.setTextAlign(Paint.Align.LEFT); 

		mBarChartPaint = new Paint();
		mBarChartPaint.setStyle(Paint.Style.FILL);
		mBarChartPaint.setAntiAlias(true);
		mBarChartPaint.setColor(colorLargeCircle);// 大圆环的颜色
		
		mCaloriesPaint = new Paint();
		mCaloriesPaint.setStyle(Paint.Style.FILL);
		mCaloriesPaint.setAntiAlias(true);
		mCaloriesPaint.setColor(colorInnerCircle);// 内圆环的颜色
		
		mDottedLinePaint = new Paint();
		mDottedLinePaint.setStyle(Paint.Style.STROKE);
		mDottedLinePaint.setColor(colorLargeCircle);
        mDottedLinePaint.setStrokeWidth(2);
	}
	
   /**
    * Copies the pixel sizes, then pushes the text sizes and bar widths into the paints built by
    * the constructor.
    */
   public void initResources(int bubbleHeight, 
            int offsetXToScreen, int graduateOffset,
            int barChartWidth, 
            int emptyTextSize,
            int usedTextSize, int xyTextSize, 
            int drawablePadding, int drawableOffset,
            int graLong, int graSmall){
        
        
        mBubbleIconHeight = bubbleHeight;
        mOffsetXToScreen = offsetXToScreen;
        mGraduateOffset = graduateOffset;
        mBarChartWidth = barChartWidth;
        mEmptyStepsTextSize = emptyTextSize;
        mStepsTextSize = usedTextSize;
        mTextSize = xyTextSize;
        mDrawablePadding = drawablePadding;
        mDrawableOffset = drawableOffset;
        mGraduateLong = graLong;
        mGraduateSmall = graSmall;
        
        initPaint();
    }
    
    private void initPaint() {

        mGraduateTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextSize(mStepsTextSize);
        mEmptyTextPaint.setTextSize(mEmptyStepsTextSize);
        mBarChartPaint.setStrokeWidth(mBarChartWidth);
        mCaloriesPaint.setStrokeWidth(mBarChartWidth);
    }

	public void initAxis(int xAxisLen, int canvasW, int canvasH, 
			int xCountCutup, int xCountShow, String[] xLabels) {


		mXLength = xAxisLen;
		mXLabels = xLabels;
		mCanvasWidth = canvasW;
		mCanvasHeight = canvasH;
		mXCutupCount = xCountCutup;
		mXShowCutupCount = xCountShow;
	
		// Width left after the side offsets, split evenly into mXCutupCount segments. The
		// subtraction is integer and the division is done in double. For example, width 720,
		// offset 30 and 24 segments give 660 / 24 = 27.5 px per segment. A zero count gives an
		// infinite length.
		mXScaleLen = (float) ((mCanvasWidth - mOffsetXToScreen * 2) / ((double) mXCutupCount));
		mInitInfo = true;
	}

    public void setData(List<StepsInfo> stepsList) {
        mStepsList = stepsList;
    }

    /**
     * Null and an empty list are both treated as no data.
     */
    public boolean isEmpty() {
        return mStepsList == null || mStepsList.isEmpty();
    }

   /**
    * The three branches reduce to max(maxSteps, SPORTS_SOME_TIME_MIN_STEPS). With the 300 and 2000
    * in the comment below, 120 gives 300, 1500 gives 1500 and 5000 gives 5000. The result goes
    * into a static field of Utils, so every chart's height scale changes with it.
    */
   public void setMaxTodaySteps(int maxSteps){
        mMaxTodaySteps = maxSteps;
        //最大步数为300以下时，取300步为主,或者最大步数为300以上
        //2000以下时，取大步数，2000以上时，取最大步数
       if(mMaxTodaySteps <= Utils.SPORTS_SOME_TIME_MIN_STEPS){
           Utils.mSportsSomeTimeMaxSteps = Math.max(mMaxTodaySteps, Utils.SPORTS_SOME_TIME_MIN_STEPS);
       } else if (mMaxTodaySteps <= Utils.SPORTS_SOME_TIME_MAX_STEPS){
           Utils.mSportsSomeTimeMaxSteps = Math.min(mMaxTodaySteps, Utils.SPORTS_SOME_TIME_MAX_STEPS);
       }else{
           Utils.mSportsSomeTimeMaxSteps = Math.max(mMaxTodaySteps, Utils.SPORTS_SOME_TIME_MAX_STEPS);
       }
       
       Log.d(TAG, "mMaxTodaySteps: " + mMaxTodaySteps);
       Log.d(TAG, "Utils.mSportsSomeTimeMaxSteps: " + Utils.mSportsSomeTimeMaxSteps);
    }
    
    /**
     * Same rule as setMaxTodaySteps, but the bounds are the calories Utils.getRunCalories computes
     * for the two step limits. The effective scale is max(maxCalories, calories of the lower step
     * limit), stored statically in Utils.
     */
    public void setMaxTodayCalories(int maxCalories){
      mMaxTodayCalories = maxCalories;
      
      Log.d(TAG, "mMaxTodayCalories: " + mMaxTodayCalories);
      int caloriesOf300Steps = Utils.getRunCalories(Utils.SPORTS_SOME_TIME_MIN_STEPS);
      int caloriesOf2000Steps = Utils.getRunCalories(Utils.SPORTS_SOME_TIME_MAX_STEPS);
      
        if(mMaxTodayCalories <= caloriesOf300Steps){
            Utils.mSportsSomeTimeMaxCalories = Math.max(mMaxTodayCalories, caloriesOf300Steps);
        } else if (mMaxTodayCalories <= caloriesOf2000Steps){
            Utils.mSportsSomeTimeMaxCalories = Math.min(mMaxTodayCalories, caloriesOf2000Steps);
        } else {
            Utils.mSportsSomeTimeMaxCalories = Math.max(mMaxTodayCalories, caloriesOf2000Steps);
        }
   }

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	public void setEmptyStepsText(String text) {
		mEmptyStepsText = text;
	}

	public void draw(Canvas canvas) {
    
		if (mInitInfo) {
			drawAxis(canvas);
		}
		
	}
    
	/**
	 * Maps steps linearly onto the canvas height minus the room kept for the bubble icon, against
	 * the shared Utils maximum. For example, height 400, bubble 40, maximum 300 and 150 steps give
	 * 360 / 300 * 150 = 180 px.
	 */
	protected float getStepsToHeight(int steps) {
		return (float) (((mCanvasHeight - mBubbleIconHeight) / ((double) Utils.mSportsSomeTimeMaxSteps)) * steps);
	}

	/**
	 * Same linear mapping as getStepsToHeight, scaled against the shared calorie maximum instead.
	 */
	protected float getCaloriesToHeight(int calories) {
		return (float) (((mCanvasHeight - mBubbleIconHeight) / ((double) Utils.mSportsSomeTimeMaxCalories)) * calories);
	}
	
	/**
	 * Draws the baseline at the canvas height, then mXCutupCount + 1 ticks hanging below it. Every
	 * mXShowCutupCount-th tick is long and gets a label. For example, 24 segments shown every 6
	 * put long ticks at 0, 6, 12, 18 and 24 and read labels 0 to 4, so mXLabels needs at least
	 * mXCutupCount / mXShowCutupCount + 1 entries. A zero show count throws on the modulo.
	 */
	protected void drawAxis(Canvas canvas) {
	    
		canvas.drawLine(0, mCanvasHeight, mCanvasWidth, mCanvasHeight, mPaint);
        Log.d(TAG, "mCanvasWidth: " + mCanvasWidth);
		Log.d(TAG, "mCanvasWidth: " + mCanvasWidth);
		Log.d(TAG, "mXCutupCount: " + mXCutupCount);
		Log.d(TAG, "mXShowCutupCount: " + mXShowCutupCount);
		int graduatePixel = mGraduateSmall;
		for (int i = 0; i <= mXCutupCount; i++) {
			if (i % mXShowCutupCount == 0) {
				graduatePixel = mGraduateLong;
			} else {
				graduatePixel = mGraduateSmall;
			}
			canvas.drawLine(mOffsetXToScreen + (i * mXScaleLen), mCanvasHeight, mOffsetXToScreen + (i * mXScaleLen),
					mCanvasHeight + graduatePixel, mPaint);
			if (i % mXShowCutupCount == 0) {
				// The baseline is placed one text size below the long tick, so the label clears
				// the tallest tick.
				canvas.drawText(mXLabels[(i / mXShowCutupCount)], mOffsetXToScreen + (i * mXScaleLen),
						mCanvasHeight + mTextSize + mGraduateLong, mGraduateTextPaint);
			} 
	   }
	}

	/**
	 * draw in this class never calls these hooks; subclasses decide when the bars and the
	 * empty-state text are drawn.
	 */
	protected abstract void drawBarChart(Canvas canvas);
	protected abstract void drawEmptyStepsText(Canvas canvas);
	
	/**
	 * Subclasses draw this with mDottedLinePaint, which the constructor sets to a 2 px stroke in
	 * the large-circle colour.
	 */
	protected abstract void drawDottedLine(Canvas canvas, int x, int y);
}
