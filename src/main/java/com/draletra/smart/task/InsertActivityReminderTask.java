/*
 * Keeps a single activity-reminder record. It counts the stored rows, clears them, inserts the
 * given info, closes the database and returns mTaskId.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.ActivityReminderInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class InsertActivityReminderTask extends BaseAsyncTask{
	
	private static final String TAG = "InsertActivityReminderTask";
	private DBAdapter mDB;
	private String mTaskId;
	private ActivityReminderInfo mInfo;
	
	public InsertActivityReminderTask(Context context, String taskId, ActivityReminderInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryActivityReminderInfo();
		// A null cursor is counted as zero rows. The count is used only to decide whether the
		// delete runs.
		int count = cursor == null ? 0 : cursor.getCount();
		cursor.close();
		Log.d(TAG, "count: " + count);
		// The delete runs only when rows exist.
		if (count != 0) {
			long result = mDB.deleteActivityReminderInfo();
			Log.d(TAG, "result: " + result);
		}
		// Whatever was there before, the table ends up holding just this insert. Its result is not
		// checked, so mTaskId is returned in every case.
		mDB.insertActivityReminderInfo(mInfo);
		mDB.close();
		return mTaskId;
	}

}
