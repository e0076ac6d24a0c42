/*
 * Runs DBAdapter.updateAsyncSteps for one date on a worker thread, opening and closing the adapter
 * around the call. It reports the task id as its result, because no failure case is checked here.
 */
package com.draletra.smart.task;

import android.content.Context;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.eventinfo.DBEventListener;

public class AsyncUpdateStepsTask extends BaseAsyncTask {
    private static final String TAG = "AsyncUpdateStepsTask";

    private DBAdapter mDB;
    private String mTaskId;
    private long mDate;

    public AsyncUpdateStepsTask(Context context, String taskId, long date, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mDate = date;
        mListener = listener;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        mDB.updateAsyncSteps(mDate);
        mDB.close();
        return mTaskId;
    }

}
