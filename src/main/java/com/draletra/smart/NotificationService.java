/*
 * Listens to the system notification stream and forwards notifications from apps listed in the
 * database to the paired device over Bluetooth. Each posted notification overwrites the stored
 * package, title and text and restarts a 500 ms timer. When the timer fires, queryNotifications
 * asks the database task for the app list, with this service as listener. onTaskResult then pushes
 * the stored notification if its package is in that list and the SPP link is ready. Because the
 * fields are read only when the result arrives, only the latest notification of a burst is sent.
 */
package com.draletra.smart;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationService extends NotificationListenerService implements
        DBEventListener {
    private static final String TAG = "NotificationService";
    private DBTaskUtils mDBTaskUtils;
    /**
     * App list filled by the database query; null until the first query, then cleared and reused
     * for each later one.
     */
    private List<AppInfo> mInfos;
    private BtManager mBtManager;
    private Handler mHandler = new Handler();
    private QueryRunnable mRunnable = new QueryRunnable();
    /**
     * Latest notification's title, message and package, overwritten on each post and read later by
     * onTaskResult.
     */
    private String mTitle;
    private String mMessage;
    private String mPackageName;
    /**
     * Static, so shared across instances; in the shown code both counts are only logged and are
     * always set equal.
     */
    private static int mCurNotificationCount = 0;
    private static int mLastNotificationCount = 0;

    private class QueryRunnable implements Runnable {

        @Override
        public void run() {
            queryNotifications();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(TAG, "onNotificationPosted.");

        int id = sbn.getId();
        Log.d(TAG, "id: " + id);
        // Notifications whose id is 1 are skipped entirely: neither counted nor forwarded.
        int systemUiId = 1;
        if (id != systemUiId) {
            mCurNotificationCount = getNotificationsCount();
            Log.d(TAG, "posted mCurNotificationCount: " + mCurNotificationCount);
            Log.d(TAG, "posted mLastNotificationCount: "
                    + mLastNotificationCount);

            mLastNotificationCount = mCurNotificationCount;

            mPackageName = sbn.getPackageName();
            Bundle extras = sbn.getNotification().extras;
            Log.d(TAG, "extras: " + extras);
            // A notification without extras updates the package name but starts no query.
            if (extras != null) {
                CharSequence title = extras.getCharSequence("android.title");
                CharSequence text = extras.getCharSequence("android.text");
                // A missing title or text becomes an empty string, so the push never gets null for
                // either.
                mTitle = title != null ? title.toString() : "";
                mMessage = text != null ? text.toString() : "";
                // debounce: only query once notifications stop arriving for 500 ms
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 500L);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        mCurNotificationCount = getNotificationsCount();
        mLastNotificationCount = mCurNotificationCount;
        Log.d(TAG, "removed mCurNotificationCount: " + mCurNotificationCount);
        Log.d(TAG, "removed mLastNotificationCount: " + mLastNotificationCount);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDBTaskUtils = new DBTaskUtils(getApplicationContext());
        mBtManager = BtManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onTaskPrepare() {
    }

    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "taskId: " + taskId);
        // Results for any other task id are ignored.
        if (taskId.equals("query_notifications")) {
            // Linear scan; the break stops at the first matching package, so duplicate entries
            // still lead to a single push.
            Iterator<AppInfo> iterator = mInfos.iterator();
            while (iterator.hasNext()) {
                AppInfo info = iterator.next();
                String packageName = info.getPackageName();
                if (packageName.equals(mPackageName)) {
                    Log.d(TAG, "packageName: " + packageName);
                    Log.d(TAG, "mTitle: " + mTitle);
                    Log.d(TAG, "mMessage: " + mMessage);
                    // When the SPP link is not ready the notification is dropped, not queued.
                    if (mBtManager.isSppReady()) {
                        mBtManager.socketNewMessagePush(packageName, mTitle,
                                mMessage);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Counts active notifications; any exception while reading them yields 0 instead of
     * propagating.
     */
    private int getNotificationsCount() {
        int count = 0;
        try {
            StatusBarNotification[] activeNotifications = getActiveNotifications();
            count = activeNotifications.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    private Bitmap getBitmap(int id) {
        Resources res = getResources();
        return BitmapFactory.decodeResource(res, id);
    }

    /**
     * Returns null when no installed package has that name.
     */
    private Bitmap getBitmapByPackage(String packageName) {
        PackageManager pm = getPackageManager();
        Bitmap bm = null;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            Drawable drawable = pm.getApplicationIcon(info);
            bm = drawableToBitmap(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Renders the drawable at its intrinsic size. Opaque drawables use RGB_565 (2 bytes per pixel)
     * and others use ARGB_8888 (4 bytes) to keep alpha, so a 96x96 opaque icon takes 18432 bytes
     * instead of 36864.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private void queryNotifications() {
        // Clearing the reused list keeps entries from an earlier query out of this result.
        if (mInfos == null) {
            mInfos = new ArrayList<AppInfo>();
        } else {
            mInfos.clear();
        }

        Log.d(TAG, "queryNotifications.");
        mDBTaskUtils.queryNotifications(
                "query_notifications", mInfos, this);
    }
}
