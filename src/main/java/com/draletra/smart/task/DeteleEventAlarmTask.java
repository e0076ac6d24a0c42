/*
 * Deletes one event alarm on a worker thread through DBAdapter.deleteEventAlarm and reports the
 * task id to the listener as its result.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class DeteleEventAlarmTask extends BaseAsyncTask {
    private static final String TAG = "DeteleEventAlarmTask";
    private DBAdapter mDB;
    private EventAlarmInfo mInfo;
    private String mTaskId;

    public DeteleEventAlarmTask(Context context, String taskId, EventAlarmInfo info, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mInfo = info;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        // The full event alarm table is queried only to log its row count before the delete. The
        // cursor is closed first, so it is not held open across the delete.
        Cursor cursor = mDB.queryEventAlarmInfo();
        int count = (cursor == null) ? 0 : cursor.getCount();
        Log.d(TAG, "count" + ": " + count);
        if (cursor != null) {
            cursor.close();
        }

        mDB.deleteEventAlarm(mInfo);

        mDB.close();
        return mTaskId;
    }

}
