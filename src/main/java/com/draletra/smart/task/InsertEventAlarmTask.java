package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

/**
 * Adds one event alarm next to those already stored. Unlike the import task, nothing is deleted
 * first, and the row count is only logged.
 */
public class InsertEventAlarmTask extends BaseAsyncTask{
	
	private static final String TAG = "InsertEventAlarmTask";
	private DBAdapter mDB;
	private String mTaskId;
	private EventAlarmInfo mInfo;
	
	public InsertEventAlarmTask(Context context, String taskid, EventAlarmInfo mEventAlarmInfo, DBEventListener listener) {
		super(listener);
		mTaskId = taskid;
		mInfo = mEventAlarmInfo;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... mVoid) {
		mDB.open();
		Cursor iCursor = mDB.queryEventAlarmInfo();
		int count = iCursor == null ? 0 : iCursor.getCount();
		iCursor.close();
		Log.d(TAG, "count: " + count);
		mDB.insertEventAlarmInfo(mInfo);
		mDB.close();
		return mTaskId;
	}

}
