package com.draletra.smart.view.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The items of a WheelView: one TextView per shown string. The item at currentIndex starts in
 * the large text size, the others in the small one; getTextViews hands out every TextView made so
 * far so that the sizes can be changed as the wheel turns.
 */
public class WheelItemAdapter {

	private Context mContext;
	private ArrayList<String> mList;
	private int mCurrentIndex;
	private int mMaxTextSize;
	private int mMinTextSize;
	private ArrayList<View> mTextViews = new ArrayList<View>();
	private ArrayList<Integer> mIndexes = new ArrayList<Integer>();

	public WheelItemAdapter(Context context, ArrayList<String> list, int currentIndex,
			int maxTextSize, int minTextSize) {
		mContext = context;
		mList = list;
		mCurrentIndex = currentIndex;
		mMaxTextSize = maxTextSize;
		mMinTextSize = minTextSize;
	}

	public int getItemsCount() {
		return mList.size();
	}

	public CharSequence getItemText(int index) {
		return index >= 0 && index < mList.size() ? mList.get(index) : null;
	}

	/**
	 * A view for the item, reusing one made before for it when that one is not shown elsewhere.
	 */
	public View getItem(int index, ViewGroup parent) {
		for (int i = 0; i < mTextViews.size(); i++) {
			View view = mTextViews.get(i);
			if (mIndexes.get(i) == index && view.getParent() == null) {
				return view;
			}
		}
		TextView textView = new TextView(mContext);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, 8, 0, 8);
		textView.setText(mList.get(index));
		boolean current = index == mCurrentIndex;
		textView.setTextSize(current ? mMaxTextSize : mMinTextSize);
		textView.setTextColor(current ? Color.argb(255, 59, 187, 193) : Color.argb(255, 192, 192, 192));
		mTextViews.add(textView);
		mIndexes.add(index);
		return textView;
	}

	public ArrayList<View> getTextViews() {
		return mTextViews;
	}
}
