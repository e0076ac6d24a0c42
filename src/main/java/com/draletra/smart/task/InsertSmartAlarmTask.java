/*
 * Keeps one smart-alarm record. When the query finds stored rows they are deleted, then the given
 * info is inserted and mTaskId is returned.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.SmartAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class InsertSmartAlarmTask extends BaseAsyncTask{
	
	private static final String TAG = "InsertSmartAlarmTask";
	private DBAdapter mDB;
	private String mTaskId;
	private SmartAlarmInfo mInfo;
	
	public InsertSmartAlarmTask(Context context, String taskId, SmartAlarmInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.querySmartAlarmInfo();
		// A null cursor counts as zero rows, which skips the delete and goes straight to the
		// insert.
		int count = cursor == null ? 0 : cursor.getCount();
		Log.d(TAG, "count: " + count);
		if (count != 0) {
			long result = mDB.deleteSmartAlarmInfo();
			Log.d(TAG, "result: " + result);
		}
		// The insert result is not examined, so mTaskId is returned regardless.
		mDB.insertSmartAlarmInfo(mInfo);
		mDB.close();
		return mTaskId;
	}

}
