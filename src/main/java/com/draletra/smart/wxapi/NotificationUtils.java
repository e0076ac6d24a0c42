/*
 * Shows and updates the status-bar notification for one download, either the app package or band
 * firmware; the two are told apart by comparing the notification id with
 * Utils.NOTIFICATION_APP_ID. The constructor loads strings, picks the key used with the download
 * queue and state in Utils, starts a HandlerThread and posts an indeterminate, ongoing
 * notification. The downloader then calls showStartDownload and showProgress(count). Each change
 * of whole percent posts ShowProgressRunnable, which redraws the bar and at 100 checks the file's
 * MD5 against the expected one. A match finishes the download and a mismatch goes through
 * showError; either way the handler thread is quit.
 */
package com.draletra.smart.wxapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.draletra.smart.R;
import com.draletra.smart.util.Utils;

public class NotificationUtils {
    private static final String TAG = "NotificationUtils";
    /**
     * Bar maximum; progress is kept in whole percent.
     */
    private static final int MAX_PROGRESS = 100;

    private int mProgress;
    private int mNotificationId;
    /**
     * Last percent that was posted; -1 means none yet, so the first call always posts.
     */
    private int mLastProgress = -1;
    private long mTotalSize;

    private String mRequest;
    private String mStrTitle;
    private String mStrUpdateTitle;
    private String mStrProgress;
    private String mStrDownloadDone;
    private String mStrDownloadDoneContent;
    private String mStrDownloadFail;
    private String mStrDownloadFailContent;
    private String mMD5;
    private String mVerno;

    private Context mContext;
    private NotificationManager mNotificationManager;
    private Notification.Builder mNotificationBuilder;
    private Handler mHandler;
    private ShowProgressRunnable mRunnable;

    /**
     * totalSize must be positive, since showProgress divides by it.
     */
    public NotificationUtils(Context context, String fileName, String md5, int notificationId, long totalSize,
            String verno) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mStrTitle = fileName;
        mMD5 = md5;
        mNotificationId = notificationId;
        mTotalSize = totalSize;
        mVerno = verno;

        // Strings must be loaded before showNotification, which uses mStrUpdateTitle as the
        // ticker.
        init();
        // This choice also decides later which directory is used and which broadcasts are sent.
        if (mNotificationId == Utils.NOTIFICATION_APP_ID) {
            mRequest = "b_check_newestapk";
        } else {
            mRequest = "b_check_newestband";
        }

        // Updates run on their own HandlerThread so notify, the MD5 check and unzipping do not
        // block the caller. The thread ends once the download is done or has failed.
        HandlerThread handlerThread = new HandlerThread("progress");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        mRunnable = new ShowProgressRunnable();

