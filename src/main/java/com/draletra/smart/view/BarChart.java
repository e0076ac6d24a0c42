/*
 * Draws an hourly bar chart of StepsInfo records on top of Chart, in steps mode or calories mode
 * as chosen by the shared Utils.mCurStepsOrCalories. drawBarChart places each non-zero record at
 * an x inside its hour slot, draws a vertical bar up from the bottom edge, and labels any bar
 * equal to the day's maximum. drawDottedLine draws a dashed guide at a given x and a bubble
 * showing the value of the bar under it, or 0 when there is none. The helper methods write shared
 * fields (paint, bar top, label text and positions) that the drawing calls read right after.
 */
package com.draletra.smart.view;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;

import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.util.Utils;

public class BarChart extends Chart {
	
	private static final String TAG = "BarChart";
	private static final int CALORIES_OFFSET = 20;
	private static final int CALORIES_MIN_OFFSET = 10;
	private String mDrawableText = "";
	private float mBarchartStartY, mBarchartY;
	private Paint mPaint;

	/**
	 * This chart draws no empty-state text.
	 */
	@Override
	protected void drawEmptyStepsText(Canvas canvas) {	
	}

	@Override
	protected void drawBarChart(Canvas canvas) {	
		int len = 0;
		if (mStepsList == null) {
			len = 0;
		} else {
			len = mStepsList.size();
		}
		for (int i = 0; i < len; i++) {
			StepsInfo info = mStepsList.get(i);
			int steps = info.getSteps();
			int calories = info.getCalories();
			
			// Zero-step records get no bar and no max label, even in calories mode.
			if(steps == 0){
				continue;
			}
			
			float stepsX = 0;
			// Records in the first half hour sit just right of the hour line; the rest sit just
			// left of the next one. With offset 40, scale 30, graduate offset 8 and hour 2, x is
			// 108 in the first half and 122 in the second.
			if(info.isInFirstHalfHour()){
				stepsX = mOffsetXToScreen + info.getHour() * mXScaleLen + mGraduateOffset;
			}else{
				stepsX = mOffsetXToScreen + (info.getHour() + 1) * mXScaleLen - mGraduateOffset;
			}
			// This call must come before drawLine, because it sets both mPaint and mBarchartStartY
			// for this record.
			setBarchart(canvas, stepsX, info);
			canvas.drawLine(stepsX, mCanvasHeight, stepsX, mBarchartStartY, mPaint);
			// 0 = steps mode, 1 = calories mode
			if(Utils.mCurStepsOrCalories == Utils.STEPS && steps == mMaxTodaySteps
					|| Utils.mCurStepsOrCalories == Utils.CALORIES && calories == mMaxTodayCalories){
				// The label baseline sits 2 px above the bar top. If several bars tie the maximum,
				// each one gets a label.
				mMaxStepsY = (int) (mCanvasHeight - mBarchartY - 2.0f);
				setMaxSteps(canvas,stepsX);
				canvas.drawText(mMaxText, mMaxStepsStartX, mMaxStepsStartY, mTextPaint);
			}
			
		}
	}
	
	private float mDrawableLeft, mDrawableTop;
	private float mDrawableStartX, mDrawableStartY;
	private int mDrawableWidth, mDrawableHeight;
	private float mDrawableTextWidth;
	private int mTextHeight;

	private String mMaxText = "";
	private float mMaxStepsStartX, mMaxStepsStartY;
	private int mMaxStepsY;
	@Override
	protected void drawDottedLine(Canvas canvas, int x, int y) {
		Path path = new Path();
		// An x inside the left or right screen margin draws nothing at all, neither the line nor
		// the bubble.
		if(x < mOffsetXToScreen || x > mCanvasWidth - mOffsetXToScreen){
			return;
		}
		path.moveTo(x, mCanvasHeight);
		path.lineTo(x, mBubbleIconHeight);

		// The dash pattern is 3 px on and 1 px off, starting 1 px into the pattern.
		PathEffect effects = new DashPathEffect(new float[] { 3, 1, 3, 1 }, 1);
		mDottedLinePaint.setPathEffect(effects);
		canvas.drawPath(path, mDottedLinePaint);
		
		boolean found = false;
		int len = 0;
		if (mStepsList == null) {
			len = 0;
		} else {
			len = mStepsList.size();
		}
		for (int i = 0; i < len; i++) {
			StepsInfo info = mStepsList.get(i);
			float stepsX = 0;
			if(info.isInFirstHalfHour()){
				stepsX = mOffsetXToScreen + info.getHour() * mXScaleLen + mGraduateOffset;
			}else{
				stepsX = mOffsetXToScreen + (info.getHour() + 1) * mXScaleLen - mGraduateOffset;
			}
			// The hit test spans half a bar width on each side, flooring the left edge and
			// rounding the right. With stepsX 108 and width 10, that is 103 to 113. The first
			// match in list order wins.
			if(x >= Math.floor(stepsX - mBarChartWidth / 2) && x <= Math.round(mBarChartWidth / 2 + stepsX)){
				found = true;
				setDrawable(canvas, x, info);
				drawThumbBitmap(canvas, x, mDrawableTextWidth);
				canvas.drawText(mDrawableText, mDrawableStartX, mDrawableStartY, mTextPaint);
				break;
			}
		}
		// When no bar lies under x, the bubble shows "0" centred on x.
		if(!found){
			int steps = 0;
			String strSteps = Integer.toString(steps);
			float width = mTextPaint.measureText(strSteps);
			drawThumbBitmap(canvas, x, width);	
			canvas.drawText(Integer.toString(steps), x - width / 2, mDrawableStartY, mTextPaint);
		}
	}
	

