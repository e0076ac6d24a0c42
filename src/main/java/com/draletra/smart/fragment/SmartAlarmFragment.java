/*
 * Holds one SmartAlarmInfo and shows it through updateViews. Each user change edits it, sends it
 * to the band as an Alarm, and stores it. The view starts from a default and queries the stored
 * alarm into the same object, then redraws when that query ends. mIsDefault is true while
 * updateViews sets the widgets, so their listeners ignore those changes. The time lists, the day
 * checkboxes and the repeat-day conversions come from ActivityReminderFragment helpers.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.draletra.smart.datainfo.SmartAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.ActivityReminderDialog;
import com.draletra.smart.view.ImageSwitch;

import java.util.ArrayList;

/**
 * The smart alarm settings: index 2 of FeaturesFragmentActivity. On/off, the alarm time, how long
 * before it the band may wake the user, and the repeat days. The stored alarm (DB smart_alarm) is
 * shown; each change goes to the band as its smart alarm and is stored, but only while the band is
 * connected: otherwise a toast says so and nothing changes.
 */
public class SmartAlarmFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DBEventListener {
    private static final String TAG = "SmartAlarmFragment";
    /**
     * Task ids for the database calls; only the query id triggers a redraw in onTaskResult.
     */
    private static final String QUERY_SMART_ALARM = "query_smart_alarm";
    private static final String INSERT_SMART_ALARM = "insert_smart_alarm";
    /**
     * The ahead-of-time choices in minutes; the dialog's list is built from them, so list index i
     * maps to AHEAD_OF_TIMES[i].
     */
    private static final int[] AHEAD_OF_TIMES = { 10, 20, 30 };
    private static SmartAlarmFragment mInstance = null;

    private Context mContext;
    private BtManager mBtManager;
    private DBTaskUtils mDBTaskUtils;
    private SmartAlarmInfo mInfo;

    private ImageSwitch mImageSwitch;
    private TextView mTxtAlarm;
    private TextView mTxtAheadOfTime;
    private CheckBox[] mDays;
    /**
     * True only while updateViews is setting the widgets.
     */
    private boolean mIsDefault;

    public static SmartAlarmFragment getInstance() {
        mInstance = new SmartAlarmFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.smart_alarm_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBtManager = BtManager.getInstance();
        mDBTaskUtils = new DBTaskUtils(mContext);
        View view = inflater.inflate(R.layout.smart_alarm, container, false);

        mImageSwitch = (ImageSwitch) view.findViewById(R.id.image_switch);
        mTxtAlarm = (TextView) view.findViewById(R.id.txt_alarm);
        mTxtAheadOfTime = (TextView) view.findViewById(R.id.txt_ahead_of_time);
        view.findViewById(R.id.alarm).setOnClickListener(this);
        view.findViewById(R.id.ahead_of_time).setOnClickListener(this);
        // The day boxes are created with this fragment as their listener, so their changes reach
        // the handlers below.
        mDays = ActivityReminderFragment.bindDays(view, this);
        mImageSwitch.setOnCheckedChangeListener(this);

        // shown until the stored alarm is read: off, 7:00, up to 30 minutes early, on weekdays
        mInfo = new SmartAlarmInfo();
        mInfo.setReminder(0);
        mInfo.setAlarmTime(7 * 60);
        mInfo.setAheadOfTime(30);
        mInfo.setRepeatDays("1;2;3;4;5");
        updateViews();
        // The stored alarm is read into the same mInfo, over the defaults.
        mDBTaskUtils.querySmartAlarmInfo(QUERY_SMART_ALARM, mInfo, this);
        return view;
    }

    private void updateViews() {
        mIsDefault = true;
        mImageSwitch.setChecked(mInfo.getisReminder() == 1);
        // The alarm time is in minutes of the day, as 7 * 60 above and the split into hours and
        // minutes in saveInfo show.
        mTxtAlarm.setText(Utils.getGraduateTime(mInfo.getAlarmTime()));
        mTxtAheadOfTime.setText(Utils.getTimeStr(mContext, mInfo.getAheadOfTime()));
        ActivityReminderFragment.setDays(mDays, mInfo.getRepeatDays());
        mIsDefault = false;
    }

    /**
     * Sends the alarm to the band and stores it.
     */
    private void saveInfo() {
        Alarm alarm = new Alarm();
        alarm.setEnable(mInfo.getisReminder() == 1);
        // Minutes of the day become hour and minute: 450 gives 7 and 30.
        alarm.setHour(mInfo.getAlarmTime() / 60);
        alarm.setMin(mInfo.getAlarmTime() % 60);
        alarm.setInterval(mInfo.getAheadOfTime());
        // Turns the stored day list, such as "1;2;3;4;5", into the bit form the band's Alarm
        // takes.
        alarm.setRepeatDay(ActivityReminderFragment.getRepeatBits(mInfo.getRepeatDays()));
        // The alarm is sent first and then stored; the store does not wait on or check the send.
        mBtManager.socketRequestSetSmartAlarm(alarm);
        mDBTaskUtils.insertSmartAlarmInfo(INSERT_SMART_ALARM, mInfo, this);
        // Redraws from mInfo, so the screen shows exactly what was sent.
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
        updateViews();
        return false;
    }

    @Override
    public void onClick(View view) {
        if (!isBandReady()) {
            return;
        }
        // A click on anything other than the alarm row opens the ahead-of-time list.
        final boolean isAlarm = view.getId() == R.id.alarm;
        final ArrayList<String> content = isAlarm ? ActivityReminderFragment.getTimesOfDay()
                : ActivityReminderFragment.getTimeStrings(mContext, AHEAD_OF_TIMES);
        ActivityReminderDialog dialog = new ActivityReminderDialog(mContext);
        dialog.setTitle(mContext.getString(isAlarm ? R.string.alarm : R.string.ahead_of_time));
        dialog.setContent(content);
        // The default is the displayed text, so it matches an entry in the list the dialog shows.
        dialog.setDefaultValue((isAlarm ? mTxtAlarm : mTxtAheadOfTime).getText().toString());
        dialog.setListener(new ActivityReminderDialog.ReminderListener() {
            @Override
            public void onResult(String time) {
                // The chosen string's position in the list is its index. For the alarm, entry i is
                // taken as i * TIME_STEP minutes of the day; for ahead of time, the second entry
                // gives 20.
                int index = content.indexOf(time);
                if (isAlarm) {
                    mInfo.setAlarmTime(index * ActivityReminderFragment.TIME_STEP);
                } else {
                    mInfo.setAheadOfTime(AHEAD_OF_TIMES[index]);
                }
                saveInfo();
            }
        });
        dialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips changes made by updateViews, and changes made while no band is connected.
        if (mIsDefault || !isBandReady()) {
            return;
        }
        // Any other button is a day box, and the repeat days are rebuilt from all the boxes, not
        // only the one that changed.
        if (buttonView == mImageSwitch) {
            mInfo.setReminder(isChecked ? 1 : 0);
        } else {
            mInfo.setRepeatDays(ActivityReminderFragment.getDays(mDays));
        }
        saveInfo();
    }

    @Override
    public void onTaskPrepare() {
    }

    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "taskId: " + taskId);
        // The insert's completion is ignored, and the view is redrawn only while the fragment is
        // still added.
        if (taskId.equals(QUERY_SMART_ALARM) && isAdded()) {
            updateViews();
        }
    }
}