        showNotification();
    }

    public void showProgress(long count) {
        // Computed in long before the cast, so large byte counts do not overflow. Example: count
        // 2500 of a total of 10000 gives 100 * 2500 / 10000 = 25. A count at or above the total
        // gives 100 or more, which takes the finish branch.
        mProgress = (int) (MAX_PROGRESS * count / mTotalSize);

        // Posts only when the whole percent changes, so a download posts at most 101 times. The
        // runnable reads mProgress when it runs, so it shows the latest value.
        if (mLastProgress != mProgress) {
            mLastProgress = mProgress;
            mHandler.post(mRunnable);
        }
    }

    /**
     * Runs on the caller's thread and replaces the indeterminate bar with a determinate one at 0.
     */
    public void showStartDownload() {
        mNotificationBuilder.setProgress(MAX_PROGRESS, 0, false);
        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
    }

    /**
     * Called by the downloader and by the MD5 check. It posts its own notification, so
     * showProgress returns right after calling it.
     */
    public void showError() {
        mLastProgress = -1;
        mNotificationBuilder.setWhen(System.currentTimeMillis()).setTicker(mStrDownloadFail)
                .setContentText(mStrDownloadFailContent).setOngoing(false).setProgress(0, 0, false).setOngoing(false);
        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
        // Saves "no" under the notification id used as the key.
        Utils.saveValueToSharedpreference(mContext, String.valueOf(mNotificationId), "no");

        if (mNotificationId == Utils.NOTIFICATION_APP_ID) {
            // The file is deleted from the directory that matches the download type.
            Utils.deleteFile(Utils.UPGRADE_APP_DIR, mStrTitle);
        } else {
            Utils.deleteFile(Utils.UPGRADE_BAND_DIR, mStrTitle);
            Utils.saveValueToSharedpreference(mContext, "firm_version", "");
        }
        Utils.removeDownloadQueue(mRequest);
        Utils.initDownloadState(mRequest, false);
        // After quitSafely, later posts from showProgress are not run.
        mHandler.getLooper().quitSafely();
    }

    private class ShowProgressRunnable implements Runnable {
        @Override
        public void run() {
            showProgress();
        }
    }

    private void init() {
        Resources rs = mContext.getResources();
        String title = rs.getString(R.string.update_title);
        // update_title is a format string that takes the file name.
        mStrUpdateTitle = String.format(title, mStrTitle);
        mStrProgress = rs.getString(R.string.progress);
        mStrDownloadDone = rs.getString(R.string.download_done);
        mStrDownloadDoneContent = rs.getString(R.string.download_done_content);
        mStrDownloadFail = rs.getString(R.string.download_fail);
        mStrDownloadFailContent = rs.getString(R.string.download_fail_content);

    }

    private void showProgress() {
        // Example: with mProgress at 25, the format gets 25 and "%" is appended after formatting.
        String strProgress = String.format(mStrProgress, mProgress) + "%";
        mNotificationBuilder.setProgress(MAX_PROGRESS, mProgress, false);

        if (mProgress < MAX_PROGRESS) {
            mNotificationBuilder.setContentText(strProgress);
        } else {
            // Reset so that a later report of 100 would post again.
            mLastProgress = -1;
            Utils.initDownloadState(mRequest, false);
            Resources rs = mContext.getResources();

            String downloadDone = rs.getString(R.string.download_done_title);
            mNotificationBuilder.setTicker(downloadDone).setProgress(0, 0, false)
                    .setOngoing(false);

            String md5 = "";
            // For the app package, the notification gets the intent from Utils.getInstallIntent as
            // its tap action.
            if (mNotificationId == Utils.NOTIFICATION_APP_ID) {
                md5 = Utils.getFileMD5(Utils.UPGRADE_APP_DIR, mStrTitle);
                Intent intent = Utils.getInstallIntent(mStrTitle);
                mNotificationBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                md5 = Utils.getFileMD5(Utils.UPGRADE_BAND_DIR, mStrTitle);
            }
            Log.d(TAG, "mMD5: " + mMD5);
            Log.d(TAG, "md5: " + md5);
            // A null hash or a mismatch is treated as a failed download.
            if (md5 != null && mMD5.equals(md5)) {
                if (mNotificationId == Utils.NOTIFICATION_APP_ID) {
                    mNotificationBuilder.setContentText(mStrDownloadDoneContent);
                    // The installer opens at once only when this package is the only download in
                    // the queue.
                    if (Utils.mDownloadQueue.size() == 1 && Utils.mDownloadQueue.contains("b_check_newestapk")) {
                        Utils.jumpToInstallUI(mContext, mStrTitle);
                    }
                    sendBroadcastReceiver("com.android.action.apk.DOWNLOAD_DONE");
                } else {
                    String filePath = Utils.UPGRADE_BAND_DIR + mStrTitle;
                    // Only a .zip or .ZIP firmware file is unpacked, recorded and broadcast; a
                    // file with another name finishes without those steps.
                    if (filePath.endsWith(".zip") || filePath.endsWith(".ZIP")) {
                        Log.d(TAG, "mVerno: " + mVerno);
                        Utils.unzip(filePath, Utils.UNZIP_PATH);
                        mNotificationBuilder.setContentText(mStrDownloadDoneContent);
                        Utils.saveValueToSharedpreference(mContext, "update_firm_version", mVerno);
                        sendBroadcastReceiver("com.android.action.band.DOWNLOAD_DONE");
                    }
                }
                // These steps run after any match: pending posts are dropped, the thread ends and
                // the key leaves the queue.
                mHandler.removeCallbacks(mRunnable);
                mHandler.getLooper().quitSafely();
                Utils.removeDownloadQueue(mRequest);
            } else {
                showError();
                return;
            }
        }

        // Reached for normal progress and after a verified finish; a failed check has already
        // posted its notification in showError.
        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
    }

    /**
     * Receivers get the name of the downloaded file in the "file_name" extra.
     */
    private void sendBroadcastReceiver(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("file_name", mStrTitle);
        mContext.sendBroadcast(intent);
    }

    private void showNotification() {
        // Ongoing and indeterminate until progress arrives. Ongoing keeps the notification from
        // being swiped away during the download, and auto-cancel removes it when tapped.
        mNotificationBuilder = new Notification.Builder(mContext).setContentIntent(null)
                .setSmallIcon(R.drawable.main_btn_slidingdrawer_handle_collapse).setWhen(System.currentTimeMillis())
                .setTicker(mStrUpdateTitle).setContentTitle(mStrTitle).setAutoCancel(true).setProgress(MAX_PROGRESS, 0, true).setOngoing(true);

        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
    }

}
