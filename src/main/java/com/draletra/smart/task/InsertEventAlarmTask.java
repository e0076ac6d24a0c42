/*
 * Appends one event alarm to the stored table in the background and returns mTaskId. Existing rows
 * are kept: the query here only logs how many rows were present before the insert.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class InsertEventAlarmTask extends BaseAsyncTask{
	
	private static final String TAG = "InsertEventAlarmTask";
	private DBAdapter mDB;
	private String mTaskId;
	private EventAlarmInfo mInfo;
	
	public InsertEventAlarmTask(Context context, String taskId, EventAlarmInfo info, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = info;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryEventAlarmInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		cursor.close();
		Log.d(TAG, "count: " + count);
		// Nothing is deleted first, so each run adds one more row. The insert result is not
		// checked.
		mDB.insertEventAlarmInfo(mInfo);
		mDB.close();
		return mTaskId;
	}

}
