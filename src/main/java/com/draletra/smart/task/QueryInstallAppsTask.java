/*
 * Builds the list of installed apps for the caller. Each package reported by PackageManager
 * becomes an AppInfo with icon, package name, label and sort letter, appended to mApps; packages
 * whose name contains a telephony-related word are skipped. The notification table is then read,
 * and every app whose package name appears there is flagged with setNotification(true). The
 * database is opened only after the list is built. The task returns mTaskId, or
 * "query_install_apps_fail" when the package manager reports no packages.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.view.CharacterParser;

import java.util.List;

/**
 * 查询本地应用
 */

public class QueryInstallAppsTask extends BaseAsyncTask {

    private Context mContext;
    private String mTaskId;
    private DBAdapter mDB;
    private CharacterParser mCharacterParser;
    /**
     * This list belongs to the caller and is filled in place. Entries are appended rather than
     * replacing old ones, and the notification pass scans the whole list, earlier entries
     * included.
     */
    private List<AppInfo> mApps;

    public QueryInstallAppsTask(Context context, String taskId, List<AppInfo> apps, DBEventListener listener) {
        super(listener);
        mContext = context;
        mTaskId = taskId;
        mApps = apps;
        mDB = new DBAdapter(context);
        mCharacterParser = CharacterParser.getInstance();
    }

    @Override
    protected String doInBackground(Void... params) {
        PackageManager packageManager = mContext.getPackageManager();
        // Flags 0 request no extra package details; only packageName and applicationInfo are used
        // below.
        List<PackageInfo> infos = packageManager.getInstalledPackages(0);
        int infosSize = infos.size();
        if (infosSize != 0) {
            for (int i = 0; i < infosSize; i ++) {
                PackageInfo packageInfo = infos.get(i);
                String packageName = packageInfo.packageName;
                // 过滤通讯类
                if (!TextUtils.isEmpty(packageName) && (packageName.contains("phone") || packageName.contains("dialer") || packageName.contains("incallui")
                        || packageName.contains("voip") || packageName.contains("telecom") || packageName.contains("telephony"))) {
                    // The test is a plain substring match on the package name, so a name such as
                    // com.example.phonebook is skipped as well. Empty or null names are not
                    // filtered and are kept.
                    continue;
                }
                // Each kept package gets a new AppInfo; its notification flag is set later, only
                // by the database pass.
                AppInfo appInfo = new AppInfo();
                Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
                appInfo.setDrawable(icon);
                appInfo.setPackageName(packageName);
                String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                appInfo.setAppName(appName);
                // The sort letter is the first character of getSpelling's result in upper case. A
                // name spelled "weixin" sorts under "W", while one starting with a digit or other
                // non-letter goes under "#".
                String pinyin = mCharacterParser.getSpelling(appName);
                String sortString = pinyin.substring(0, 1).toUpperCase();
                // 正则表达式，判断首字母是否是英文字母
                if (sortString.matches("[A-Z]")) {
                    appInfo.setSortLetters(sortString.toUpperCase());
                } else {
                    appInfo.setSortLetters("#");
                }
                mApps.add(appInfo);
            }
            mDB.open();
            // 查询推送通知数据库中的数据
            Cursor cursor = mDB.queryNotifications();
            // A null cursor counts as zero, and the task returns mTaskId with no app flagged.
            int notificationCount = cursor == null ? 0 : cursor.getCount();
            if (notificationCount == 0) {
                cursor.close();
                mDB.close();
                return mTaskId;
            } else {
                // Compares each notification row with every app. For n rows and m apps that is n
                // times m comparisons. An app is flagged when any row matches; duplicate rows
                // simply set the flag again.
                for (int i = 0; i < notificationCount; i ++) {
                    cursor.moveToPosition(i);
                    String packageName = cursor.getString(cursor.getColumnIndex(DatabaseColumn.NotificationColumn.COLUMN_PACKAGE_NAME));
                    int appsSize = mApps.size();
                    for (int j = 0; j < appsSize; j ++) {
                        AppInfo app = mApps.get(j);
                        String appPackageName = app.getPackageName();
                        // The package name read from the cursor is on the left of equals, and
                        // every AppInfo here has a package name set above.
                        if (packageName.equals(appPackageName)) { // 已经是推送通知的应用
                            app.setNotification(true);
                        }
                    }
                }
                cursor.close();
                mDB.close();
            }
        } else {
            return "query_install_apps_fail";
        }
        // Reached after the notification pass, once the cursor and database have been closed.
        return mTaskId;
    }

}
