/*
 * Builds per-day step and calorie totals for a date range and appends them, one StepsInfo per day,
 * to a caller-supplied list. Like the monthly sleep query, doInBackground first collects the
 * distinct dates in the range. It then re-queries each date, either for all sports types or
 * filtered by mType. For each day it sums all steps, keeps separate walk and run subtotals, and
 * converts those subtotals to calories through Utils. Both the failure strings and the condition
 * that lets an empty range continue depend on mType, so a change to the type constants changes
 * which result the caller sees.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QueryOneMonthStepsTask extends BaseAsyncTask {
    private static final String TAG = "QueryOneMonthStepsTask";
    private String mTaskId;
    private Context mContext;
    private Cursor mCursor;
    private DBAdapter mDB;
    /**
     * Keeps each date once, in first-seen order, so that there is one day query per date.
     */
    private Set<Long> mLinkedSet = Collections.synchronizedSet(new LinkedHashSet<Long>());
    private List<StepsInfo> mList;
    private long mStartDate;
    private long mEndDate;
    /**
     * Selects the per-day query and the failure string. Utils.SPORTS_STEPS_ALL means no
     * sports-type filter.
     */
    private int mType;
    
    public QueryOneMonthStepsTask(Context context, String taskId,
            List<StepsInfo> list, long startDate, long endDate, int type, DBEventListener listener) {
        super(listener);
        mContext = context;
        mTaskId = taskId;
        mList = list;
        mStartDate = startDate;
        mEndDate = endDate;
        mType = type;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        mCursor = mDB.queryOneMonthSteps(mStartDate, mEndDate);
        int count = mCursor == null ? 0 : mCursor.getCount();
        Log.d(TAG, "count: " + count);
        // An empty range fails immediately only for the all-types query. For other types, zero
        // rows leave the date set empty, no day is added, and the walk or run failure check below
        // decides the result.
        if (mType != Utils.SPORTS_STEPS_ALL || count != 0) {
            while (mCursor.moveToNext()) {
                long date = mCursor
                        .getLong(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
                Log.d(TAG, "date: " + date);
                mLinkedSet.add(date);
            }
            Iterator<Long> iterator = mLinkedSet.iterator();
            while(iterator.hasNext()) {
                long time = iterator.next();
                Log.i(TAG, "mType: " + mType);
                mCursor.close();
                // The all-types query takes only the date. Any other mType is passed through as a
                // filter.
                if (mType == Utils.SPORTS_STEPS_ALL) {
                    mCursor = mDB.queryOnedaySteps(time);
                } else {
                    mCursor = mDB.queryOnedaySteps(time, mType);
                }
                int size = mCursor == null ? 0 : mCursor.getCount();
                Log.d(TAG, "size: " + size);
                if (size != 0) {
                    StepsInfo info = new StepsInfo();
                    int index = Utils.getDayOfMonth(time);
                    info.setDayOfMonth(index);
                    int stepsCount = 0;
                    int walkStepsCount = 0;
                    int runStepsCount = 0;
                    int walkCalories = 0;
                    int runCalories = 0;
                    int dayCalories = 0;
                    while (mCursor.moveToNext()) {
                        int type = mCursor.getInt(mCursor
                                .getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE));
                        int steps = mCursor.getInt(mCursor
                                .getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_STEPS));
                        Log.d(TAG, "steps: " + steps);
                        Log.d(TAG, "type: " + type);
                        // sports type 2 is walking, 1 is running
                        if (type == Utils.SPORTS_STEPS_WALK) {
                            walkStepsCount += steps;
                        } else if (type == Utils.SPORTS_STEPS_RUN) {
                            runStepsCount += steps;
                        }
                        // Every row adds to the day's total, including rows of a type that is
                        // neither walk nor run. Those rows add to no subtotal and contribute no
                        // calories.
                        stepsCount += steps;
                    }
                    // Calories are computed once per day from the summed steps, not per row.
                    walkCalories = Utils.getWalkCalories(walkStepsCount);
                    runCalories = Utils.getRunCalories(runStepsCount);
                    dayCalories = walkCalories + runCalories;
                    info.setDayCalories(dayCalories);
                    info.setDaySteps(stepsCount);
                    Log.d(TAG, "stepsCount: " + stepsCount);
                    mList.add(info);
                }
            }
            if (mCursor != null) {
                mCursor.close();
            }
            mDB.close();
            int size = mList == null ? 0 : mList.size();
            // Only walk and run queries report an empty list as failure. For all types or any
            // other value, an empty list still returns the task id.
            if (mType == Utils.SPORTS_STEPS_WALK && size == 0) {
                return "query_steps_walk_fail";
            } else if (mType == Utils.SPORTS_STEPS_RUN && size == 0) {
                return "query_steps_run_fail";
            }
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
            mDB.close();
            // This plain string is the failure result for the all-types query when the range has
            // no rows.
            return "fail";
        }
        return mTaskId;
    }
    
}
