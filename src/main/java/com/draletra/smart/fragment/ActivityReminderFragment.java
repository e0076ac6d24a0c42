/*
 * Draws the screen from one ActivityReminderInfo, mInfo, which starts with built-in values and is
 * refreshed from the database by an asynchronous query. Every user change takes the same path: a
 * band check, an update of mInfo, then saveInfo(), which turns it into an Alarm, sends it, stores
 * it and redraws. The views are set from mInfo only in updateViews(), which raises mIsDefault so
 * the listeners ignore those changes. The static helpers convert between the stored day string,
 * the seven check boxes and the band's bit mask.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.datainfo.ActivityReminderInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.ActivityReminderDialog;
import com.draletra.smart.view.ImageSwitch;

import java.util.ArrayList;

/**
 * The activity (sedentary) reminder settings: index 0 of FeaturesFragmentActivity. On/off, the
 * interval, the start and end of the day's reminders and the repeat days. The stored reminder
 * (DB activity_reminder) is shown; each change goes to the band as its sedentary alarm and is
 * stored, but only while the band is connected: otherwise a toast says so and nothing changes.
 */
public class ActivityReminderFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DBEventListener {
    private static final String TAG = "ActivityReminderFragment";
    private static final String QUERY_ACTIVITY_REMINDER = "query_activity_reminder";
    private static final String INSERT_ACTIVITY_REMINDER = "insert_activity_reminder";
    /**
     * Interval choices in minutes; the dialog list is built from them in this order, so a list
     * index is also an index here.
     */
    private static final int[] INTERVALS = { 15, 30, 45, 60, 75, 90 };
    /** minutes between two choices of a time of day */
    static final int TIME_STEP = 30;
    /** the repeat day boxes, in the order of R.array.repeat_days (0 = Sunday) */
    static final int[] DAY_IDS = { R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri,
            R.id.sat };
    private static ActivityReminderFragment mInstance = null;

    private Context mContext;
    private BtManager mBtManager;
    private DBTaskUtils mDBTaskUtils;
    private ActivityReminderInfo mInfo;

    private ImageSwitch mImageSwitch;
    private TextView mTxtInterval;
    private TextView mTxtStart;
    private TextView mTxtEnd;
    private CheckBox[] mDays;
    /**
     * True only inside updateViews(), where setChecked() would otherwise fire onCheckedChanged()
     * and send the shown values straight back.
     */
    private boolean mIsDefault;

    public static ActivityReminderFragment getInstance() {
        // A new fragment on every call; the static field keeps only the latest.
        mInstance = new ActivityReminderFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        // The hosting activity must have an action bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.activity_reminder_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBtManager = BtManager.getInstance();
        mDBTaskUtils = new DBTaskUtils(mContext);
        View view = inflater.inflate(R.layout.activity_reminder, container, false);

        mImageSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
        mTxtInterval = (TextView) view.findViewById(R.id.txt_interval);
        mTxtStart = (TextView) view.findViewById(R.id.txt_start);
        mTxtEnd = (TextView) view.findViewById(R.id.txt_end);
        view.findViewById(R.id.interval).setOnClickListener(this);
        view.findViewById(R.id.start).setOnClickListener(this);
        view.findViewById(R.id.end).setOnClickListener(this);
        mDays = bindDays(view, this);
        mImageSwitch.setOnCheckedChangeListener(this);

        // shown until the stored reminder is read: off, every hour from 9:00 to 18:00 on weekdays
        mInfo = new ActivityReminderInfo();
        mInfo.setReminder(0);
        mInfo.setIntervalTime(60);
        mInfo.setStartTime(9 * 60);
        mInfo.setEndTime(18 * 60);
        mInfo.setRepeatDays("1;2;3;4;5");
        updateViews();
        // The query is given mInfo itself, and onTaskResult() redraws from mInfo once it ends, so
        // the values above give way to the stored reminder.
        mDBTaskUtils.queryActivityReminderInfo(QUERY_ACTIVITY_REMINDER, mInfo, this);
        return view;
    }

