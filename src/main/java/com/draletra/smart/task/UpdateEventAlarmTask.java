/*
 * Writes an EventAlarmInfo to the database for a given time through updateEventAlarm. The event
 * alarm query beforehand is used only to log how many rows exist, and its cursor is closed before
 * the update. The task always returns its id, whatever the row count or the outcome of the update.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class UpdateEventAlarmTask extends BaseAsyncTask {
    private static final String TAG = "UpdateEventAlarmTask";
    private String mTaskId;
    private DBAdapter mDB;
    private EventAlarmInfo mInfo;
    /**
     * This time is passed together with mInfo to updateEventAlarm.
     */
    long time;

    public UpdateEventAlarmTask(Context context, String taskId, long time, EventAlarmInfo info,
	            DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mInfo = info;
        this.time = time;
        mDB = new DBAdapter(context);
        }

        @Override
        protected String doInBackground(Void... params) {
        mDB.open();
        Cursor cursor = mDB.queryEventAlarmInfo();
        int count = cursor == null ? 0 : cursor.getCount();
        // The cursor is closed right after counting, so it is not left open during the update.
        cursor.close();
        Log.d(TAG, "count: " + count);
        mDB.updateEventAlarm(time,mInfo);
            mDB.close();
            return mTaskId;
        }
}
