package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.List;

/**
 * Writes the sleep records for one day. Returns "insert_sleep_fail" when the insert reports -1,
 * otherwise the task id.
 */
public class InsertSleepTask extends BaseAsyncTask {

    private static final String TAG = "InsertSleepTask";

    private DBAdapter mDB;
    private List<SleepInfo> mList;
    private String mTaskId;
    private long mDate;

    public InsertSleepTask(Context context, String taskid, List<SleepInfo> infos, long mDate, DBEventListener listener) {
        super(listener);
        mTaskId = taskid;
        mList = infos;
        this.mDate = mDate;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... mVoid) {
        mDB.open();
        // 查询数据库中是否存在数据
        Cursor iCursor = mDB.queryOnedaySleep(mDate);
        int count = iCursor.getCount();
        Log.d(TAG, "count: " + count);
        long result = -1;
        Log.d(TAG, "mDate: " + mDate);
        // The sleep rows for mDate are deleted once for each row the day query returns. With no
        // rows, nothing is deleted before the insert.
        while (iCursor != null) {
            if (!iCursor.moveToNext()) {
                break;
            }
            result = mDB.deleteSleep(mDate);
            Log.d(TAG, "result: " + result);
        }
        // result is overwritten here, so only the insert outcome decides the returned string.
        result = mDB.insertSleep(mList);
        if (result == -1) {
            if (iCursor != null) {
                iCursor.close();
            }
            mDB.close();
            return "insert_sleep_fail";
        } else {
            if (iCursor != null) {
                iCursor.close();
            }
            mDB.close();
            return mTaskId;
        }
    }

}
