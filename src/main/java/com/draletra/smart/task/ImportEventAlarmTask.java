/*
 * Replaces the whole stored event-alarm table with the given list in the background. It opens the
 * database, deletes the existing rows when there are any, imports mInfo, closes the database and
 * returns mTaskId as the result.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.ArrayList;

public class ImportEventAlarmTask extends BaseAsyncTask{
	
	private static final String TAG = "InsertEventAlarmTask";
	private DBAdapter mDB;
	private String mTaskId;
	private ArrayList<EventAlarmInfo> mInfo;
	
	public ImportEventAlarmTask(Context context, String taskId, ArrayList<EventAlarmInfo> infoList, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		mInfo = infoList;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryEventAlarmInfo();
		// The cursor only supplies a row count. A null cursor or an empty table gives zero, which
		// skips the delete and goes straight to the import.
		int count = cursor == null ? 0 : cursor.getCount();
		cursor.close();
		Log.d(TAG, "count: " + count);
		if (count != 0) {
			long result = mDB.deleteEventAlarmInfo();
			Log.d(TAG, "result: " + result);
		}
		// The import runs on both paths. Its result is not examined, so mTaskId is returned either
		// way.
		mDB.importEventAlarmInfo(mInfo);
		mDB.close();
		return mTaskId;
	}

}
