/*
 * Replaces one day's sleep records. It looks up the rows stored for mDate, deletes that day's
 * data, inserts mList, and returns mTaskId, or "insert_sleep_fail" when the insert yields -1.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.List;

public class InsertSleepTask extends BaseAsyncTask {

    private static final String TAG = "InsertSleepTask";

    private DBAdapter mDB;
    private List<SleepInfo> mList;
    private String mTaskId;
    /**
     * The same value is passed unchanged to queryOnedaySleep and deleteSleep, so the lookup and
     * the delete target the same day.
     */
    private long mDate;

    public InsertSleepTask(Context context, String taskId, List<SleepInfo> infos, long date, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mList = infos;
        this.mDate = date;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        // 查询数据库中是否存在数据
        Cursor cursor = mDB.queryOnedaySleep(mDate);
        int count = cursor.getCount();
        Log.d(TAG, "count: " + count);
        long result = -1;
        Log.d(TAG, "mDate: " + mDate);
        // deleteSleep(mDate) runs once for each row the cursor yields, always with the same date.
        // With three rows it is called three times; with an empty cursor the loop exits at once
        // and nothing is deleted.
        while (cursor != null) {
            if (!cursor.moveToNext()) {
                break;
            }
            result = mDB.deleteSleep(mDate);
            Log.d(TAG, "result: " + result);
        }
        // result is overwritten here, so only the insert's outcome decides the return value, not
        // the deletes.
        result = mDB.insertSleep(mList);
        // Both branches close the cursor and the database before returning. They differ only in
        // the string returned.
        if (result == -1) {
            if (cursor != null) {
                cursor.close();
            }
            mDB.close();
            return "insert_sleep_fail";
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mDB.close();
            return mTaskId;
        }
    }

}
