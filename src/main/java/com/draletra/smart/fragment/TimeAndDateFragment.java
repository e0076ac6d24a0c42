/*
 * Shows and edits a device's 12/24-hour time format and its date format through the shared
 * BtManager. When the view is created, label strings are loaded from resources first, then the
 * switch and the two text views are filled from BtManager's current values. Tapping the date row
 * opens a full-width dialog listing the formats. Picking a format, or toggling the switch, updates
 * the text at once but writes to BtManager only while isSppReady() is true. mDateFormatType
 * indexes date_formats and is shared by the screen text, the dialog's highlighting and the item
 * click handler, so that array's order must match positions 0, 1 and 2.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.view.ImageSwitch;

/**
 * Time and date display fragment
 * 
 */
public class TimeAndDateFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "TimeAndDateFragment";

	private Context mContext;
	private BtManager mBtManager;

	private ImageSwitch mImgSwitch;
	private TextView mTxtTimeFormat12Or24;
	private TextView mTxtDateFormat;

	private Dialog mDialog;
	private ListView mListView;
	private DateFormatAdapter mAdapter;
	private String[] mStrDateFormats;
	private String mStrTimeFormat12;
	private String mStrTimeFormat24;
	private int mColorSelected;
	/**
	 * Index of the current date format in mStrDateFormats: 0 for mm/dd/yyyy, 1 for yyyy/mm/dd and
	 * 2 for anything else.
	 */
	private int mDateFormatType;

	/**
	 * True only while bindWidgets sets the switch from stored values, so that onCheckedChanged
	 * does not send that value back to the device.
	 */
	private boolean mIsDefault;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for resource lookups, inflation and the dialog; showDialog casts it back to
		// Activity to read the display height.
		mContext = activity;
		ActionBar actionbar = activity.getActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(R.layout.time_and_date_actionbar);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBtManager = BtManager.getInstance();

		// init must run before bindWidgets, because bindWidgets reads the format strings that init
		// loads.
		init();

		View view = inflater.inflate(R.layout.time_and_date, null);
		bindWidgets(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Initialization data
	 */
	private void init() {
		Resources rs = mContext.getResources();
		mStrDateFormats = rs.getStringArray(R.array.date_formats);
		mStrTimeFormat12 = rs.getString(R.string.time_format_summary_12);
		mStrTimeFormat24 = rs.getString(R.string.time_format_summary_24);
		mColorSelected = rs.getColor(R.color.actionbar_bg);
	}

	/**
	 * Interface components
	 * 
	 * @param view
	 */
	private void bindWidgets(View view) {
		View dateView = view.findViewById(R.id.date_format_view);
		dateView.setOnClickListener(this);

		mImgSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
		mImgSwitch.setOnCheckedChangeListener(this);
		mTxtTimeFormat12Or24 = (TextView) view
				.findViewById(R.id.txt_time_format_12_or_24);
		mTxtDateFormat = (TextView) view.findViewById(R.id.txt_date_format);

		boolean isTimeFormat24 = mBtManager.getSocketTimeFormat24();
		// The flag brackets setChecked so that the switch's callback only logs and sends for real
		// user toggles; the text is set directly on the line after.
		mIsDefault = true;
		updateTxtTimeFormat(isTimeFormat24);
		mImgSwitch.setChecked(isTimeFormat24);
		mIsDefault = false;
		// date format
		mDateFormatType = getDateTimeFormat();
		// Index 2 is reachable here, so the date_formats array needs at least three entries.
		mTxtDateFormat.setText(mStrDateFormats[mDateFormatType]);
	}

	private void updateTxtTimeFormat(boolean isTimeFormat24) {
		if (isTimeFormat24) {
			mTxtTimeFormat12Or24.setText(mStrTimeFormat24);
		} else {
			mTxtTimeFormat12Or24.setText(mStrTimeFormat12);
		}
	}

	private int getDateTimeFormat() {
		String format = mBtManager.getSocketDateFormat();
		int type;
		// Matching is exact and case-sensitive; null or any other string, such as "dd/mm/yyyy",
		// falls through to type 2.
		if ("mm/dd/yyyy".equals(format)) {
			type = 0;
		} else if ("yyyy/mm/dd".equals(format)) {
			type = 1;
		} else {
			type = 2;
		}
		return type;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.date_format_view: {
			showDialog();
		}
			break;
		}
	}

	/**
	 * Displays the dialog box
	 */
	private void showDialog() {
		// A new dialog, list and adapter are built when none exists yet or when the existing one
		// is showing; otherwise the existing dialog is reused and only refreshed.
		if (null == mDialog || mDialog.isShowing()) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.date_format_dialog_view, null);
			mListView = (ListView) view.findViewById(R.id.listview);
			mAdapter = new DateFormatAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);

			mDialog = new Dialog(mContext, R.style.DateDialogStyle);
			String title = mContext.getString(R.string.time_and_date);
			mDialog.setTitle(title);
			mDialog.setContentView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			Window window = mDialog.getWindow();
			window.setWindowAnimations(R.style.dialog_animstyle);
			WindowManager.LayoutParams windowParams = window
					.getAttributes();
			windowParams.x = 0;
			// Offsets the window vertically by the full display height; together with MATCH_PARENT
			// width, this makes the dialog span the screen width.
			windowParams.y = ((Activity) mContext).getWindowManager()
					.getDefaultDisplay().getHeight();
			windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// Pushes the edited attributes to the dialog window, since they were changed on the
			// params object after it was fetched.
			mDialog.onWindowAttributesChanged(windowParams);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
		} else {
			// Refreshes the rows so the highlight follows any mDateFormatType set since the dialog
			// was last shown.
			mAdapter.notifyDataSetChanged();
			mDialog.show();
		}
	}

	/**
	 * Hide the dialog box
	 */
	private void dismissDialog() {
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stored before anything else so that reopening the dialog highlights this row, even if
		// nothing is sent below.
		mDateFormatType = position;
		dismissDialog();
		mTxtDateFormat.setText(mStrDateFormats[position]);
		// When not ready, the screen shows the new choice but the device keeps its old one.
		// Position 2 sends "dd/mm/yyyy", which getDateTimeFormat maps back to 2.
		if (mBtManager.isSppReady()) {
			if (position == 0) {
				mBtManager.setSocketDateFormat("mm/dd/yyyy");
			} else if (position == 1) {
				mBtManager.setSocketDateFormat("yyyy/mm/dd");
			} else {
				mBtManager.setSocketDateFormat("dd/mm/yyyy");
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Skips the programmatic change made in bindWidgets; only user toggles update the label
		// and reach the device.
		if (!mIsDefault) {
			Log.d(TAG, "isChecked: " + isChecked);
			updateTxtTimeFormat(isChecked);
			if (mBtManager.isSppReady()) {
				mBtManager.setSocketTimeFormat24(isChecked);
			}
		}
	}

	/**
	 * The type of time and date display list adapter
	 * 
	 */
	private class DateFormatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns 0 if init has not loaded the array yet, so an empty list shows instead of a
			// null dereference.
			return null == mStrDateFormats ? 0 : mStrDateFormats.length;
		}

		@Override
		public Object getItem(int position) {
			return mStrDateFormats[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Reuses the recycled row when given one and takes its cached child views from the
			// tag, avoiding repeated findViewById calls.
			View view = convertView;
			if (null == view) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.date_format_dialog_item, null);
				viewHolder.imgPrompt = (ImageView) view
						.findViewById(R.id.img_prompt);
				viewHolder.txtDateFormat = (TextView) view
						.findViewById(R.id.txt_date_format);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.txtDateFormat.setText(mStrDateFormats[position]);
			// The current format is drawn in the selected colour, and every other row uses the
			// normal title colour.
			if (position == mDateFormatType) {
				viewHolder.txtDateFormat.setTextColor(mColorSelected);
			} else {
				viewHolder.txtDateFormat.setTextColor(mContext.getResources()
						.getColor(R.color.time_date_txt_title));
			}
			return view;
		}

	}

	/**
	 * Cache component
	 */
	private class ViewHolder {
		private ImageView imgPrompt;
		private TextView txtDateFormat;
	}

}
