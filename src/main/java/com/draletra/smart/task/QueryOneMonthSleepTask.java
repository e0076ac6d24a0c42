/*
 * Builds per-day sleep totals for a date range and appends them to a list the caller supplies. The
 * work runs in doInBackground, which first queries the range to collect its distinct dates in the
 * order the cursor returns them. It then queries each date's sleep records and sums the segments
 * of the counted types into one MonthCounterSleepInfo per day, keyed by day of month. The single
 * DBAdapter is opened at the start and closed before every return, and mCursor is reused for each
 * query. The result is the task id when the list ends up non-empty, and a failure string
 * otherwise.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.MonthCounterSleepInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class QueryOneMonthSleepTask extends BaseAsyncTask {
    private static final String TAG = "QueryOneMonthSleepTask";
    private String mTaskId;
    private Context mContext;
    private Cursor mCursor;
    private DBAdapter mDB;
    /**
     * Removes duplicate dates but keeps their first-seen order, so each day is queried once. For
     * example, month rows dated D, D and E lead to two day queries.
     */
    private Set<Long> mLinkedSet = Collections.synchronizedSet(new LinkedHashSet<Long>());
    /**
     * This is the caller's list and is filled in place: entries are appended, never cleared.
     */
    private List<MonthCounterSleepInfo> mList;
    private long mStartDate;
    private long mEndDate;

    public QueryOneMonthSleepTask(Context context, String taskId, List<MonthCounterSleepInfo> list, long startDate,
            long endDate, DBEventListener listener) {
        super(listener);
        mContext = context;
        mTaskId = taskId;
        mList = list;
        mStartDate = startDate;
        mEndDate = endDate;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        mCursor = mDB.queryOneMonthSleep(mStartDate, mEndDate);
        // A null cursor counts as zero rows, so it takes the failure branch below instead of being
        // iterated.
        int count = mCursor == null ? 0 : mCursor.getCount();
        Log.d(TAG, "count: " + count);
        if (count != 0) {
            while (mCursor.moveToNext()) {
                long date = mCursor
                        .getLong(mCursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
                Log.d(TAG, "date: " + date);
                mLinkedSet.add(date);
            }
            Iterator<Long> iterator = mLinkedSet.iterator();
            while (iterator.hasNext()) {
                long time = iterator.next();
                // Closes the previous cursor before it is replaced. On the first pass that is the
                // month cursor, and on later passes it is the previous day's cursor.
                mCursor.close();
                mCursor = mDB.queryOnedaySleep(time);
                int size = mCursor == null ? 0 : mCursor.getCount();
                Log.e(TAG, "size: " + size);
                // Days whose query returns no rows are skipped, so the list can have gaps between
                // days of the month.
                if (size != 0) {
                    MonthCounterSleepInfo info = new MonthCounterSleepInfo();
                    int index = Utils.getDayOfMonth(time);
                    Log.d(TAG, "index: " + index);
                    info.setDayOfMonth(index);
                    // The total is in the same units as the start and end columns, summed over
                    // qualifying segments only.
                    int timeCount = 0;
                    while (mCursor.moveToNext()) {
                        int type = mCursor.getInt(mCursor
                                .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_SLEEP_TYPE));
                        // only sleep types 1 and 2 count toward the day's sleep time
                        if (type == Utils.SLEEP_DEEP || type == Utils.SLEEP_LIGHT) {
                            int startTime = mCursor.getInt(mCursor
                                    .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_START_TIME));
                            int endTime = mCursor.getInt(mCursor
                                    .getColumnIndex(DatabaseColumn.SleepColumn.COLUMN_END_TIME));
                            int duration = (endTime - startTime);
                            Log.d(TAG, "duration: " + duration);
                            Log.d(TAG, "type: " + type);
                            // Times are minutes of the day: a segment across midnight (e.g.
                            // 1380..90) wraps to 1440 - 1380 + 90 = 150.
                            timeCount += duration < 0 ? duration + 24 * 60 : duration;
                        }
                    }
                    info.setDaySleepTime(timeCount);
                    Log.d(TAG, "timeCount: " + timeCount);
                    mList.add(info);
                }
            }
            // Because count was non-zero, at least one date was queried, so this closes the last
            // day's cursor.
            if (mCursor != null) {
                mCursor.close();
            }
            mDB.close();
            int size = mList == null ? 0 : mList.size();
            // The size includes any entries the caller's list already held, not only those added
            // in this run.
            if (size == 0) {
                mDB.close();
                return "query_one_month_sleep_fail";
            }
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
            mDB.close();
            return "query_one_month_sleep_fail";
        }
        // The task id is reached only when rows were found and the list is non-empty.
        return mTaskId;
    }
}
