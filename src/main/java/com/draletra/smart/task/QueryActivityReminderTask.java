/*
 * Loads the stored activity-reminder settings into the caller's ActivityReminderInfo. Each row's
 * reminder flag, interval, start and end times and repeat days are copied onto that one object. It
 * returns mTaskId when rows exist and "fail" when the table is empty.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.ActivityReminderInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class QueryActivityReminderTask extends BaseAsyncTask{
	
	private static final String TAG = "QueryActivityReminderTask";
	private DBAdapter mDB;
	private String mTaskId;
	/**
	 * This object is an output parameter: its fields are overwritten in place and no new info
	 * object is created.
	 */
	private ActivityReminderInfo mInfo;
	
	public QueryActivityReminderTask(Context context, String taskId, ActivityReminderInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryActivityReminderInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		Log.d(TAG, "count: " + count);
		// 数据库中有数据
		if (count != 0) {
			// Every row writes into the same mInfo. With several rows only the last row's values
			// remain; with one row that row fills the info.
			while (cursor.moveToNext()) {
				// Column positions are looked up by name on each pass, so the reads do not depend
				// on the column order of the query.
				int isReminder = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_IS_REMINDER));
				int intervalTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_INTERVAL_TIME));
				int startTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_START_TIME));
				int endTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_END_TIME));
				String repeatDays = cursor.getString(cursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_REPEAT_DAYS));
				Log.d(TAG, "isReminder: " + isReminder);
				Log.d(TAG, "intervalTime: " + intervalTime);
				Log.d(TAG, "startTime: " + startTime);
				Log.d(TAG, "endTime: " + endTime);
				Log.d(TAG, "repeatDays: " + repeatDays);
				mInfo.setReminder(isReminder);
				mInfo.setIntervalTime(intervalTime);
				mInfo.setStartTime(startTime);
				mInfo.setEndTime(endTime);
				mInfo.setRepeatDays(repeatDays);
			}
			cursor.close();
			mDB.close();
			return mTaskId;
		} else {
			// On this path mInfo is left exactly as it was passed in.
			cursor.close();
			mDB.close();
			return "fail";
		}
	}

}
