/*
 * Lists the apps recorded in the notification table. Each row becomes an AppInfo carrying only its
 * package name and app name, appended to the caller's list. The task returns mTaskId, or
 * "query_notifications_fail" when there are no rows.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.eventinfo.DBEventListener;

import java.util.List;

/**
 * 查询推送通知数据库
 */

public class QueryNotificationsTask extends BaseAsyncTask {

    private Context mContext;
    private String mTaskId;
    private DBAdapter mDB;
    /**
     * This list belongs to the caller and is not cleared, so new entries follow any already
     * present. No icon or sort letter is set on them here.
     */
    private List<AppInfo> mInfos;

    public QueryNotificationsTask(Context context, String taskId, List<AppInfo> infos, DBEventListener listener) {
        super(listener);
        mContext = context;
        mTaskId = taskId;
        mInfos = infos;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        mDB.open();
        Cursor cursor = mDB.queryNotifications();
        // A null cursor counts as zero rows and takes the failure branch.
        int notificationCount = cursor == null ? 0 : cursor.getCount();
        if (notificationCount == 0) {
            cursor.close();
            mDB.close();
            return "query_notifications_fail";
        } else {
            // Starting from the position before the first row, moveToNext visits each row exactly
            // once, in cursor order.
            while (cursor.moveToNext()) {
                AppInfo appInfo = new AppInfo();
                String packageName = cursor.getString(cursor.getColumnIndex(DatabaseColumn.NotificationColumn.COLUMN_PACKAGE_NAME));
                String appName = cursor.getString(cursor.getColumnIndex(DatabaseColumn.NotificationColumn.COLUMN_APP_NAME));
                appInfo.setPackageName(packageName);
                appInfo.setAppName(appName);
                mInfos.add(appInfo);
            }
        }
        // Reached only on the success path, after every row has been appended.
        cursor.close();
        mDB.close();
        return mTaskId;
    }

}
