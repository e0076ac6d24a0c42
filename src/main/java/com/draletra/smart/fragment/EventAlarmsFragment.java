/*
 * Lists the stored work alarms and opens the alarm editor for a new alarm or a tapped one.
 * DBTaskUtils, made in onAttach, fills mEventAlarms and calls back onTaskResult, which redraws the
 * adapter. The same query runs when the view is built and whenever the editor activity returns.
 * The adapter reads mEventAlarms directly, so its rows follow whatever the last query left there
 * once notifyDataSetChanged runs.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.bluetooth.spp.protocol.SmartDeviceParam;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;

import java.util.ArrayList;

/**
 * The list of the band's work alarms: index 3 of FeaturesFragmentActivity. Rows come from the
 * database in its order (by time), which EditAlarmsFragment relies on through the position. A row
 * opens index 18 on that alarm, Add opens index 17; the list is read again when the editor returns.
 */
public class EventAlarmsFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, DBEventListener {
    private static final String TAG = "EventAlarmsFragment";
    /**
     * One request code serves both add and edit; onActivityResult reloads the list for either.
     */
    private static final int REQUEST_EDIT_ALARM = 1;
    private static EventAlarmsFragment mInstance = null;

    private Context mContext;
    private ListView mListView;
    private Button mBtnAdd;
    private EventAlarmAdapter mAdapter;
    /**
     * Filled in place by the database query; the adapter and the alarm limit both read it.
     */
    private ArrayList<EventAlarmInfo> mEventAlarms = new ArrayList<EventAlarmInfo>();
    private DBTaskUtils mDBTaskUtils;

    public static EventAlarmsFragment getInstance() {
        mInstance = new EventAlarmsFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.event_alarms_actionbar);
        // Made here, after mContext is set, so onCreateView can query straight away.
        mDBTaskUtils = new DBTaskUtils(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_alarms_settings, container, false);
        mListView = (ListView) view.findViewById(R.id.event_list);
        mAdapter = new EventAlarmAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mBtnAdd = (Button) view.findViewById(R.id.btn_add_alarm);
        mBtnAdd.setOnClickListener(this);

        // The rows appear once onTaskResult runs; until then the list shows what mEventAlarms
        // already holds.
        mDBTaskUtils.queryEventAlarmInfo(Utils.QUERY_EVENT_ALARM, mEventAlarms, this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_alarm) {
            // WORK_ALARM_TOTAL_COUNTER is the number of work alarm slots on the band; once that
            // many are stored, Add only shows the limit in a toast.
            if (mEventAlarms.size() >= SmartDeviceParam.WORK_ALARM_TOTAL_COUNTER) {
                Toast.makeText(mContext, getString(R.string.event_alarm_limit,
                        SmartDeviceParam.WORK_ALARM_TOTAL_COUNTER), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
            intent.putExtra("index", Utils.FRAGMENT_ADD_ALARM);
            // Started from the fragment, not the activity, so the result comes back to this
            // fragment's onActivityResult.
            startActivityForResult(intent, REQUEST_EDIT_ALARM);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
        intent.putExtra("index", Utils.FRAGMENT_EDIT_ALARM);
        intent.putExtra("position", position);
        // The editor gets both the row's position and its time of day in minutes.
        intent.putExtra("eventTime", mEventAlarms.get(position).getEventTime());
        startActivityForResult(intent, REQUEST_EDIT_ALARM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_ALARM) {
            // The result code is not checked, so returning from the editor by any means reloads
            // the list.
            mDBTaskUtils.queryEventAlarmInfo(Utils.QUERY_EVENT_ALARM, mEventAlarms, this);
        }
    }

    @Override
    public void onTaskPrepare() {
    }

    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "taskId: " + taskId);
        // the query leaves the list as it was when the table is empty
        if ("fail".equals(taskId)) {
            // Clearing makes a table emptied by the editor show no rows instead of the old ones.
            mEventAlarms.clear();
        }
        mAdapter.notifyDataSetChanged();
    }

    private class EventAlarmAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEventAlarms.size();
        }

        @Override
        public Object getItem(int position) {
            return mEventAlarms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflated only when there is no recycled row to reuse; the fields below are set
                // every time because a reused row still shows another alarm.
                view = LayoutInflater.from(mContext).inflate(R.layout.event_list_item, parent, false);
            }
            // eventTime is minutes of the day, for example 450 for 7:30. repeatDays holds day
            // numbers joined by semicolons, for example "1;3;" for days 1 and 3, as HomeFragment
            // stores them.
            EventAlarmInfo info = mEventAlarms.get(position);
            ((TextView) view.findViewById(R.id.event_time)).setText(Utils.getGraduateTime(info.getEventTime()));
            ((TextView) view.findViewById(R.id.event_name)).setText(info.getEventName());
            ((TextView) view.findViewById(R.id.event_repeat_days)).setText(
                    Utils.ConvertedIntoWeek(mContext, info.getRepeatDays()));
            return view;
        }
    }
}
