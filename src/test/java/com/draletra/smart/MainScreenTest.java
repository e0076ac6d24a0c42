/*
 * Drives SmartWearMainActivity under Robolectric. Tests put rows in the database through
 * DBTaskUtils, some install StandInBand and run BtManagerService from the intent the main screen
 * starts, and BandServer answers uploads and firmware checks. waitFor is the shared wait: it idles
 * the main looper and yields until a condition holds or ten seconds of wall time pass, so
 * background database, socket and HTTP work can finish. noBand resets the BtManager instance and
 * preferences before each test, and dropBand disconnects any band and stops BandServer afterwards.
 */
package com.draletra.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.bluetooth.spp.library.SppLink;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppControl;
import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.fragment.HomeFragment;
import com.draletra.smart.fragment.LeftMenuFragment;
import com.draletra.smart.fragment.RightMenuFragment;
import com.draletra.smart.login.AccessTokenKeeper;
import com.draletra.smart.login.WheatekMainLoginActivity;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.SlidingMenu;
import com.draletra.smart.view.UpdateDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.BandServer;
import standin.StandInBand;

/**
 * The main screen as the user meets it: Tips or the splash open it, home shows today's steps and
 * sleep from the database, and the device and user menus do their rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A plain activity used as the context for preferences, strings and DBAdapter.
     */
    private final Activity mApp = Robolectric.setupActivity(Activity.class);
    /**
     * Writes and reads through the app's own database tasks on the application context.
     */
    private final DBTaskUtils mTasks = new DBTaskUtils(RuntimeEnvironment.getApplication());
    /**
     * The screen most recently opened by openMain, which text and fragment read from.
     */
    private SmartWearMainActivity mMain;
    /**
     * Set only by tests that install a band; dropBand checks it.
     */
    private StandInBand mBand;

    @Before
    public void noBand() throws Exception {
        // the service's link without a band
        BtManager.getInstance().setBtManagerService(null);
        // A new SppControl so a control left by an earlier test is not reused.
        BtManager.getInstance().setSppControl(new SppControl());
        // Set through reflection because the flag is private; false means no band is ready.
        setBandReady(false);
        // Serial SN1, the sports page and user id 7 form the baseline every test starts from, and
        // some tests override them.
        Utils.mSerialNumber = "SN1";
        Utils.mCurPage = Utils.PAGE_ON_SPORTS;
        Utils.saveValueToSharedpreference(mApp, "userid", 7);
    }

    @After
    public void dropBand() {
        if (mBand != null) {
            // no disconnect reminder: the app keeps its dialogs in static fields
            Utils.saveValueToSharedpreference(mApp, "ble_disconnection_reminder", 0);
            // Waits until both the link and BtManager report the band down, so the next test does
            // not start on a live connection.
            mBand.drop();
            waitFor(() -> !SppLink.getInstance().isConnected() && !BtManager.getInstance().isSppReady());
        }
        // Called even by tests that never started the server.
        BandServer.stop();
    }

    /**
     * Sets BtManager's private ready flag directly, for example to true to reach the firmware
     * check with no band installed.
     */
    private static void setBandReady(boolean ready) throws Exception {
        Field field = BtManager.class.getDeclaredField("mIsSppReady");
        field.setAccessible(true);
        field.set(BtManager.getInstance(), ready);
    }

    /**
     * Uses ten seconds of wall-clock time, not Robolectric's clock, which does not advance by
     * itself. Each pass runs the main looper's queued work, such as broadcasts and posted results,
     * then yields to worker threads.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Runs a DBTaskUtils job to its result. */
    private static void await(String taskId, java.util.function.Consumer<DBEventListener> job) {
        // A one-element array because the anonymous listener can only write through an effectively
        // final local.
        final String[] result = new String[1];
        job.accept(new DBEventListener() {
            public void onTaskPrepare() {
            }

            public void onTaskResult(String finishedTaskId) {
                result[0] = finishedTaskId;
            }
        });
        waitFor(() -> result[0] != null);
        // Fails if a different task id finished first.
        assertEquals(taskId, result[0]);
    }

    private SmartWearMainActivity openMain() {
        // setup runs create, start and resume and makes the window visible. Opening again replaces
        // mMain, so later reads see the new screen.
        mMain = Robolectric.buildActivity(SmartWearMainActivity.class).setup().get();
        return mMain;
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private Fragment fragment(int container) {
        return mMain.getSupportFragmentManager().findFragmentById(container);
    }

    private void clickRow(int listId, int position) {
        ListView list = (ListView) mMain.findViewById(listId);
        // performItemClick needs a row view, so one is built from the adapter with no recycled
        // view; the id passed is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private Intent nextStarted() {
        // Pops the next started activity from the application's queue, or returns null when none
        // was started. Each call consumes one entry.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int resId(ImageView image) {
        // Returns the resource id the image's drawable was created from, so drawable swaps can be
        // compared as R.drawable values.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tipsNinePagesDontPromptAgainAndStartOpensTheMainScreen() {
        TipsActivity tips = Robolectric.setupActivity(TipsActivity.class);
        ViewPager pager = (ViewPager) tips.findViewById(R.id.viewPager);
        View start = tips.findViewById(R.id.btn_start);
        // There are nine pages, and the start button appears only on the last one, index 8.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, start.getVisibility());
        pager.setCurrentItem(8);
        assertEquals(View.VISIBLE, start.getVisibility());

        // Checking the box turns the tips prompt off for later starts.
        assertTrue(Utils.isTipsPrompt(tips));
        ((CheckBox) tips.findViewById(R.id.checkbox)).setChecked(true);
        assertFalse(Utils.isTipsPrompt(tips));

        start.performClick();
        assertEquals(SmartWearMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(tips.isFinishing());
    }

    @Test
    public void mainScreenHasHomeBetweenTheMenusAndTheActionBarWorks() throws Exception {
        // (the splash and a saved session open it in StartTest)
        openMain();
        // The main screen starts the band service by this action as soon as it opens.
        assertEquals("com.android.action.BLUETOOTH_SERVICE",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // home in the middle; each menu frame holds its fragment's view, once
        assertTrue(fragment(R.id.content) instanceof HomeFragment);
        ViewGroup left = (ViewGroup) mMain.findViewById(R.id.left_menu);
        ViewGroup right = (ViewGroup) mMain.findViewById(R.id.right_menu);
        // Exactly one child each, since a fragment view added twice would show as two children.
        assertEquals(1, left.getChildCount());
        assertSame(fragment(R.id.left_menu).getView(), left.getChildAt(0));
        assertTrue(fragment(R.id.left_menu) instanceof LeftMenuFragment);
        assertEquals(1, right.getChildCount());
        assertSame(fragment(R.id.right_menu).getView(), right.getChildAt(0));
        assertTrue(fragment(R.id.right_menu) instanceof RightMenuFragment);

        SlidingMenu menu = mMain.getSlidingMenu();
        // device toggles the primary menu and settings the secondary one. Pressing device while
        // the secondary menu is open closes the menus entirely.
        mMain.findViewById(R.id.device).performClick();
        assertTrue(menu.isMenuShowing() && !menu.isSecondaryMenuShowing());
        mMain.findViewById(R.id.settings).performClick();
        assertTrue(menu.isSecondaryMenuShowing());
        mMain.findViewById(R.id.device).performClick();
        assertFalse(menu.isMenuShowing());

        ImageView arrow = (ImageView) mMain.findViewById(R.id.handle_down);
        arrow.performClick();
        // The popup is a private field, so it is read through reflection.
        Field field = SmartWearMainActivity.class.getDeclaredField("mPopupWindow");
        field.setAccessible(true);
        PopupWindow popup = (PopupWindow) field.get(mMain);
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().findViewById(R.id.choose_new_device).isShown());
        // The arrow swaps drawables when the popup opens and swaps back on dismiss, and a second
        // click opens the same popup again.
        assertEquals(R.drawable.main_btn_slidingdrawer_handle_look, resId(arrow));
        popup.dismiss();
        assertEquals(R.drawable.main_btn_slidingdrawer_handle_collapse, resId(arrow));
        arrow.performClick();
        assertTrue(popup.isShowing());
    }

    @Test
    public void homeShowsTodaysStepsAndSleepAgainstTheTargetAndOpensTheDayMonthAndShare() {
        long today = Utils.getTodayDateLong("yyyyMMdd");
        UserInfo user = new UserInfo();
        user.setNickName("Ana");
        user.setHeight(170);
        user.setWeight(70);
        user.setWeightUnitType(2); // kg
        user.setSportsTarget(8000);
        // The target of 8000 is what home shows as "Target: 8000 steps".
        await("insert_user_info", l -> mTasks.insertUserInfo("insert_user_info", user, l));
        StepsInfo walk = new StepsInfo();
        walk.setDate(today);
        walk.setSportsType(Utils.SPORTS_STEPS_WALK);
        walk.setStartTime(480);
        walk.setSteps(1000);
        StepsInfo run = new StepsInfo();
        run.setDate(today);
        run.setSportsType(Utils.SPORTS_STEPS_RUN);
        run.setStartTime(540);
        run.setSteps(500);
        // Today's walk of 1000 and run of 500 should show as 1000 + 500 = 1500 steps.
        await(Utils.DB_INSERT_STEPS, l -> mTasks.insertSteps(Utils.DB_INSERT_STEPS, Arrays.asList(walk, run), today, l));
        SleepInfo deep = new SleepInfo();
        deep.setDate(today);
        deep.setSleepType(Utils.SLEEP_DEEP);
        deep.setStartTime(1380); // 23:00 to 01:00
        deep.setEndTime(60);
        SleepInfo awake = new SleepInfo();
        awake.setDate(today);
        awake.setSleepType(Utils.SLEEP_AWAKE);
        awake.setStartTime(60);
        awake.setEndTime(90);
        SleepInfo light = new SleepInfo();
        light.setDate(today);
        light.setSleepType(Utils.SLEEP_LIGHT);
        light.setStartTime(90);
        light.setEndTime(375);
        // Deep sleep is 120 min across midnight, awake 30 and light 285 (01:30 to 06:15). Home
        // must show 120 + 285 = 405 min = 6 h 45 min, so awake time is not counted.
        await(Utils.DB_INSERT_SLEEP, l -> mTasks.insertSleep(Utils.DB_INSERT_SLEEP, Arrays.asList(deep, awake, light), today, l));

        // a new start with no band: the rows are the last synced band's
        Utils.mSerialNumber = "";
        // The current serial is blank and the key keeps its spelling; home must show the rows
        // stored under SN1, the last synced band.
        Utils.saveValueToSharedpreference(mApp, "serialumber", "SN1");
        openMain();
        waitFor(() -> "1500".equals(text(R.id.steps)) && "Ana".equals(text(R.id.nick_name)));
        assertEquals("Target: 8000 steps", text(R.id.steps_target));
        // the user menu has set the height and weight the calories and distance come from
        assertEquals((Utils.getWalkCalories(1000) + Utils.getRunCalories(500)) + " kcal", text(R.id.calories));
        // Without this, an expected 0 kcal could match a field that was never filled.
        assertTrue(Utils.getWalkCalories(1000) > 0);
        assertEquals(Utils.getDistance(1500) + " km", text(R.id.sports_distance));
        assertEquals("6 h 45 min", text(R.id.sleep_time));
        assertEquals(mMain.getString(R.string.band_is_not_connected), text(R.id.state_tv));

        ((ViewPager) mMain.findViewById(R.id.mViewPager)).setCurrentItem(Utils.PAGE_ON_SLEEP);
        mMain.findViewById(R.id.img_today).performClick();
        Intent intent = nextStarted();
        assertEquals(FeaturesFragmentActivity.class.getName(), intent.getComponent().getClassName());
        // On the sleep page, img_today opens index 7 with tab 1.
        assertEquals(7, intent.getIntExtra("index", -1));
        assertEquals(1, intent.getIntExtra("tab", -1));
        mMain.findViewById(R.id.img_month_counter).performClick();
        assertEquals(8, nextStarted().getIntExtra("index", -1));
        mMain.findViewById(R.id.img_share).performClick();
        intent = nextStarted();
        // Share opens index 19 for the day at indexDay 0.
        assertEquals(19, intent.getIntExtra("index", -1));
        assertEquals(0, intent.getIntExtra("indexDay", -1));
    }

    @Test
    public void withNoBandTheDeviceMenuSaysSoAndShowsTheReportedState() {
        openMain();
        // Row 2 needs a connected band. With none the screen only shows a toast and starts
        // nothing.
        clickRow(R.id.features_lsitview, 2);
        assertEquals(mMain.getString(R.string.toast_connect_band), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // the band's reports reach the device menu and the action bar through home
        mMain.sendBroadcast(new Intent(BtManagerService.SPP_AUTO_REPORT_BATTERY)
                .putExtra(BtManagerService.BATTERY_LEVEL, 57).putExtra(BtManagerService.BATTERY_CHARGING, true));
        mMain.sendBroadcast(new Intent(BtManagerService.SPP_STATE_CHANGED)
                .putExtra(BtManagerService.SPP_STATE, false));
        // Broadcasts are delivered when the main looper runs, so it is idled before the menu is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View leftMenu = fragment(R.id.left_menu).getView();
        assertEquals("57%", ((TextView) leftMenu.findViewById(R.id.battery_level)).getText().toString());
        // A level of 57 shows the settings_battery_60 icon, and state false shows the disconnected
        // Bluetooth icon.
        assertEquals(R.drawable.settings_battery_60, resId((ImageView) leftMenu.findViewById(R.id.battery)));
        assertEquals(R.drawable.settings_bt_disconnect, resId((ImageView) leftMenu.findViewById(R.id.bluetooth)));
        // the name the band gave last, or X-Band
        String name = ((TextView) leftMenu.findViewById(R.id.device_name)).getText().toString();
        assertFalse(name.isEmpty());
        assertEquals(name, ((TextView) mMain.getActionBar().getCustomView().findViewById(R.id.device_name))
                .getText().toString());
    }

    @Test
    public void withTheBandHomeShowsTheDayASyncStoredAndTheDeviceMenuActsOnTheBand() {
        // the phone clock Android classes read (Robolectric starts it in 1970) is the app's date
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        mBand = StandInBand.install();
        // Day 0 is today and day 1 yesterday. Slots count half hours from midnight, so slot 20 is
        // 10:00 and yesterday's 999 steps come back at start time 20 × 30 = 600. Today's total is
        // 1234 + 100 = 1334.
        mBand.setSteps(0, StandInBand.WALK, 16, 1234);
        mBand.setSteps(0, StandInBand.RUN, 17, 100);
        mBand.setSteps(1, StandInBand.WALK, 20, 999);
        // connected: home syncs, stores the band's records and shows today's
        openMainWithTheBand();
        waitFor(() -> "1334".equals(text(R.id.steps)));
        View left = fragment(R.id.left_menu).getView();
        // The device name and battery level are what the band reported during the sync.
        assertEquals("S1", ((TextView) left.findViewById(R.id.device_name)).getText().toString());
        assertEquals("76%", ((TextView) left.findViewById(R.id.battery_level)).getText().toString());
        assertEquals(R.drawable.settings_bt_connect, resId((ImageView) left.findViewById(R.id.bluetooth)));
        // yesterday's record went under its own day, 10:00 to 10:30
        List<StepsInfo> yesterday = new ArrayList<StepsInfo>();
        // Today's date value minus one day's milliseconds selects yesterday.
        await(Utils.DB_QUERY_STEPS, l -> mTasks.querySteps(Utils.DB_QUERY_STEPS, yesterday,
                Utils.getTodayDateLong("yyyyMMdd") - 24 * 3600 * 1000L, DBEventListener.QUERY_ONE_DAY_STEPS, l));
        assertEquals(1, yesterday.size());
        assertEquals(999, yesterday.get(0).getSteps());
        assertEquals(600, yesterday.get(0).getStartTime());

        // the band's own battery report stays on the menu when the menu reads the band again
        mBand.reportBattery(42, true);
        // The band's report arrives as a broadcast. onLeftFragmentUpdate then rereads the band,
        // and the 42% must survive that reread.
        waitFor(() -> "42%".equals(((TextView) left.findViewById(R.id.battery_level)).getText().toString()));
        mMain.onLeftFragmentUpdate();
        assertEquals("42%", ((TextView) left.findViewById(R.id.battery_level)).getText().toString());

        // The expected index for each device-menu row; -1 marks a row that starts no activity.
        int[] indexes = { 1, 21, 22, 3, 25, -1, 24 };
        for (int row = 0; row < indexes.length; row++) {
            clickRow(R.id.features_lsitview, row);
            Intent intent = nextStarted();
            assertEquals(indexes[row], intent == null ? -1 : intent.getIntExtra("index", -1));
        }

        // factory reset: asked first, then done on the band through home
        clickRow(R.id.device_settings_lsitview, 1);
        // Cancel leaves the band untouched, so only the second attempt's OK reaches it and the
        // band counts one reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        clickRow(R.id.device_settings_lsitview, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> mBand.getFactoryResets() == 1);
    }

    /** The main screen with the stand-in band in range, synced once; the service runs as on a phone. */
    private void openMainWithTheBand() {
        openMain();
        // The intent the main screen started the service with.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs create, then onStartCommand with flags 0 and start id 1, as the system would after
        // startService.
        Robolectric.buildService(BtManagerService.class, service).create().startCommand(0, 1);
        // refresh_succeed in the state line marks the first sync as done.
        waitFor(() -> mMain.getString(R.string.refresh_succeed).equals(text(R.id.state_tv)));
    }

    private static boolean packetDone(String packet) {
        // Searches every broadcast sent so far, so a packet completed before the call still
        // counts.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                BtManagerService.SPP_PACKET_COMPLETED.equals(i.getAction()) && packet.equals(i.getStringExtra("packet")));
    }

    /** The step rows the band server has not had yet. */
    private int unsentSteps() {
        DBAdapter db = new DBAdapter(mApp).open();
        // The cursor and database are both closed, so repeated polling from waitFor does not leave
        // them open.
        Cursor cursor = db.queryAsyncSteps(-1, 0);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    private List<String> storedAlarms() {
        DBAdapter db = new DBAdapter(mApp).open();
        Cursor cursor = db.queryEventAlarmInfo();
        List<String> alarms = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // One string per alarm as "minutes name repeatDays", for example "450 Gym 1;2;".
            alarms.add(cursor.getInt(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME)) + " "
                    + cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME)) + " "
                    + cursor.getString(cursor.getColumnIndex(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS)));
        }
        cursor.close();
        db.close();
        return alarms;
    }

    @Test
    public void aSyncUploadsTheNewStepRowsAndTheBandsInformation() throws Exception {
        BandServer.start();
        try {
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            // signed in on the band server
            ReflectionHelpers.setStaticField(RequestManager.class, "mInstance", null);
            // userid stays -1 until the third-party login answers, and waitFor then sees the
            // server's id.
            Utils.saveValueToSharedpreference(mApp, "userid", -1);
            RequestManager.getInstance().requestLoginByThird("FB-sync", Utils.THIRD_LOGIN_TYPE_FACEBOOK);
            waitFor(() -> Utils.getValueFromSharedpreference(mApp, "userid", -1) > 0);
            // The count before the sync, so the entry this sync adds sits at that index.
            int statistics = BandServer.statistics().size();
            mBand = StandInBand.install();
            // a walk and a run in the same half hour today, a walk yesterday
            mBand.setSteps(0, StandInBand.WALK, 16, 1234);
            // A walk and a run in the same slot 16 are still two rows; with yesterday's row that
            // makes the 3 the server returns.
            mBand.setSteps(0, StandInBand.RUN, 16, 100);
            mBand.setSteps(1, StandInBand.WALK, 20, 999);
            openMainWithTheBand();
            // the statistics go out before the rows are stored: home shows today's steps once they are
            waitFor(() -> "1334".equals(text(R.id.steps)) && unsentSteps() == 0
                    && BandServer.statistics().size() > statistics);
            JSONObject band = BandServer.statistics().get(statistics);
            assertEquals(mBand.getSerialNumber(), band.getString("sn"));
            assertEquals(mBand.getModel(), band.getString("projectName"));
            assertEquals(mBand.getManufacturer(), band.getString("customerName"));
            assertEquals(mBand.getFirmware(), band.getString("verno"));

            long today = Utils.getTodayDateLong("yyyyMMdd");
            List<StepsInfo> onServer = new ArrayList<StepsInfo>();
            await("b_get_steps", l -> RequestManager.getInstance().requestGetSteps(onServer, l,
                    Utils.getAsyncDate(today - 24 * 3600 * 1000L), Utils.getAsyncDate(today)));
            // The query covers today minus one day through today.
            assertEquals(3, onServer.size());

            // the next sync sends only the half hour that is new; a held answer shows it queued
            mBand.setSteps(0, StandInBand.WALK, 18, 50);
            // Holding the server keeps the upload open. The new 50 steps show (1334 + 50 = 1384)
            // while their row still counts as unsent, and release lets the upload through.
            BandServer.hold();
            // Tapping the state line starts another sync.
            mMain.findViewById(R.id.state_tv).performClick();
            waitFor(() -> "1384".equals(text(R.id.steps)));
            assertEquals(1, unsentSteps());
            BandServer.release();
            waitFor(() -> unsentSteps() == 0);
        } finally {
            // Released and stopped here as well, so a failed assertion does not leave the server
            // held or running for the next test.
            BandServer.release();
            BandServer.stop();
        }
    }

    @Test
    public void aFailedUploadLeavesTheStepRowsQueued() {
        // no band server: the upload fails
        BandServer.stop();
        mBand = StandInBand.install();
        mBand.setSteps(0, StandInBand.WALK, 16, 1234);
        openMainWithTheBand();
        waitFor(() -> mApp.getString(R.string.toast_http_exception).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, unsentSteps());
    }

    @Test
    public void aSyncMakesTheBandsAlarmsTheAlarmList() throws Exception {
        // the uploads after each sync reach the band server: a refused connection's retries sleep
        // on Robolectric's clock, which would run out the band's 10 s answer timeout mid-sync
        BandServer.start();
        // an alarm this phone stored that the band no longer has
        EventAlarmInfo gone = new EventAlarmInfo();
        // 300 minutes is 05:00; this alarm exists only on the phone, and the sync must drop it.
        gone.setEventTime(300);
        gone.setEventName("Old");
        gone.setRepeatDays("");
        await(Utils.INSERT_EVENT_ALARM, l -> mTasks.insertEventAlarmInfo(Utils.INSERT_EVENT_ALARM, gone, l));
        mBand = StandInBand.install();
        openMainWithTheBand();
        waitFor(() -> storedAlarms().isEmpty());

        // an alarm on the band, Monday and Tuesday, as the alarm editor sends it
        Alarm gym = new Alarm();
        gym.setState(1);
        gym.setHour(7);
        gym.setMin(30);
        // Bits 0 and 1 are stored as repeat days "1;2;", and 7 × 60 + 30 gives 450 minutes.
        gym.setRepeatDay(0x03);
        gym.setTitle("Gym");
        BtManager.getInstance().socketRequestSetWorkAlarm(gym);
        // Waits until the band has the alarm before syncing, so the sync reads the new list.
        waitFor(() -> packetDone("alarm"));
        mMain.findViewById(R.id.state_tv).performClick();
        waitFor(() -> Arrays.asList("450 Gym 1;2;").equals(storedAlarms()));
        // The alarm screen, index 3, must list the one stored alarm.
        Activity list = Robolectric.buildActivity(FeaturesFragmentActivity.class, new Intent().putExtra("index", 3)).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.event_list);
        waitFor(() -> rows.getAdapter().getCount() == 1);

        // none after the band's factory reset and a sync
        mMain.sendBroadcast(new Intent("com.android.action.band.RESET_FACTORY"));
        // The reset is done once the band's factory packet is reported complete; the next sync
        // then empties the list.
        waitFor(() -> packetDone("factory"));
        mMain.findViewById(R.id.state_tv).performClick();
        waitFor(() -> storedAlarms().isEmpty());
    }

    @Test
    public void firmwareUpdateChecksWithTheBandServerEvenWhenTheBandGaveNoVersion() throws Exception {
        BandServer.start();
        try {
            // The server offers version B2.3 with its notes, file name and bytes for the check
            // named b_check_newestband.
            BandServer.putUpdate("b_check_newestband", "B2.3", 0, "band fixes", "mband.zip", new byte[] {80, 75, 5, 6});
            // Ready without a band installed, so the band has given no firmware version.
            setBandReady(true);
            openMain();
            // Device settings row 0 is the firmware check.
            clickRow(R.id.device_settings_lsitview, 0);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            BandServer.stop();
        }
    }

    @Test
    public void aFirmwareCheckTheBandServerAnswersWithAFailureClosesItsDialog() throws Exception {
        BandServer.start();
        try {
            // no firmware on the band server: it answers 1006
            ((Map<?, ?>) ReflectionHelpers.getStaticField(BandServer.class, "sUpdates")).clear();
            setBandReady(true);
            openMain();
            clickRow(R.id.device_settings_lsitview, 0);
            // The checking dialog is captured while open, and it must close on the failure answer.
            Dialog checking = ShadowDialog.getLatestDialog();
            assertTrue(checking.isShowing());
            waitFor(() -> !checking.isShowing());
        } finally {
            BandServer.stop();
        }
    }

    @Test
    public void homeOpensAgainOnTheSleepPageItWasLeftOn() {
        openMain();
        ((ViewPager) mMain.findViewById(R.id.mViewPager)).setCurrentItem(Utils.PAGE_ON_SLEEP);
        // The second open must restore the page the first one was left on.
        openMain();
        assertEquals(Utils.PAGE_ON_SLEEP, ((ViewPager) mMain.findViewById(R.id.mViewPager)).getCurrentItem());
        // The page dots follow the page: sleep selected, sports normal.
        assertEquals(R.drawable.tips_point_selected, resId((ImageView) mMain.findViewById(R.id.img_point_sleep)));
        assertEquals(R.drawable.tips_point_normal, resId((ImageView) mMain.findViewById(R.id.img_point_sports)));
    }

    @Test
    public void userMenuShowsTheProfileOpensItsRowsAndSignOutEndsTheSession() {
        UserInfo user = new UserInfo();
        user.setNickName("Ben");
        // Sex 0 must show as the male string.
        user.setSex(0);
        await("insert_user_info", l -> mTasks.insertUserInfo("insert_user_info", user, l));
        // The login type, a current expiry and logged 1 make the screen open with the user menu
        // signed in.
        Utils.saveValueToSharedpreference(mApp, "login_type", Utils.LOGIN_TYPE_GOOGLE);
        AccessTokenKeeper.writeLoginExpiresTime(mApp);
        Utils.saveValueToSharedpreference(mApp, "logged", 1);

        openMain();
        waitFor(() -> "Ben".equals(text(R.id.nick_name)));
        assertEquals(mMain.getString(R.string.male), text(R.id.user_sex));
        // The expected feature index for each user-menu row.
        int[] indexes = { 4, 5, 6, 20 };
        for (int row = 0; row < indexes.length; row++) {
            clickRow(R.id.user_settings_lsitview, row);
            assertEquals(indexes[row], nextStarted().getIntExtra("index", -1));
        }

        mMain.findViewById(R.id.sign_out).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel keeps both the session and the screen.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(mMain.isFinishing());
        mMain.findViewById(R.id.sign_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // OK ends the session and finishes the main screen.
        assertTrue(mMain.isFinishing());

        // the next start stays on the log-in choices
        WheatekMainLoginActivity start = Robolectric.setupActivity(WheatekMainLoginActivity.class);
        // With the session ended, the login screen starts nothing further and shows its login
        // button.
        assertNull(nextStarted());
        assertTrue(start.findViewById(R.id.login_btn).isShown());
    }
}
