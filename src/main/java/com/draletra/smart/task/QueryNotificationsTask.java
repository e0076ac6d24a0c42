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
    private List<AppInfo> mInfos;

    public QueryNotificationsTask(Context context, String taskid, List<AppInfo> infos, DBEventListener listener) {
        super(listener);
        mContext = context;
        mTaskId = taskid;
        mInfos = infos;
        mDB = new DBAdapter(context);
    }

    @Override
    protected String doInBackground(Void... mVoid) {
        // Appends one AppInfo per stored notification row to mInfos, holding only the package and
        // app name. Existing list contents are kept. Returns "query_notifications_fail" when there
        // are no rows.
        mDB.open();
        Cursor iCursor = mDB.queryNotifications();
        int notificationCount = iCursor == null ? 0 : iCursor.getCount();
        if (notificationCount == 0) {
            iCursor.close();
            mDB.close();
            return "query_notifications_fail";
        } else {
            while (iCursor.moveToNext()) {
                AppInfo mAppInfo = new AppInfo();
                String packageName = iCursor.getString(iCursor.getColumnIndex(DatabaseColumn.NotificationColumn.COLUMN_PACKAGE_NAME));
                String appName = iCursor.getString(iCursor.getColumnIndex(DatabaseColumn.NotificationColumn.COLUMN_APP_NAME));
                mAppInfo.setPackageName(packageName);
                mAppInfo.setAppName(appName);
                mInfos.add(mAppInfo);
            }
        }
        iCursor.close();
        mDB.close();
        return mTaskId;
    }

}
