/*
 * Reads the step records between a start date and an end date into the caller's list. Only each
 * row's sports type and step count are kept. It returns mTaskId when the range has rows and "fail"
 * when it has none.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.List;

public class QueryOneMonthDetailsTask extends BaseAsyncTask {

	private static final String TAG = "QueryOneMonthDetailsTask";

	private DBAdapter mDB;
	private String mTaskId;
	private Context mContext;
	private List<StepsInfo> mList;
	/**
	 * Both bounds are passed unchanged to queryOneMonthSteps, which decides whether the ends of
	 * the range are included.
	 */
	private long mStartDate;
	private long mEndDate;
	/**
	 * The cursor is held in a field but is opened and closed within a single doInBackground call.
	 */
	private Cursor mCursor;

	public QueryOneMonthDetailsTask(Context context, String taskId, List<StepsInfo> list, long start, long end, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		this.mList = list;
		this.mStartDate = start;
		this.mEndDate = end;
		mDB = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		mCursor = mDB.queryOneMonthSteps(mStartDate, mEndDate);
		int count = (mCursor == null ? 0 : mCursor.getCount());
		Log.d(TAG, "count: " + count);
		if (count != 0) {
			// Each row yields one StepsInfo. Only sports type and steps are set; other fields keep
			// their StepsInfo defaults. Entries are appended without clearing the list.
			while (mCursor.moveToNext()) {
				StepsInfo info = new StepsInfo();
				int sportsType = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE));
				int steps = mCursor.getInt(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS));
				info.setSportsType(sportsType);
				info.setSteps(steps);
				mList.add(info);
			}
			if (mCursor != null) {
				mCursor.close();
			}
			mDB.close();
			return mTaskId;
		} else {
			if (mCursor != null) {
				mCursor.close();
			}
			mDB.close();
			// On this path nothing is added, so the list keeps whatever it held before.
			return "fail";
		}
	}

}
