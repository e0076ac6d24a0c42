/*
 * Runs one download on the calling thread. It builds the progress notification, marks the request
 * as queued and downloading, and picks the server address. It then POSTs mEntity as JSON and
 * streams the reply into mFile in 4 KB chunks, reporting the running byte count. A status other
 * than 200, a network error or a byte count that differs from mTotalSize all end in one catch,
 * which logs the error and calls showError; the connection is closed in every case.
 */
package com.draletra.smart.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draletra.smart.SmartWearApplication;
import com.draletra.smart.util.Utils;
import com.draletra.smart.wxapi.NotificationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.StringEntity;

/**
 * Downloads an update file: POSTs the b_download_version request to the band server and writes the
 * reply's bytes to the file. NotificationUtils shows the progress and, once all totalSize bytes are
 * in, checks the file's MD5 (and installs or unpacks it). The server is Utils.BASE_URL unless the
 * local server app (com.wheatek.localserver) names another.
 */
public class DownloadFileRunnable implements Runnable {

    private static final String TAG = "DownloadFileRunnable";

    private File mFile;
    private StringEntity mEntity;
    private long mTotalSize;
    private String mRequest;
    private String mMD5;
    private String mFileName;
    private String mVersionName;

    public DownloadFileRunnable(File file, StringEntity entity, long totalSize, String request, String md5,
            String fileName, String versionName) {
        mFile = file;
        mEntity = entity;
        mTotalSize = totalSize;
        mRequest = request;
        mMD5 = md5;
        mFileName = fileName;
        mVersionName = versionName;
    }

    @Override
    public void run() {
        Context context = SmartWearApplication.getContext();
        // Only the app-update request (Utils.REQUEST_CHECK_NEW_APK) uses the app notification id;
        // every other request uses the band id.
        int notificationId = Utils.REQUEST_CHECK_NEW_APK.equals(mRequest) ? Utils.NOTIFICATION_APP_ID
                : Utils.NOTIFICATION_BAND_ID;
        NotificationUtils notification = new NotificationUtils(context, mFileName, mMD5, notificationId,
                mTotalSize, mVersionName);
        // Both calls come before the try, so the request is queued and marked as downloading even
        // when the connection later fails.
        Utils.addDownloadQueue(mRequest);
        Utils.initDownloadState(mRequest, true);

        String url = Utils.loadLocalServerUrl(context);
        // TextUtils.isEmpty is true for null as well as "", so a missing local address falls back
        // to Utils.BASE_URL; otherwise BASE_URL_SUFFIX is appended to the local address.
        url = TextUtils.isEmpty(url) ? Utils.BASE_URL : url + Utils.BASE_URL_SUFFIX;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each limit is 15 seconds; a read that stalls throws SocketTimeoutException, an
            // IOException, and ends in showError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body must be fully written and the stream closed before getResponseCode, which
            // sends the request and waits for the status line.
            OutputStream out = connection.getOutputStream();
            mEntity.writeTo(out);
            out.close();
            // Any status other than 200 is thrown as an IOException, so it takes the same path as
            // a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status " + connection.getResponseCode());
            }

            notification.showStartDownload();
            InputStream in = connection.getInputStream();
            FileOutputStream fos = new FileOutputStream(mFile);
            byte[] buffer = new byte[4096];
            long count = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                count += len;
                // The running total is reported, not the chunk size; for a 10000-byte file read in
                // full 4096-byte chunks the calls get 4096, 8192 and 10000.
                notification.showProgress(count);
            }
            fos.close();
            in.close();
            // The stream can end normally with too few or too many bytes; for example 9000 of
            // 10000 throws here and shows the error.
            if (count != mTotalSize) {
                throw new IOException("got " + count + " of " + mTotalSize + " bytes");
            }
        } catch (IOException e) {
            Log.e(TAG, "download " + mFileName + " failed: " + e);
            notification.showError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
