/*
 * Loads every sleep record stored for one date into a caller-supplied list. The entries keep
 * cursor order, with one SleepInfo per row holding the row's seven columns copied unchanged. On
 * success the result is the task id. If the query returns no rows or a null cursor, the result is
 * "fail" and nothing is added. The cursor and the database are closed on both paths before
 * returning.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.List;

public class QuerySleepTask extends BaseAsyncTask {
    private static final String TAG = "QuerySleepTask";
    private String mTaskId;
    private DBAdapter mDB;
    private Cursor mCursor;
    private List<SleepInfo> mList;
    /**
     * This date is the only query key, passed unchanged to queryOnedaySleep.
     */
    private long mDate;
    
    public QuerySleepTask(Context context, String taskId,
            List<SleepInfo> list, long date, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mList = list;
        mDate = date;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        mCursor = mDB.queryOnedaySleep(mDate);
        // A null cursor counts as zero rows, so it falls into the failure branch.
        int count = mCursor == null ? 0 : mCursor.getCount();
        Log.d(TAG, "count: " + count);
        Log.d(TAG, "mDate: " + mDate);
        if (count != 0) {
            while (mCursor.moveToNext()) {
                Log.d(TAG, "moveToNext.");
                // A new object is created for each row, so list entries never share state.
                SleepInfo info = new SleepInfo();
                long date = mCursor
                        .getLong(mCursor.getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_DATE));
                int stateCount = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_STATE_COUNT));
                int sleepIndex = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_SLEEP_INDEX));
                int sleepType = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_SLEEP_TYPE));
                int startTime = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_START_TIME));
                int endTime = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_END_TIME));
                int sleepQuality = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_SLEEP_QUALITY));
                Log.d(TAG, "date: " + date);
                Log.d(TAG, "startTime: " + startTime);
                Log.d(TAG, "endTime: " + endTime);
                info.setDate(date);
                info.setStateCount(stateCount);
                info.setSleepIndex(sleepIndex);
                info.setSleepType(sleepType);
                info.setStartTime(startTime);
                info.setEndTime(endTime);
                info.setSleepQuality(sleepQuality);
                // Entries are appended to the caller's list and any existing entries are kept.
                mList.add(info);
            }
            // At this point the cursor is non-null because count was non-zero.
            if (mCursor != null) {
                mCursor.close();
            }
            mDB.close();
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
            mDB.close();
            return "fail";
        }
        return mTaskId;
    }

}
