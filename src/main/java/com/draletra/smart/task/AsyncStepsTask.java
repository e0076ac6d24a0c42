/*
 * Reads step rows for a date and end time from the database on a worker thread and appends each
 * one, as a StepsInfo, to a list the caller owns. The result string goes through
 * BaseAsyncTask.onPostExecute to the listener: the task id on success, or "async_steps_fail" when
 * no rows come back.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.List;

public class AsyncStepsTask extends BaseAsyncTask {
    private static final String TAG = "AsyncStepsTask";

    private DBAdapter mDB;
    /**
     * Caller-owned list. Rows are added after whatever it already holds and it is never cleared,
     * so a list holding 2 entries ends with 5 after 3 matching rows.
     */
    private List<StepsInfo> mList;
    private long mDate;
    private String mTaskId;
    private int mEndTime;

    public AsyncStepsTask(Context context, String taskId, List<StepsInfo> list, long date, int endTime, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mList = list;
        mDate = date;
        mEndTime = endTime;
        mListener = listener;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {

        // The adapter is opened here on the worker thread and closed on both return paths below.
        mDB.open();
        Cursor cursor = mDB.queryAsyncSteps(mDate, mEndTime);
        int count = (cursor == null) ? 0 : cursor.getCount();
        Log.d(TAG, "count" + ": " + count);

        // A null cursor counts as zero rows, so both cases end in the fail string rather than the
        // task id, which lets the listener tell an empty result from success.
        if (0 == count) {
            if (cursor != null) {
                cursor.close();
            }
            mDB.close();
            return "async_steps_fail";
        }

        while (cursor.moveToNext()) {
            StepsInfo stepsInfo = new StepsInfo();
            // Column indexes are looked up by name for every row, so the column order in the query
            // does not matter.
            long date = cursor.getLong(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
            int stepsType = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS_TYPE));
            int index = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_INDEX));
            int sportsType = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE));
            int startTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_START_TIME));
            int endTime = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_END_TIME));
            int steps = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS));
            int isAsync = cursor.getInt(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_IS_ASYNC));
            
            Log.d(TAG, "date" + ": " + date);
            Log.d(TAG, "startTime" + ": " + startTime);
            Log.d(TAG, "endTime" + ": " + endTime);
            Log.d(TAG, "steps" + ": " + steps);
            Log.d(TAG, "isAsync" + ": " + isAsync);

            stepsInfo.setDate(date);
            stepsInfo.setStepsType(stepsType);
            stepsInfo.setIndex(index);
            stepsInfo.setSportsType(sportsType);
            stepsInfo.setStartTime(startTime);
            stepsInfo.setEndTime(endTime);
            stepsInfo.setSteps(steps);
            stepsInfo.setIsAsync(isAsync);

            mList.add(stepsInfo);
        }

        if(cursor != null) {
            cursor.close();
        }
        mDB.close();
        return mTaskId;
    }

}
