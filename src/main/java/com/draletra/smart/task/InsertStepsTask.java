/*
 * Writes a list of step records in the background. It uses either the date-less insertSteps
 * overload or the one that also takes a date, and returns mTaskId on success or
 * "insert_steps_fail" when the insert yields -1.
 */
package com.draletra.smart.task;

import android.content.Context;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.List;

public class InsertStepsTask extends BaseAsyncTask {

    private static final String TAG = "InsertStepsTask";

    private DBAdapter mDB;
    private List<StepsInfo> mList;
    private String mTaskId;
    private long mDate;

    public InsertStepsTask(Context context, String taskId, List<StepsInfo> infos, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mList = infos;
        // -1 marks "no date". doInBackground checks for it to pick the date-less insertSteps
        // overload.
        mDate = -1;
        mDB = new DBAdapter(context);
    }

    public InsertStepsTask(Context context, String taskId, List<StepsInfo> infos, long date, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mList = infos;
        this.mDate = date;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        long result = -1;
        // Because -1 is the marker, giving date -1 to the second constructor behaves exactly like
        // the first constructor.
        if (mDate == -1) {
            result = mDB.insertSteps(mList);
        } else {
            result = mDB.insertSteps(mList, mDate);
        }
        // The database is closed on both paths before returning. Only a result of exactly -1
        // counts as failure.
        if (result == -1) {
            mDB.close();
            return "insert_steps_fail";
        } else {
            mDB.close();
            return mTaskId;
        }
    }

}
