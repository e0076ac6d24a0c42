package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.ArrayList;

/**
 * Fills the caller's list with every stored event alarm. Returns the task id when any exist and
 * "fail" otherwise.
 */
public class QueryEventAlarmTask extends BaseAsyncTask{
	
	private static final String TAG = "QueryEventAlarmTask";
	private DBAdapter mDB;
	private String mTaskId;
	private ArrayList<EventAlarmInfo> mEventAlarmInfo;
	
	public QueryEventAlarmTask(Context context, String taskid, ArrayList<EventAlarmInfo> mEventAlarmInfo, DBEventListener listener) {
		super(listener);
		mTaskId = taskid;
		this.mEventAlarmInfo = mEventAlarmInfo;
		mDB = new DBAdapter(context);
	}
	
	@Override
	protected String doInBackground(Void... mVoid) {
		mDB.open();
		Cursor iCursor = mDB.queryEventAlarmInfo();
		int count = iCursor == null ? 0 : iCursor.getCount();
		// 数据库中有数据
		if (count != 0) {
			// The list is cleared only when rows exist. On "fail" its previous contents are left
			// as they were, so the caller should check the result string.
			mEventAlarmInfo.clear();
			while (iCursor.moveToNext()) {
				EventAlarmInfo mInfo = new EventAlarmInfo();
				int eventTime = iCursor.getInt(iCursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME));
				String eventName = iCursor.getString(iCursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME));
				String repeatDays = iCursor.getString(iCursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS));
				mInfo.setEventTime(eventTime);
				mInfo.setEventName(eventName);
				mInfo.setRepeatDays(repeatDays);
				mEventAlarmInfo.add(mInfo);
			}
			mDB.close();
			return mTaskId;
		} else {
			mDB.close();
			return "fail";
		}
	}

}
