/*
 * Tests the alarm list and editor screens with a recording link in place of the band, checking
 * what is sent, what is stored and when. Before each test, the BtManager singleton gets an
 * SppControl whose alarm request only appends the Alarm to mSent. Its private ready flag is also
 * set by reflection, and it is cleared again afterwards. A band reply is simulated by broadcasting
 * a service packet action with a "packet" extra and idling the main looper. The editor then either
 * finishes and writes the database or shows a failure. The static helpers waitFor, open, start and
 * replaceAndComeBack are also used by other tests in the package.
 */
package com.draletra.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.sppcontrol.SppControl;
import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.view.WheelView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The event alarm list (index 3) and its editor (17 add, 18 edit), opened through
 * FeaturesFragmentActivity, against the database. The band link records what the app sends; the
 * test answers for the band with the service's packet broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsScreensTest {
    /**
     * Every Alarm the screens asked to send, in call order. JUnit builds a new test instance per
     * method, so the list starts empty in each test.
     */
    private final List<Alarm> mSent = new ArrayList<Alarm>();
    private Context mContext;

    @Before
    public void connectBand() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Only sppRequestSetWorkAlarm is overridden; any other request falls through to
        // SppControl's own methods.
        BtManager.getInstance().setSppControl(new SppControl() {
            @Override
            public void sppRequestSetWorkAlarm(Alarm alarm) {
                mSent.add(alarm);
            }
        });
        // Writing mIsSppReady directly makes BtManager report a connected band without any real
        // link.
        setSppReady(true);
    }

    @After
    public void dropBand() throws Exception {
        // Cleared so that no later test inherits a ready band through the shared singleton.
        setSppReady(false);
    }

    static void setSppReady(boolean ready) throws Exception {
        // The field is private, so it is written by reflection on the singleton instance.
        Field field = BtManager.class.getDeclaredField("mIsSppReady");
        field.setAccessible(true);
        field.set(BtManager.getInstance(), ready);
    }

    /**
     * Polls the condition, and each round runs the main looper's pending tasks and yields so that
     * other threads can post their results. After 10000 ms the test fails. A condition that is
     * already true returns at once, without idling.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * setup() takes the activity through its start-up lifecycle to a resumed, visible state, so
     * its fragment's views exist when this returns.
     */
    static ActivityController<FeaturesFragmentActivity> start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), FeaturesFragmentActivity.class);
        return Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup();
    }

    /**
     * Used when the controller itself is not needed, only the running activity.
     */
    static Activity open(Intent intent) {
        return start(intent).get();
    }

    /** Covers the screen's fragment with another through the back stack and comes back: its view is made again. */
    static void replaceAndComeBack(Activity activity) {
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.content, new Fragment()).addToBackStack(null).commit();
        // executePendingTransactions applies the replace at once, so popBackStackImmediate has an
        // entry to pop. The popped screen's fragment then builds a new view tree, and views found
        // before this are stale.
        manager.executePendingTransactions();
        manager.popBackStackImmediate();
    }

    /**
     * Index 18 opens the editor for an existing alarm. eventTime is minutes after midnight, so 450
     * is 07:30 (7*60+30).
     */
    private Activity openEditor(int position, int eventTime) {
        return open(new Intent().putExtra("index", 18).putExtra("position", position)
                .putExtra("eventTime", eventTime));
    }

    private void bandAnswers(String action, String packet) {
        // The broadcast reaches receivers on the main looper, and idling runs them before the
        // caller checks any results.
        mContext.sendBroadcast(new Intent(action).putExtra("packet", packet));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickOk(Activity activity) {
        // The OK button sits in the action bar's custom view, not in the screen's content.
        activity.getActionBar().getCustomView().findViewById(R.id.ok).performClick();
    }

    /**
     * Reads the table afresh on each call, keeping only time, name and repeat days. A null cursor
     * yields an empty list.
     */
    private ArrayList<EventAlarmInfo> stored() {
        DBAdapter db = new DBAdapter(mContext);
        db.open();
        ArrayList<EventAlarmInfo> list = new ArrayList<EventAlarmInfo>();
        Cursor cursor = db.queryEventAlarmInfo();
        while (cursor != null && cursor.moveToNext()) {
            EventAlarmInfo info = new EventAlarmInfo();
            info.setEventTime(cursor.getInt(cursor.getColumnIndex("event_time")));
            info.setEventName(cursor.getString(cursor.getColumnIndex("event_name")));
            info.setRepeatDays(cursor.getString(cursor.getColumnIndex("repeat_days")));
            list.add(info);
        }
        db.close();
        return list;
    }

    /**
     * Inserts straight into the database, with nothing sent to the band, to set up alarms that
     * already exist.
     */
    private void store(int time, String name, String days) {
        EventAlarmInfo info = new EventAlarmInfo();
        info.setEventTime(time);
        info.setEventName(name);
        info.setRepeatDays(days);
        DBAdapter db = new DBAdapter(mContext);
        db.open();
        db.insertEventAlarmInfo(info);
        db.close();
    }

    @Test
    public void addAlarmThenListOpensEditorAndRefreshes() {
        // Index 17 opens the editor empty, for a new alarm. Wheels set to 7 and 30 mean 07:30, and
        // the day toggle tagged "1" becomes repeat bit 0x01.
        Activity editor = open(new Intent().putExtra("index", 17));
        ((WheelView) editor.findViewById(R.id.wheel1)).setCurrentItem(7);
        ((WheelView) editor.findViewById(R.id.wheel2)).setCurrentItem(30);
        ((EditText) editor.findViewById(R.id.event_name)).setText("Run");
        editor.findViewById(R.id.content).findViewWithTag("1").performClick();
        clickOk(editor);

        // Exactly one request goes out, with state 1 for a new alarm.
        assertEquals(1, mSent.size());
        Alarm alarm = mSent.get(0);
        assertEquals(1, alarm.getState());
        assertEquals(7, alarm.getHour());
        assertEquals(30, alarm.getMin());
        assertEquals(0x01, alarm.getRepeatDay()); // Monday
        assertEquals("Run", alarm.getTitle());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(stored().isEmpty()); // written only once the band confirms

        // A completed answer naming the "alarm" packet ends the wait, so the editor finishes and
        // the row is written.
        bandAnswers(BtManagerService.SPP_PACKET_COMPLETED, "alarm");
        waitFor(editor::isFinishing);
        assertEquals("Run", stored().get(0).getEventName());

        Activity list = open(new Intent().putExtra("index", 3));
        ListView listView = (ListView) list.findViewById(R.id.event_list);
        // The list is waited on rather than read at once, since its rows need not be loaded when
        // setup returns.
        waitFor(() -> listView.getAdapter().getCount() == 1);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("07:30", ((TextView) row.findViewById(R.id.event_time)).getText().toString());
        assertEquals("Run", ((TextView) row.findViewById(R.id.event_name)).getText().toString());
        assertEquals("Mon", ((TextView) row.findViewById(R.id.event_repeat_days)).getText().toString());

        // Clicking row 0 starts the editor for a result, with position 0 and eventTime 450, which
        // is 07:30.
        listView.performItemClick(row, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(18, edit.getIntExtra("index", -1));
        assertEquals(0, edit.getIntExtra("position", -1));
        assertEquals(450, edit.getIntExtra("eventTime", -1));

        list.findViewById(R.id.btn_add_alarm).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(17, add.getIntExtra("index", -1));

        // the editor returns with the band full: the list reads it again and Add is refused
        for (int i = 1; i < 5; i++) {
            // Four more rows at 481 to 484 minutes, together with "Run", make five stored alarms.
            store(480 + i, "Alarm " + i, "");
        }
        // Delivering RESULT_OK for the Add request makes the list read the database again. At five
        // rows, Add only shows the limit toast and starts nothing.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> listView.getAdapter().getCount() == 5);
        list.findViewById(R.id.btn_add_alarm).performClick();
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        assertEquals(list.getString(R.string.event_alarm_limit, 5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editRefusesEmptyNameDuplicateAndUnchanged() {
        // Run is stored at 450 with "1;", and Swim at 480 (08:00) with "0;". The editor opens on
        // Run at position 0.
        store(450, "Run", "1;");
        store(480, "Swim", "0;");
        Activity editor = openEditor(0, 450);
        EditText name = (EditText) editor.findViewById(R.id.event_name);
        assertEquals("Run", name.getText().toString());

        // OK with nothing edited is refused as unchanged.
        clickOk(editor);
        assertEquals(editor.getString(R.string.without_change), ShadowToast.getTextOfLatestToast());
        ((WheelView) editor.findViewById(R.id.wheel1)).setCurrentItem(8); // 08:30 ...
        ((WheelView) editor.findViewById(R.id.wheel2)).setCurrentItem(0); // ... 08:00 is Swim's
        // 08:00 is 480 minutes, the time Swim already holds, so the save is refused as a
        // duplicate.
        clickOk(editor);
        assertEquals(editor.getString(R.string.exist_event_alarm), ShadowToast.getTextOfLatestToast());
        // A name of only a space is refused like an empty one.
        name.setText(" ");
        clickOk(editor);
        assertEquals(editor.getString(R.string.event_alarm_tip), ShadowToast.getTextOfLatestToast());
        // None of the three refusals sent anything to the band.
        assertTrue(mSent.isEmpty());

        // a delete after the refusals deletes the stored alarm, on the band and in the database
        editor.findViewById(R.id.content).findViewWithTag("3").performClick();
        // Delete asks first, and btn_ok in that dialog confirms. The sent alarm has state 0 and
        // still 07:30, Monday: Run's stored values, not the 08:00 and extra day left in the
        // editor.
        editor.findViewById(R.id.btn_detele_alarm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Alarm alarm = mSent.get(0);
        assertEquals(0, alarm.getState());
        assertEquals(7, alarm.getHour());
        assertEquals(30, alarm.getMin());
        assertEquals(0x01, alarm.getRepeatDay());
        assertEquals("Run", alarm.getTitle());
        bandAnswers(BtManagerService.SPP_PACKET_COMPLETED, "alarm");
        waitFor(editor::isFinishing);
        // Only Swim remains once the band confirms the delete.
        assertEquals(1, stored().size());
        assertEquals("Swim", stored().get(0).getEventName());
    }

    @Test
    public void onlyTheAlarmPacketEndsTheWait() {
        store(450, "Run", "1;");
        Activity editor = openEditor(0, 450);
        ((EditText) editor.findViewById(R.id.event_name)).setText("Walk");
        clickOk(editor);
        // Renaming an alarm sends state 2, and getLastHour carries the stored hour 7 alongside the
        // new values.
        assertEquals(2, mSent.get(0).getState());
        assertEquals(7, mSent.get(0).getLastHour());
        Dialog wait = ShadowDialog.getLatestDialog();

        // Completed answers for another packet name, or with no name at all, leave the wait
        // running.
        bandAnswers(BtManagerService.SPP_PACKET_COMPLETED, "person");
        bandAnswers(BtManagerService.SPP_PACKET_COMPLETED, null);
        assertTrue(wait.isShowing());
        assertFalse(editor.isFinishing());

        // A failed answer for "alarm" closes the wait, shows set_alarm_fail and leaves the stored
        // row as it was.
        bandAnswers(BtManagerService.SPP_PACKET_FAILED, "alarm");
        assertFalse(wait.isShowing());
        assertEquals(editor.getString(R.string.set_alarm_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("Run", stored().get(0).getEventName());

        // The editor still works after a failure: OK sends again, and this time the completed
        // answer saves "Walk".
        clickOk(editor);
        bandAnswers(BtManagerService.SPP_PACKET_COMPLETED, "alarm");
        waitFor(editor::isFinishing);
        assertEquals("Walk", stored().get(0).getEventName());
    }

    @Test
    public void anEditorMadeAgainStillWorksAndDeletesAfterAFailedSave() {
        store(450, "Run", "1;");
        Activity editor = openEditor(0, 450);
        // The editor's view is destroyed and built again before any edit.
        replaceAndComeBack(editor);
        ((EditText) editor.findViewById(R.id.event_name)).setText("Walk");
        clickOk(editor);
        // The rebuilt view still sends the stored Monday repeat, 0x01.
        assertEquals(0x01, mSent.get(0).getRepeatDay());
        bandAnswers(BtManagerService.SPP_PACKET_FAILED, "alarm");

        // After the failed save, delete still sends, and on confirmation the stored row is
        // removed.
        editor.findViewById(R.id.btn_detele_alarm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        bandAnswers(BtManagerService.SPP_PACKET_COMPLETED, "alarm");
        waitFor(editor::isFinishing);
        assertTrue(stored().isEmpty());
    }
}
