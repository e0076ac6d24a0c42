/*
 * Base for the database tasks: it wraps AsyncTask so that a DBEventListener hears onTaskPrepare
 * when a task starts and one onTaskResult when it ends, with "cancel" as the result after
 * cancellation. The listener is dropped after delivery. The finished flag and the AsyncTask status
 * together let isTaskBusy report whether the task is still running.
 */
package com.draletra.smart.task;

import android.os.AsyncTask;
import android.util.Log;

import com.draletra.smart.eventinfo.DBEventListener;

public class BaseAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "BaseAsyncTask";

    protected DBEventListener mListener = null;
    /**
     * Starts true, so a task that was built but not yet executed counts as not busy. onPreExecute
     * clears it, and both end callbacks set it again.
     */
    protected boolean mIsTaskFinished = true;

    public BaseAsyncTask(DBEventListener listener) {
        mListener = listener;
    }

    public boolean isTaskBusy() {
        Log.d(TAG, "isTaskBusy," + "task status = " + getStatus());
        if (mIsTaskFinished || getStatus() == Status.FINISHED) {
            Log.d(TAG, "isTaskBusy," + "retuen false.");
            return false;
        }
        Log.d(TAG, "isTaskBusy," + "retuen true.");
        return true;
    }

    @Override
    protected String doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mListener != null) {
            Log.d(TAG, "onCancelled()");
            mListener.onTaskResult("cancel");
            // Cleared so that a listener gets at most one result from this task.
            mListener = null;
        }
        mIsTaskFinished = true;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mListener != null) {
            Log.d(TAG, "onPostExecute");
            mListener.onTaskResult(result);
            mListener = null;
        }
        mIsTaskFinished = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mIsTaskFinished = false;
        if (mListener != null) {
            Log.d(TAG, "onPreExecute");
            mListener.onTaskPrepare();
        }
    }

    protected void removeListener() {
        if (mListener != null) {
            Log.d(TAG, "removeListener");
            mListener = null;
        }
    }

    public void setListener(DBEventListener listener) {
        mListener = listener;
    }
}
