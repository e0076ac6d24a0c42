/*
 * Shows a swipeable series of full-screen tip pages, each a picture above a line of text, under a
 * row of dots whose highlighted dot follows the current page. onCreate builds the dots and pages
 * in code, gives the prebuilt pages to a pager adapter and listens for page changes. Only the last
 * page hides the dots and shows the start button and checkbox row; the button opens the main
 * activity, and the checkbox stores 1 or 0 under "is_tips_prompt". bindWidgets must run first,
 * because setImgPoints fills the dot container it finds and setImgTips reads the strings it loads.
 */
package com.draletra.smart;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draletra.smart.util.Utils;

public class TipsActivity extends Activity implements ViewPager.OnPageChangeListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "TipsActivity";

	private ViewPager mViewPager;
	/**
	 * One dot per page, with the index matching the page position; setImageBackground swaps their
	 * drawables.
	 */
	private ImageView[] mImgPoints;
	/**
	 * Root view of each page, built once in setImgTips; the adapter attaches and detaches these
	 * same instances instead of creating new ones.
	 */
	private LinearLayout[] mViews;
	private ImageView[] mImgTips;
	private String[] mStrArray;
	private Button mBtnStart;
	private View mCheckBoxView;
	private ViewGroup mViewGroup;

	/**
	 * The length of this array fixes the number of pages and dots, nine here; the tips string
	 * array needs at least as many entries, since setImgTips reads it by page index.
	 */
	private int[] mImgIdArray = new int[] { R.drawable.tips1, R.drawable.tips2,
			R.drawable.tips3, R.drawable.tips4, R.drawable.tips5,
			R.drawable.tips6, R.drawable.tips7, R.drawable.tips8,
			R.drawable.tips9 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tips_layout);

		int themeColor = getResources().getColor(R.color.actionbar_bg);
		Utils.setNavigationBarStyle(this, themeColor);

		ActionBar actionbar = this.getActionBar();
		actionbar.hide();

		bindWidgets();
		setImgPoints();

		setImgTips();

		mViewPager.setAdapter(new CustomAdapter());
		mViewPager.setOnPageChangeListener(this);
		// Highlights dot 0 directly, so the first page shows a selected dot before any swipe.
		setImageBackground(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		int length = mImgTips.length;
		// With nine pages, only position 8 shows the start button and checkbox row; INVISIBLE
		// keeps the dots' space, so the layout does not shift.
		if (position == length - 1) {
			mBtnStart.setVisibility(View.VISIBLE);
			mViewGroup.setVisibility(View.INVISIBLE);
			mCheckBoxView.setVisibility(View.VISIBLE);
		} else {
			mBtnStart.setVisibility(View.INVISIBLE);
			mViewGroup.setVisibility(View.VISIBLE);
			mCheckBoxView.setVisibility(View.INVISIBLE);
		}
		// getCount equals the number of pages, so position is already in range and the modulo
		// leaves it unchanged, e.g. 3 % 9 = 3.
		setImageBackground(position % mImgTips.length);
	}

	private class CustomAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		/**
		 * Removes the same instance that instantiateItem added, so it can be attached again when
		 * the page comes back into range.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews[position
					% mViews.length]);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(mViews[position % mViews.length],
					0);

			return mViews[position % mViews.length];
		}
	}

	/**
	 * bindWidgets: bind view widgets and init widgets.
	 */
	private void bindWidgets() {

		mViewGroup = (ViewGroup) findViewById(R.id.viewGroup);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);

		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnStart.setOnClickListener(this);

		CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox);
		checkbox.setOnCheckedChangeListener(this);

		mCheckBoxView = (RelativeLayout) findViewById(R.id.donot_prompt_view);

		// Only when Utils reports a navigation bar are the bottom insets of the checkbox row
		// adjusted.
		boolean hasNavigationBar = Utils.checkDeviceHasNavigationBar(this);
		if (hasNavigationBar) {
			Utils.setBottomInsets(this, mCheckBoxView);
		}

		mStrArray = getResources().getStringArray(R.array.tips);
	}

	/**
	 * setImgPoints: set image points number.
	 */
	private void setImgPoints() {

		int length = mImgIdArray.length;
		mImgPoints = new ImageView[mImgIdArray.length];

		for (int i = 0; i < length; i++) {

			ImageView image = new ImageView(TipsActivity.this);

			// The LinearLayout params passed to addView below replace these.
			image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			mImgPoints[i] = image;

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// Margins are raw pixels, giving a 10 px gap between neighbouring dots.
			params.leftMargin = 5;
			params.rightMargin = 5;
			mViewGroup.addView(image, params);
		}
	}

	/**
	 * setImgTips: set tips images and tips string and show it.
	 */
	private void setImgTips() {

		int length = mImgIdArray.length;
		mImgTips = new ImageView[length];
		mViews = new LinearLayout[length];

		// Page sizes come from the display: the picture area takes 60% of the height and the text
		// area takes the rest, with the text padded down by 10% of its area; e.g. a height of 1920
		// px gives 1152, 768 and 76 px.
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int heightImage = (int) (height * 0.6);
		int heightStr = height - heightImage;
		int strMarginTop = (int) (heightStr * 0.1);

		for (int i = 0; i < length; i++) {

			mViews[i] = new LinearLayout(this);
			mViews[i].setOrientation(LinearLayout.VERTICAL);

			// area of each images
			LinearLayout linearImage = new LinearLayout(this);
			LinearLayout.LayoutParams img_params = new LinearLayout.LayoutParams(
					width, heightImage);
			linearImage.setLayoutParams(img_params);
			linearImage.setBackgroundColor(Color.argb(0xff, 0xcc, 0xcc, 0xcc));
			linearImage.setGravity(Gravity.CENTER);

			ImageView image = new ImageView(this);
			image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			mImgTips[i] = image;

			image.setImageResource(mImgIdArray[i]);
			linearImage.addView(image);

			// area of each text
			LinearLayout linearText = new LinearLayout(this);
			LinearLayout.LayoutParams txt_params = new LinearLayout.LayoutParams(
					width, heightStr);
			linearText.setLayoutParams(txt_params);

			int color = getResources().getColor(R.color.actionbar_bg);
			linearText.setBackgroundColor(color);

			linearText.setGravity(Gravity.CENTER_HORIZONTAL);

			TextView txtview = new TextView(this);
			txtview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Reading the strings by page index throws ArrayIndexOutOfBoundsException if the tips
			// array is shorter than mImgIdArray.
			txtview.setText(mStrArray[i]);
			txtview.setTextColor(Color.WHITE);
			txtview.setPadding(0, strMarginTop, 0, 0);

			linearText.addView(txtview);

			mViews[i].setGravity(Gravity.CENTER_HORIZONTAL);
			// The same params are passed again here, so each page stacks a width-by-heightImage
			// block over a width-by-heightStr block.
			mViews[i].addView(linearImage, img_params);
			mViews[i].addView(linearText, txt_params);
		}
	}

	private void setImageBackground(int selectedItem) {

		// mImgTips and mImgPoints are both sized from mImgIdArray, so this length covers every
		// dot; an index outside 0..8 leaves all dots in the normal state.
		int length = mImgTips.length;
		for (int i = 0; i < length; i++) {
			if (i == selectedItem) {
				mImgPoints[i].setImageResource(R.drawable.tips_point_selected);
			} else {
				mImgPoints[i].setImageResource(R.drawable.tips_point_normal);
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_start:

			Intent intent = new Intent();
			intent.setClass(TipsActivity.this, SmartWearMainActivity.class);
			// CLEAR_TOP removes any activities above an existing main activity in the task, and
			// finish then drops this screen, so Back does not return to the tips.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TipsActivity.this.startActivity(intent);
			TipsActivity.this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// Runs on every toggle, writing 1 when checked and 0 when not.
		int value = isChecked ? 1 : 0;
		Utils.saveValueToSharedpreference(TipsActivity.this, "is_tips_prompt",
				value);
	}
}
