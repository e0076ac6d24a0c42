package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.ActivityReminderInfo;
import com.draletra.smart.eventinfo.DBEventListener;

/**
 * Loads the stored activity reminder into the caller's mInfo. Returns the task id when a row
 * exists and "fail" when the table is empty or the cursor is null.
 */
public class QueryActivityReminderTask extends BaseAsyncTask{
	
	private static final String TAG = "QueryActivityReminderTask";
	private DBAdapter mDB;
	private String mTaskId;
	private ActivityReminderInfo mInfo;
	
	public QueryActivityReminderTask(Context context, String taskid, ActivityReminderInfo mActivityReminderInfo, DBEventListener listener) {
		super(listener);
		mTaskId = taskid;
		mInfo = mActivityReminderInfo;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... mVoid) {
		mDB.open();
		Cursor iCursor = mDB.queryActivityReminderInfo();
		int count = iCursor == null ? 0 : iCursor.getCount();
		Log.d(TAG, "count: " + count);
		// 数据库中有数据
		if (count != 0) {
			// Each row overwrites the same object, so with several rows mInfo ends up holding the
			// values of the last one.
			while (iCursor.moveToNext()) {
				int isRmeinder = iCursor.getInt(iCursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_IS_REMINDER));
				int intertalTime = iCursor.getInt(iCursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_INTERVAL_TIME));
				int startTime = iCursor.getInt(iCursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_START_TIME));
				int endTime = iCursor.getInt(iCursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_END_TIME));
				String repeatDays = iCursor.getString(iCursor.getColumnIndex(DatabaseColumn.ActivityReminderColumn.COLUMN_REPEAT_DAYS));
				Log.d(TAG, "isRmeinder: " + isRmeinder);
				Log.d(TAG, "intertalTime: " + intertalTime);
				Log.d(TAG, "startTime: " + startTime);
				Log.d(TAG, "endTime: " + endTime);
				Log.d(TAG, "repeatDays: " + repeatDays);
				mInfo.setReminder(isRmeinder);
				mInfo.setIntervalTime(intertalTime);
				mInfo.setStartTime(startTime);
				mInfo.setEndTime(endTime);
				mInfo.setRepeatDays(repeatDays);
			}
			iCursor.close();
			mDB.close();
			return mTaskId;
		} else {
			iCursor.close();
			mDB.close();
			return "fail";
		}
	}

}
