/*
 * Writes one day's step record to the database on a background thread. doInBackground opens a
 * DBAdapter, calls updateSteps with the stored date and StepsInfo, and closes the adapter again.
 * It returns the task id on success, or "fail" when the update returns a negative value.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;

/**
 * Update steps to the database
 *
 */
public class UpdateStepsDBTask extends BaseAsyncTask {

    private static final String TAG = "UpdateStepsDBTask";

    private DBAdapter mDB;
    private String mTaskId;
    private StepsInfo mInfo;
    private long mDate;

    public UpdateStepsDBTask(Context context, String taskId, StepsInfo info, long date, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mInfo = info;
        mDate = date;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        String result;
        long updateResult = mDB.updateSteps(mDate, mInfo);
        Log.d(TAG, "doInBackground result: " + updateResult);
        // A negative value from updateSteps counts as failure. Zero or any positive value counts
        // as success and returns the caller's task id, so the result names the task that finished.
        if(updateResult < 0){
            mDB.close();
            result = "fail";
        }else{
            mDB.close();
            result = mTaskId;
        }
        return result;
    }
}