	/**
	 * Sizes the bubble to the text width plus padding on each side and places it above
	 * mBubbleIconHeight. It also sets mDrawableStartY, which both callers use as the text
	 * baseline.
	 */
	private void drawThumbBitmap(Canvas canvas, float x, float width) {
		mDrawableLeft = x - width / 2 - mDrawablePadding;
		mDrawableTop = mBubbleIconHeight - mStepsTextSize - mDrawablePadding * 2;
		mDrawableWidth = (int)(width + mDrawablePadding * 2);
		mDrawableHeight = mStepsTextSize + mDrawablePadding * 2;
		mTextHeight = mBubbleIconHeight - mDrawableHeight / 2 + mDrawableOffset;
		mDrawableStartY = mTextHeight;

		drawThumbBitmap(canvas, mDrawable, mDrawableLeft, mDrawableTop, mDrawableWidth, mDrawableHeight);
	}

	private void drawThumbBitmap(Canvas canvas, Drawable drawable, float px, float py, int width, int height) {
		drawable.setBounds((int)px, (int)py, (int)(width + px), (int)(height + py));
		drawable.draw(canvas);
	}
	
	private void setBarchart(Canvas canvas, float stepsX, StepsInfo info) {
		int steps = info.getSteps();
		int calories = info.getCalories();
		float barChartY = 0; 
		if(Utils.mCurStepsOrCalories == Utils.STEPS){
			barChartY = this.getStepsToHeight(steps);
			mPaint = mBarChartPaint;
		}else{
			// In calories mode, values below 1 are drawn at the height getStepsToHeight gives for
			// 10.
			if(calories < 1){
				barChartY = this.getStepsToHeight(10);
			}else{
				barChartY = this.getCaloriesToHeight(calories);
			}
			mPaint = mCaloriesPaint;
		}
		mBarchartY = barChartY;
		mBarchartStartY = mCanvasHeight - barChartY;
	}

	private void setMaxSteps(Canvas canvas, float stepsX) {
		mMaxStepsStartY = mMaxStepsY;
		if(Utils.mCurStepsOrCalories == Utils.STEPS){
			String strMaxSteps = Integer.toString(mMaxTodaySteps);
			mMaxText = strMaxSteps + mStrStepsUnit;
		}else{
			String strMaxCalories = "";
			// Calorie values below 1 are shown as "<1".
			if(mMaxTodayCalories < 1){
				strMaxCalories = "<1";
			}else{
				strMaxCalories = Integer.toString(mMaxTodayCalories);
			}
			mMaxText = strMaxCalories + mStrCaloriesUnit;
		}
		float width = mTextPaint.measureText(mMaxText);
		// mTextPaint keeps this colour for any text drawn with it afterwards, including the bubble
		// text.
		mTextPaint.setColor(mMaxTxtColor);
		mMaxStepsStartX = stepsX -width / 2;
	}

	/**
	 * stepsX receives the x passed to drawDottedLine, so the bubble text is centred on that x
	 * rather than on the bar.
	 */
	@SuppressWarnings("unused")
	private void setDrawable(Canvas canvas, float stepsX, StepsInfo info) {
		int steps = info.getSteps();
		if(Utils.mCurStepsOrCalories == Utils.STEPS){
			String strSteps = Integer.toString(steps);
			mDrawableText = strSteps;
			mDrawableTextWidth = mTextPaint.measureText(strSteps);
			mDrawableStartX = stepsX - mDrawableTextWidth / 2;
		}else{
			int calories = info.getCalories();
			String strCalories = "";
			if(calories < 1){
				strCalories = "<1";
			}else{
				strCalories = Integer.toString(calories);
			}
			mDrawableText = strCalories;
			mDrawableTextWidth = mTextPaint.measureText(strCalories);
			mDrawableStartX = stepsX - mDrawableTextWidth / 2;
		}
	}
}
