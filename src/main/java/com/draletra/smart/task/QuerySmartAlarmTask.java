/*
 * Reads the stored smart alarm settings into a SmartAlarmInfo that the caller owns. Each cursor
 * row writes the same four fields onto that one object, so when there are several rows the last
 * row's values are the ones that remain. The result is the task id when rows exist. When there are
 * none, the result is "fail" and the object is left untouched.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.SmartAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class QuerySmartAlarmTask extends BaseAsyncTask {
    private static final String TAG = "QuerySmartAlarmTask";
    private String mTaskId;
    private DBAdapter mDB;
    /**
     * The caller's object is filled in place. The task never replaces it, so the caller reads the
     * results from its own reference.
     */
    private SmartAlarmInfo mInfo;

    public QuerySmartAlarmTask(Context context, String taskId, SmartAlarmInfo info,
            DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mInfo = info;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        Cursor cursor = mDB.querySmartAlarmInfo();
        int count = cursor == null ? 0 : cursor.getCount();
        Log.d(TAG, "count: " + count);
        // The repeat days are copied as the stored string, with no parsing.
        if (count != 0) {
            while (cursor.moveToNext()) {
                int isReminder = cursor.getInt(cursor
                        .getColumnIndex(DatabaseColumn.SmartAlarmColumn.COLUMN_IS_REMINDER));
                int alarmTime = cursor.getInt(cursor
                        .getColumnIndex(DatabaseColumn.SmartAlarmColumn.COLUMN_ALARM_TIME));
                int aheadOfTime = cursor.getInt(cursor
                        .getColumnIndex(DatabaseColumn.SmartAlarmColumn.COLUMN_AHEAD_OF_TIME));
                String repeatDays = cursor.getString(cursor
                        .getColumnIndex(DatabaseColumn.SmartAlarmColumn.COLUMN_REPEAT_DAYS));
                Log.d(TAG, "isReminder: " + isReminder);
                Log.d(TAG, "intertalTime: " + alarmTime);
                Log.d(TAG, "startTime: " + aheadOfTime);
                Log.d(TAG, "repeatDays: " + repeatDays);
                mInfo.setReminder(isReminder);
                mInfo.setAlarmTime(alarmTime);
                mInfo.setAheadOfTime(aheadOfTime);
                mInfo.setRepeatDays(repeatDays);
            }
            // Both the cursor and the database are closed before the result is returned on either
            // path.
            cursor.close();
            mDB.close();
        } else {
            cursor.close();
            mDB.close();
            return "fail";
        }
        return mTaskId;
    }

}
