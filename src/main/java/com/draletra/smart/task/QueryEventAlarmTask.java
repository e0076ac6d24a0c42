/*
 * Reads all stored event alarms into the caller's list, creating one EventAlarmInfo per row with
 * its time, name and repeat days. It returns mTaskId when rows exist and "fail" when there are
 * none.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.ArrayList;

public class QueryEventAlarmTask extends BaseAsyncTask{
	
	private static final String TAG = "QueryEventAlarmTask";
	private DBAdapter mDB;
	private String mTaskId;
	private ArrayList<EventAlarmInfo> mEventAlarmInfo;
	
	public QueryEventAlarmTask(Context context, String taskId, ArrayList<EventAlarmInfo> infoList, DBEventListener listener) {
		super(listener);
		mTaskId = taskId;
		this.mEventAlarmInfo = infoList;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		mDB.open();
		Cursor cursor = mDB.queryEventAlarmInfo();
		// A null cursor is counted as zero rows and takes the "fail" branch without touching the
		// list.
		int count = cursor == null ? 0 : cursor.getCount();
		// 数据库中有数据
		if (count != 0) {
			// The list is cleared only when rows exist. On "fail" it keeps its earlier contents;
			// on success it holds exactly the rows read, in cursor order.
			mEventAlarmInfo.clear();
			while (cursor.moveToNext()) {
				EventAlarmInfo info = new EventAlarmInfo();
				// Each field is found by column name, so the column order returned by
				// queryEventAlarmInfo does not matter.
				int eventTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME));
				String eventName = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME));
				String repeatDays = cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS));
				info.setEventTime(eventTime);
				info.setEventName(eventName);
				info.setRepeatDays(repeatDays);
				mEventAlarmInfo.add(info);
			}
			mDB.close();
			return mTaskId;
		} else {
			mDB.close();
			return "fail";
		}
	}

}
