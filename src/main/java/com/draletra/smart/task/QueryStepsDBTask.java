/*
 * Loads step records from the database into a caller-supplied list, one StepsInfo per row in
 * cursor order. mType selects either every stored steps row or only the rows for mDate. On success
 * the result is the task id. The result is "fail" when the selected query yields no rows, a null
 * cursor, or was never run.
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

public class QueryStepsDBTask extends BaseAsyncTask {
    private static final String TAG = "QueryStepsDBTask";
    private String mTaskId;
    private DBAdapter mDB;
    private Cursor mCursor;
    private List<StepsInfo> mList;
    /**
     * This date is used only for the one-day query and is ignored when all steps are requested.
     */
    private long mDate;
    /**
     * This must be QUERY_ALL_STEPS or QUERY_ONE_DAY_STEPS. Any other value runs no query.
     */
    private int mType;
    private DBEventListener mListener;
    
    public QueryStepsDBTask(Context context, String taskId,
            List<StepsInfo> list, long date, int type, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mList = list;
        mDate = date;
        mType = type;
        mListener = listener;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        Log.d(TAG, "mDate: " + mDate);
        Log.d(TAG, "mType: " + mType);
        if (mType == DBEventListener.QUERY_ALL_STEPS) {
            mCursor = mDB.querySteps();
        } else if (mType == DBEventListener.QUERY_ONE_DAY_STEPS) {
            mCursor = mDB.queryOnedaySteps(mDate);
        }
        // With an unrecognised mType, mCursor keeps its default of null, so count is 0 and the
        // task returns "fail".
        int count = mCursor == null ? 0 : mCursor.getCount();
        Log.d(TAG, "count: " + count);
        if (count != 0) {
            while (mCursor.moveToNext()) {
                Log.d(TAG, "moveToNext.");
                // A fresh object is created for each row. The seven columns are copied without
                // conversion.
                StepsInfo info = new StepsInfo();
                long date = mCursor
                        .getLong(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
                int stepsType = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS_TYPE));
                int index = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_INDEX));
                int sportsType = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE));
                int startTime = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_START_TIME));
                int endTime = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_END_TIME));
                int steps = mCursor.getInt(mCursor
                        .getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS));
                Log.d(TAG, "date: " + date);
                Log.d(TAG, "startTime: " + startTime);
                Log.d(TAG, "endTime: " + endTime);
                Log.d(TAG, "steps: " + steps);
                info.setDate(date);
                info.setStepsType(stepsType);
                info.setIndex(index);
                info.setSportsType(sportsType);
                info.setStartTime(startTime);
                info.setEndTime(endTime);
                info.setSteps(steps);
                // Entries are appended to the caller's list and any existing entries are kept.
                mList.add(info);
            }
            // The cursor cannot be null here because count was non-zero.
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
