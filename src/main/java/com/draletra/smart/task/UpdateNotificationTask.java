/*
 * Passes an AppInfo to DBAdapter.updateNotification in the background. The database is opened and
 * closed around that single call, and the result is always the task id, because no failure string
 * is ever returned.
 */
package com.draletra.smart.task;

import android.content.Context;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class UpdateNotificationTask extends BaseAsyncTask {
	private String mTaskId;
	private Context mContext;
	private DBAdapter mDB;
	private AppInfo mInfo;
	
	public UpdateNotificationTask(Context context, String taskId, AppInfo info, 
	        DBEventListener listener) {
	    super(listener);
	    mContext = context;
	    mTaskId = taskId;
	    mInfo = info;
	    mDB = new DBAdapter(context);
	}

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        // The update's outcome is not checked, so the caller cannot tell success from failure by
        // the result.
        mDB.updateNotification(mInfo);
        mDB.close();
        return mTaskId;
    }

}