    private void updateViews() {
        mIsDefault = true;
        mImageSwitch.setChecked(mInfo.getisReminder() == 1);
        mTxtInterval.setText(Utils.getTimeStr(mContext, mInfo.getIntervalTime()));
        mTxtStart.setText(Utils.getGraduateTime(mInfo.getStartTime()));
        mTxtEnd.setText(Utils.getGraduateTime(mInfo.getEndTime()));
        setDays(mDays, mInfo.getRepeatDays());
        mIsDefault = false;
    }

    /**
     * Sends the reminder to the band and stores it.
     */
    private void saveInfo() {
        Alarm alarm = new Alarm();
        alarm.setEnable(mInfo.getisReminder() == 1);
        alarm.setInterval(mInfo.getIntervalTime());
        // Minutes of the day split into hour and minute: 540 gives 9 and 0, 1080 gives 18 and 0.
        alarm.setStartHour(mInfo.getStartTime() / 60);
        alarm.setStartMin(mInfo.getStartTime() % 60);
        alarm.setEndHour(mInfo.getEndTime() / 60);
        alarm.setEndMin(mInfo.getEndTime() % 60);
        // The default "1;2;3;4;5" becomes 0x1F.
        alarm.setRepeatDay(getRepeatBits(mInfo.getRepeatDays()));
        // Sent before being stored; the database write neither waits for nor checks the band.
        mBtManager.socketRequestSetSedentaryAlarm(alarm);
        mDBTaskUtils.insertActivityReminderInfo(INSERT_ACTIVITY_REMINDER, mInfo, this);
        // Redraws from mInfo so the shown text matches what was sent.
        updateViews();
    }

    /**
     * With no band connected a toast says so, and the shown values go back to the stored ones.
     */
    private boolean isBandReady() {
        if (mBtManager.isSppReady()) {
            return true;
        }
        Toast.makeText(mContext, R.string.toast_connect_band, Toast.LENGTH_SHORT).show();
        // mInfo has not changed yet, so this undoes a switch or day box the user just toggled;
        // mIsDefault keeps that from coming back here.
        updateViews();
        return false;
    }

    @Override
    public void onClick(View view) {
        if (!isBandReady()) {
            return;
        }
        switch (view.getId()) {
        case R.id.interval: {
            final ArrayList<String> intervals = getTimeStrings(mContext, INTERVALS);
            showDialog(R.string.interval, intervals, mTxtInterval,
                    new ActivityReminderDialog.ReminderListener() {
                @Override
                public void onResult(String time) {
                    // time must be one of the list's strings: the second, for example, gives
                    // INTERVALS[1] = 30 minutes.
                    mInfo.setIntervalTime(INTERVALS[intervals.indexOf(time)]);
                    saveInfo();
                }
            });
        }
            break;
        case R.id.start:
        case R.id.end: {
            final boolean isStart = view.getId() == R.id.start;
            final ArrayList<String> times = getTimesOfDay();
            showDialog(isStart ? R.string.start : R.string.end, times,
                    isStart ? mTxtStart : mTxtEnd, new ActivityReminderDialog.ReminderListener() {
                @Override
                public void onResult(String time) {
                    // Index times step: the 20th entry (index 19) gives 570, which is 9:30.
                    int minutes = times.indexOf(time) * TIME_STEP;
                    if (isStart) {
                        mInfo.setStartTime(minutes);
                    } else {
                        mInfo.setEndTime(minutes);
                    }
                    saveInfo();
                }
            });
        }
            break;
        }
    }

