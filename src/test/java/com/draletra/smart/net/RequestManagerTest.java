/*
 * Calls RequestManager methods the way the app does and checks each reply against BandServer,
 * which runs for the whole class. One Recorder is registered for every callback kind
 * RequestManager takes, and it turns each call into a line of text. next() idles the main looper
 * until a line arrives and removes it, so a test reads the replies in the order they came. setUp
 * drops the RequestManager singleton through reflection and marks the Bluetooth link ready with
 * serial SN0001, because some requests are sent only then. The tests cover e-mail accounts,
 * third-party log-in and profile, steps, band statistics, updates and cancelling a request.
 */
package com.draletra.smart.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.draletra.smart.SmartWearApplication;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppControl;
import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.wxapi.ProgressDialogUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BandServer;

/**
 * The band server jobs through RequestManager as the app calls it, against standin.BandServer.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    /** Records every callback as a line, e.g. "success b_checkEmail", "failure Wrong password". */
    static class Recorder implements NetResultCallback, CustomTextHttpResponseHandler.OnLoggedCallback,
            CustomTextHttpResponseHandler.OnDownloadApkCallback, CustomTextHttpResponseHandler.OnAsyncCallback,
            DBEventListener {
        /**
         * Synchronized because callbacks may add lines on a different thread from the one calling
         * next().
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Arguments of the last onDownloadResults without createComments: [mustUpgrade, totalSize,
         * verno, request, fileName, filePath, md5]; the tests read the size at 1, the request at 3
         * and the md5 at 6.
         */
        Object[] download;

        public void onPreExecute() {}
        public void onSuccess(String request) { events.add("success " + request); }
        public void onFailure() { events.add("failure"); }
        public void onFailure(String errMessage) { events.add("failure " + errMessage); }
        public void onCancel() { events.add("cancel"); }
        public void onLogged(int logged) { events.add("logged " + logged); }
        public void onAsyncResult(List<String> dates) { events.add("dates " + dates); }
        public void onTaskPrepare() {}
        /**
         * DBTaskUtils and requestGetSteps report here with their task name, e.g. "task async" or
         * "task b_get_steps".
         */
        public void onTaskResult(String errorCode) { events.add("task " + errorCode); }
        public void onDownloadResults(int mustUpgrade, long totalSize, String verno, String createComments,
                String request, String fileName, String filePath, String md5) {
            download = new Object[] {mustUpgrade, totalSize, verno, request, fileName, filePath, md5};
            events.add("download " + verno);
        }

        /** Idles the main looper (where loopj delivers) until the next event, and takes it. */
        String next() {
            // A ten-second limit, so a callback that never comes ends in the "no callback"
            // assertion instead of a hung test.
            long deadline = System.currentTimeMillis() + 10000;
            while (events.isEmpty() && System.currentTimeMillis() < deadline) {
                // idle() runs the queued main-looper messages; yield gives the HTTP threads a
                // chance to post more between rounds.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            assertTrue("no callback", !events.isEmpty());
            // Taking from the front leaves later lines for the next call, so the two callbacks of
            // one request are read one at a time.
            return events.remove(0);
        }
    }

    private Context mContext;
    private RequestManager mManager;
    private Recorder mRec;

    @BeforeClass
    public static void startServer() throws Exception {
        BandServer.start();
    }

    @AfterClass
    public static void stopServer() {
        BandServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        mContext = SmartWearApplication.getContext();
        // mInstance is set to null before getInstance, so each test registers its callbacks on a
        // new RequestManager.
        Field instance = RequestManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mManager = RequestManager.getInstance();
        mRec = new Recorder();
        mManager.registerCallback(mRec);
        mManager.setLoggedCallback(mRec);
        mManager.setDownloadApkCallback(mRec);
        mManager.setAsyncCallback(mRec);

        // a band is connected (steps, statistics and firmware checks are sent only then)
        BtManager bt = BtManager.getInstance();
        // A new SppControl, with mIsSppReady forced true, makes BtManager report a connected band
        // without a real link.
        bt.setSppControl(new SppControl());
        Field ready = BtManager.class.getDeclaredField("mIsSppReady");
        ready.setAccessible(true);
        ready.set(bt, true);
        // The serial that requestRecordBandStatistics sends; stepsAndBandStatistics checks that it
        // reaches the server.
        Utils.mSerialNumber = "SN0001";
    }

    private int userid() {
        // -1 means no userid is saved; the log-in checks look for any positive value.
        return Utils.getValueFromSharedpreference(mContext, "userid", -1);
    }

    @Test
    public void emailAccount() {
        String email = "anna@mail.example";
        mManager.requestCheckEmail(email);
        assertEquals("success b_checkEmail", mRec.next());

        // requestSetPassword takes only the password, so it registers the address saved here under
        // "email".
        Utils.saveValueToSharedpreference(mContext, "email", email);
        mManager.requestSetPassword("secret_1");
        assertEquals("success b_register_by_email", mRec.next());
        // Once registered, the same check fails with the server's message as the failure text.
        mManager.requestCheckEmail(email);
        assertEquals("failure This email is already registered", mRec.next());

        // the server decodes the DES password: the same password logs in, another does not
        mManager.requestLogin(email, "secret_1");
        // A successful e-mail log-in reports onLogged(0) and saves a userid; a wrong password or
        // an unknown address gives the server's text instead.
        assertEquals("logged 0", mRec.next());
        assertTrue(userid() > 0);
        mManager.requestLogin(email, "secret_2");
        assertEquals("failure Wrong password", mRec.next());
        mManager.requestLogin("nobody@mail.example", "secret_1");
        assertEquals("failure This email is not registered", mRec.next());

        mManager.requestResetPassword("nobody@mail.example");
        assertEquals("failure This email is not registered", mRec.next());
        mManager.requestResetPassword(email);
        assertEquals("success b_resetpwd_by_email", mRec.next());
        // No stray callbacks remain after the last reply.
        assertTrue(mRec.events.isEmpty());
    }

    @Test
    public void thirdPartyLoginAndProfile() {
        // A new openid creates the account; the reply is logged 0, and 0 is also saved under
        // "logged".
        mManager.requestLoginByThird("wx-openid-7", Utils.THIRD_LOGIN_TYPE_WECHAT);
        assertEquals("logged 0", mRec.next());
        int userid = userid();
        assertEquals(0, Utils.getValueFromSharedpreference(mContext, "logged", -1));

        UserInfo info = new UserInfo();
        info.setNickName("Ana");
        info.setSex(1);
        info.setSportsTarget(9000);
        info.setHeightUnitType(1);
        info.setFoot(5);
        info.setInch(7);
        info.setWeight(61);
        info.setYear(1990);
        info.setMonth(4);
        info.setDay(9);
        info.setImg(new byte[] {1, 2, 3});
        // The UserInfo form sends the whole profile; the int form then changes only the sports
        // target, so 12000 replaces 9000 in what is read back.
        mManager.requestCompletePersonalInfo(info);
        assertEquals("success b_input_personal_info", mRec.next());
        mManager.requestCompletePersonalInfo(12000);
        assertEquals("success b_input_personal_info", mRec.next());

        UserInfo got = new UserInfo();
        mManager.requestGetPersonalInfo(got);
        assertEquals("success b_get_personal_info", mRec.next());
        assertEquals("Ana", got.getNickName());
        assertEquals(1, got.getSex());
        assertEquals(12000, got.getSportsTarget());
        // Height went out as 5 feet 7 inches with unit type 1 and comes back in centimetres, as
        // Utils.getCM(5, 7) computes.
        assertEquals(Utils.getCM(5, 7), got.getHeight());
        assertEquals(61, got.getWeight());
        assertEquals(1990, got.getYear());
        assertEquals(4, got.getMonth());
        assertEquals(9, got.getDay());
        // The image bytes make the round trip unchanged.
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, got.getImg()));

        // the same account again, now with a complete profile
        mManager.requestLoginByThird("wx-openid-7", Utils.THIRD_LOGIN_TYPE_WECHAT);
        // The same openid gives the same userid, and logged is now 1 because the profile is
        // complete.
        assertEquals("logged 1", mRec.next());
        assertEquals(userid, userid());
    }

    @Test
    public void stepsAndBandStatistics() {
        mManager.requestLoginByThird("google-42", Utils.THIRD_LOGIN_TYPE_GOOGLE);
        assertEquals("logged 0", mRec.next());
        // Two rows on one day: index 0 runs 480 to 510 with 700 steps, and index 1 runs 510 to 540
        // with 701 steps.
        long day = Utils.getParseDate("2024-03-05");
        List<StepsInfo> rows = new ArrayList<StepsInfo>();
        for (int i = 0; i < 2; i++) {
            StepsInfo s = new StepsInfo();
            s.setDate(day);
            s.setIndex(i);
            s.setStartTime(480 + 30 * i);
            s.setEndTime(510 + 30 * i);
            s.setSteps(700 + i);
            rows.add(s);
        }
        // Written straight to the database so that asyncStepsInfo has rows to collect.
        DBAdapter db = new DBAdapter(mContext).open();
        db.insertSteps(rows);
        db.close();

        List<StepsInfo> unsent = new ArrayList<StepsInfo>();
        // Fills unsent from the database and reports "task async"; both rows come back.
        new DBTaskUtils(mContext).asyncStepsInfo("async", unsent, -1L, 0, mRec);
        assertEquals("task async", mRec.next());
        assertEquals(2, unsent.size());
        mManager.requestRecordSteps(unsent);
        assertEquals("success b_record_steps", mRec.next());

        List<StepsInfo> back = new ArrayList<StepsInfo>();
        // Two callbacks come in order: the network success, then the task result once the rows are
        // in back. The range 2024-03-01 to 2024-03-05 includes the stored day.
        mManager.requestGetSteps(back, mRec, "2024-03-01", "2024-03-05");
        assertEquals("success b_get_steps", mRec.next());
        assertEquals("task b_get_steps", mRec.next());
        assertEquals(2, back.size());
        assertEquals(day, back.get(0).getDate());
        assertEquals(701, back.get(1).getSteps());
        // The second row's end time, 510 + 30 = 540, survives the round trip.
        assertEquals(540, back.get(1).getEndTime());

        mManager.requestGetStepDate();
        // The one day with steps is listed as the dates reply.
        assertEquals("dates [2024-03-05]", mRec.next());

        mManager.requestRecordBandStatistics();
        assertEquals("success b_record_band_statistics", mRec.next());
        // The last record the server received must carry the serial set in setUp.
        List<org.json.JSONObject> stats = BandServer.statistics();
        assertEquals("SN0001", stats.get(stats.size() - 1).optString("sn"));
    }

    @Test
    public void updates() throws Exception {
        // A four-byte band package, so the reported total size is 4L.
        BandServer.putUpdate("b_check_newestband", "B2.3", 0, "band fixes", "mband.zip", new byte[] {80, 75, 5, 6});
        mManager.requestCheckNewBand(false);
        assertEquals("download B2.3", mRec.next());
        assertEquals("b_check_newestband", mRec.download[3]);
        assertEquals(4L, mRec.download[1]);

        // this file's MD5 starts with a zero, which the check used to drop
        byte[] apk = "apk-13".getBytes("UTF-8");
        BandServer.putUpdate("b_check_newestapk", "9.1", 1, "fixes", "X-Band.apk", apk);
        mManager.requestCheckNewApk(false);
        assertEquals("download 9.1", mRec.next());
        Object[] d = mRec.download;
        assertEquals("b_check_newestapk", d[3]);
        // The md5 at index 6 must keep its leading zero; the digest of the bytes of "apk-13"
        // begins with 0.
        assertTrue(((String) d[6]).startsWith("0"));

        // the download thread sends the broadcast; a receiver gets it on the main looper
        final List<Intent> done = new ArrayList<Intent>();
        // Registered before the download starts so the broadcast cannot arrive first;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from inside the app.
        mContext.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { done.add(intent); }
        }, new IntentFilter("com.android.action.apk.DOWNLOAD_DONE"), Context.RECEIVER_NOT_EXPORTED);
        // The arguments come from the check's callback (size, request, file name, path, md5) plus
        // the version.
        mManager.requestDownloadFile((Long) d[1], (String) d[3], (String) d[4], (String) d[5], (String) d[6], "9.1");
        long deadline = System.currentTimeMillis() + 10000;
        // Sleeps between idles because the download runs on its own thread; the same ten-second
        // limit as next() applies.
        while (done.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // done.get(0) throws if no broadcast came before the deadline.
        assertEquals("X-Band.apk", done.get(0).getStringExtra("file_name"));
        // The saved file is exactly as long as the bytes the server serves.
        assertEquals(apk.length, new File(Utils.UPGRADE_APP_DIR, "X-Band.apk").length());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheRequest() {
        // as the screens do: onPreExecute shows a ProgressDialogUtils, the user cancels it
        final ProgressDialogUtils dialog = new ProgressDialogUtils(Robolectric.buildActivity(Activity.class).setup().get());
        // This recorder only shows the dialog in onPreExecute; the "cancel" line is still expected
        // from mRec.
        mManager.registerCallback(new Recorder() {
            public void onPreExecute() { dialog.show("checking"); }
        });
        // The server is held so the request is still pending when the dialog is cancelled; release
        // in finally lets later tests get answers even if an assertion fails.
        BandServer.hold();
        try {
            mManager.requestCheckEmail("carl@mail.example");
            ShadowDialog.getLatestDialog().cancel();
            assertEquals("cancel", mRec.next());
        } finally {
            BandServer.release();
        }
    }
}
