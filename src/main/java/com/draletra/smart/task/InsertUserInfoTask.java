/*
 * Saves the user profile as a single record. When the user table is empty it inserts mInfo,
 * otherwise it updates the stored row. It returns mTaskId, or "fail" when the insert or update
 * result is negative.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;

public class InsertUserInfoTask extends BaseAsyncTask {

    private static final String TAG = "InsertUserInfoTask";
    private DBAdapter mDB;
    private String mTaskId;
    private UserInfo mInfo;

    public InsertUserInfoTask(Context context, String taskId, UserInfo info, DBEventListener listener) {
        super(listener);
        mTaskId = taskId;
        mInfo = info;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        Cursor cursor = mDB.queryUserInfo();
        // A null cursor is counted as zero rows, which leads to the insert branch.
        int count = cursor == null ? 0 : cursor.getCount();
        Log.d(TAG, "count: " + count);
        // 数据库中没有数据
        if (count == 0) {
            long result = mDB.insertUserInfo(mInfo);
            // Any negative result means failure; zero or a positive value is treated as success
            // and falls through to the common exit.
            if (result < 0) {
                mDB.close();
                return "fail";
            }
        } else { // 数据库中有数据
            long result = mDB.updateUserInfo(mInfo);
            if (result < 0) {
                mDB.close();
                return "fail";
            }
        }

        // The null check is needed because a null cursor was accepted above as meaning an empty
        // table.
        if (cursor != null) {
            cursor.close();
        }
        mDB.close();
        return mTaskId;
    }

}