    private void showDialog(int title, ArrayList<String> content, TextView current,
            ActivityReminderDialog.ReminderListener listener) {
        ActivityReminderDialog dialog = new ActivityReminderDialog(mContext);
        dialog.setTitle(mContext.getString(title));
        dialog.setContent(content);
        // The dialog gets the shown text as its default; it comes from the same formatters as the
        // list entries.
        dialog.setDefaultValue(current.getText().toString());
        dialog.setListener(listener);
        dialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes made by updateViews() and changes with no band connected are not saved.
        if (mIsDefault || !isBandReady()) {
            return;
        }
        if (buttonView == mImageSwitch) {
            mInfo.setReminder(isChecked ? 1 : 0);
        } else {
            mInfo.setRepeatDays(getDays(mDays));
        }
        saveInfo();
    }

    @Override
    public void onTaskPrepare() {
    }

    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "taskId: " + taskId);
        // Only the query redraws, and only while the fragment is attached, since the views and
        // context belong to it; the insert result needs nothing.
        if (taskId.equals(QUERY_ACTIVITY_REMINDER) && isAdded()) {
            updateViews();
        }
    }

    /** "HH:mm" every TIME_STEP minutes of the day */
    static ArrayList<String> getTimesOfDay() {
        ArrayList<String> times = new ArrayList<String>();
        // 48 entries, from 0 minutes up to 1410 (23:30).
        for (int minutes = 0; minutes < 24 * 60; minutes += TIME_STEP) {
            times.add(Utils.getGraduateTime(minutes));
        }
        return times;
    }

    /**
     * One string per minute value, in the same order, so an index maps back to minutes.
     */
    static ArrayList<String> getTimeStrings(Context context, int[] minutes) {
        ArrayList<String> strings = new ArrayList<String>();
        for (int m : minutes) {
            strings.add(Utils.getTimeStr(context, m));
        }
        return strings;
    }

    static CheckBox[] bindDays(View view, CompoundButton.OnCheckedChangeListener listener) {
        // The names array must have at least seven entries, in DAY_IDS order.
        String[] names = view.getResources().getStringArray(R.array.repeat_days);
        CheckBox[] days = new CheckBox[DAY_IDS.length];
        for (int i = 0; i < DAY_IDS.length; i++) {
            days[i] = (CheckBox) view.findViewById(DAY_IDS[i]);
            days[i].setText(names[i]);
            days[i].setOnCheckedChangeListener(listener);
        }
        return days;
    }

    /** Checks the boxes of the days in repeatDays ("1;3;5", as the event alarms store them). */
    static void setDays(CheckBox[] days, String repeatDays) {
        for (CheckBox day : days) {
            // All boxes are cleared first, so a day no longer in the string ends up unchecked.
            day.setChecked(false);
        }
        if (repeatDays != null) {
            for (String day : repeatDays.split(";")) {
                // Skips empty parts, such as the one after a trailing ';' in "0;2;5;"; each other
                // part must be a day index 0-6.
                if (!TextUtils.isEmpty(day)) {
                    days[Integer.parseInt(day)].setChecked(true);
                }
            }
        }
    }

    /**
     * Joins the indexes of the checked boxes with ';' and no trailing ';': Monday and Wednesday
     * give "1;3", no box gives "".
     */
    static String getDays(CheckBox[] days) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (days[i].isChecked()) {
                sb.append(sb.length() == 0 ? "" : ";").append(i);
            }
        }
        return sb.toString();
    }

    /** The band's repeat bits, as EditAlarmsFragment sends them: Sunday bit 6, day i bit i-1. */
    static int getRepeatBits(String repeatDays) {
        // null or an empty string gives 0.
        int bits = 0;
        if (repeatDays != null) {
            for (String day : repeatDays.split(";")) {
                if (!TextUtils.isEmpty(day)) {
                    int i = Integer.parseInt(day);
                    // Monday to Saturday take bits 0-5 and Sunday bit 6: "0;1;6" gives 0x40 | 0x01
                    // | 0x20 = 0x61.
                    bits |= (i == 0) ? (0x01 << 6) : (0x01 << (i - 1));
                }
            }
        }
        return bits;
    }
}
