package com.draletra.smart.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.bluetooth.spp.protocol.SmartDeviceParam;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's content (SmartWearMainActivity, between the two menus): today's steps and
 * today's sleep on two pages, the sync with the band and what follows it, the band's upgrades
 * with their progress, and the bottom bar to the day, month and share screens. Its action bar is
 * the main screen's own.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, DBEventListener,
        ViewPager.OnPageChangeListener, NetResultCallback {
    private static final String TAG = "HomeFragment";
    /** The band keeps this many days of step records (record 0 is today). */
    private static final int STEP_RECORDS = 15;
    private static final int STEP_SLOTS = 48;
    private static final int SLOT_MINUTES = 30;

    private Context mContext;
    private OnFragmentUpddateCallback mCallback;
    private SlidingMenu mSlidingMenu;
    private BtManager mBtManager;
    private DBTaskUtils mDBTaskUtils;

    private ViewPager mViewPager;
    private View[] mPages;
    private ImageView mImgPointSports;
    private ImageView mImgPointSleep;
    private TextView mTxtState;
    private TextView mTxtSteps;
    private TextView mTxtTarget;
    private TextView mTxtCalories;
    private TextView mTxtDistance;
    private ProgressBar mProgressSports;
    private TextView mTxtSleepTime;
    private ProgressBar mProgressSleep;

    private List<StepsInfo> mStepsList = new ArrayList<StepsInfo>();
    private List<SleepInfo> mSleepList = new ArrayList<SleepInfo>();
    private ProgressDialog mUpgradeDialog;
    /** The step rows on their way to the band server, marked uploaded once it has them. */
    private List<StepsInfo> mUploadList = new ArrayList<StepsInfo>();

    /**
     * What the main screen updates when the band's state changes.
     */
    public interface OnFragmentUpddateCallback {
        /** The band connected or disconnected: the device menu shows it. */
        void onLeftFragmentUpdate();

        /** The user's data changed: the user menu shows it. */
        void onRightFragmentUpdate();

        /** The band reported its battery level (percent) and whether it is charging. */
        void onBatteryChanged(String level, boolean charging);
    }

    public void setCallback(OnFragmentUpddateCallback callback) {
        mCallback = callback;
    }

    public void setSlidingMenu(SlidingMenu slidingMenu) {
        mSlidingMenu = slidingMenu;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            if (BtManagerService.SPP_STATE_CHANGED.equals(action)) {
                if (mCallback != null) {
                    mCallback.onLeftFragmentUpdate();
                }
                if (mBtManager.isSppReady()) {
                    sync();
                } else {
                    mTxtState.setText(R.string.band_is_not_connected);
                }
            } else if (BtManagerService.SPP_AUTO_REPORT_BATTERY.equals(action)) {
                int level = intent.getIntExtra(BtManagerService.BATTERY_LEVEL, 0);
                boolean charging = intent.getBooleanExtra(BtManagerService.BATTERY_CHARGING, false);
                if (mCallback != null) {
                    mCallback.onBatteryChanged(String.valueOf(level), charging);
                }
            } else if (BtManagerService.SPP_PACKET_COMPLETED.equals(action)) {
                if (SmartDeviceParam.PACKET_TYPE_SYNC.equals(intent.getStringExtra("packet"))) {
                    // the device menu first: it keeps the band's serial number, which the
                    // step rows are stored under
                    if (mCallback != null) {
                        mCallback.onLeftFragmentUpdate();
                    }
                    mTxtState.setText(R.string.refresh_succeed);
                    if (mBtManager.getDeviceSales()) {
                        RequestManager.getInstance().requestRecordBandStatistics();
                    }
                    importAlarms();
                    saveSteps();
                }
            } else if (BtManagerService.SPP_PACKET_FAILED.equals(action)) {
                if (SmartDeviceParam.PACKET_TYPE_SYNC.equals(intent.getStringExtra("packet"))) {
                    mTxtState.setText(R.string.refresh_fail);
                }
            } else if (BtManagerService.BT_REMOTE_UPGRADE_COMPLETED.equals(action)
                    || BtManagerService.BT_REMOTE_UPGRADE_FAILED.equals(action)) {
                mUpgradeDialog.dismiss();
                Toast.makeText(mContext, BtManagerService.BT_REMOTE_UPGRADE_COMPLETED.equals(action)
                        ? R.string.upgrade_success : R.string.upgrade_fail, Toast.LENGTH_LONG).show();
            } else if ("com.android.action.band.RESET_FACTORY".equals(action)) {
                mBtManager.socketRequestFactoryReset();
            } else if (!mBtManager.isBatteryStateCanRemoteUpgrade()) {
                // an upgrade needs the band at 50 % or more and the phone at 20 % or more
                Toast.makeText(mContext, R.string.low_battery_waring, Toast.LENGTH_LONG).show();
            } else if (!mBtManager.isPhoneBatteryStateCanRemoteUpgrade()) {
                Toast.makeText(mContext, R.string.phone_battery_low_toast, Toast.LENGTH_LONG).show();
            } else if ("com.android.action.band.LOCAL_UPGRADE".equals(action)) {
                mBtManager.socketLocalUpgrade();
            } else if ("com.android.action.band.USER_UPGRADE".equals(action)) {
                mBtManager.socketRemoteUpgrade();
            }
        }
    };

    /**
     * The band's upgrade percentage (BtManager.updateRemoteUpgradePercentage) in its dialog; one
     * that arrives after the upgrade has ended is dropped.
     */
    private Handler mUpgradeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != Utils.UPGRADE_PROGRESS || !isAdded() || !mBtManager.isRemoteUpgrading()) {
                return;
            }
            if (!mUpgradeDialog.isShowing()) {
                mUpgradeDialog.show();
            }
            mUpgradeDialog.setProgress(msg.getData().getInt("progress"));
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBtManager = BtManager.getInstance();
        mDBTaskUtils = new DBTaskUtils(mContext);
        View view = inflater.inflate(R.layout.frame_home, container, false);
        bindWidgets(inflater, view);
        mUpgradeDialog = new ProgressDialog(mContext);
        mUpgradeDialog.setTitle(R.string.upgrade_title);
        mUpgradeDialog.setMessage(getString(R.string.band_is_upgrade));
        mUpgradeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mUpgradeDialog.setCancelable(false);
        mBtManager.setUpgradeHandler(mUpgradeHandler);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BtManagerService.SPP_STATE_CHANGED);
        filter.addAction(BtManagerService.SPP_AUTO_REPORT_BATTERY);
        filter.addAction(BtManagerService.SPP_PACKET_COMPLETED);
        filter.addAction(BtManagerService.SPP_PACKET_FAILED);
        filter.addAction("com.android.action.band.LOCAL_UPGRADE");
        filter.addAction("com.android.action.band.USER_UPGRADE");
        filter.addAction("com.android.action.band.RESET_FACTORY");
        filter.addAction(BtManagerService.BT_REMOTE_UPGRADE_COMPLETED);
        filter.addAction(BtManagerService.BT_REMOTE_UPGRADE_FAILED);
        mContext.registerReceiver(mReceiver, filter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        queryToday();
        // the band syncs when it connects, or on a tap; here the menu shows it as it is
        if (mBtManager.isSppReady()) {
            mTxtState.setText(R.string.refresh_succeed);
            if (mCallback != null) {
                mCallback.onLeftFragmentUpdate();
            }
        } else {
            mTxtState.setText(R.string.band_is_not_connected);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContext.unregisterReceiver(mReceiver);
        mUpgradeDialog.dismiss();
    }

    private void bindWidgets(LayoutInflater inflater, View view) {
        mTxtState = (TextView) view.findViewById(R.id.state_tv);
        mTxtState.setOnClickListener(this);

        mPages = new View[] { inflater.inflate(R.layout.sports, null),
                inflater.inflate(R.layout.sleep, null) };
        mTxtSteps = (TextView) mPages[0].findViewById(R.id.steps);
        mTxtTarget = (TextView) mPages[0].findViewById(R.id.steps_target);
        mTxtCalories = (TextView) mPages[0].findViewById(R.id.calories);
        mTxtDistance = (TextView) mPages[0].findViewById(R.id.sports_distance);
        mProgressSports = (ProgressBar) mPages[0].findViewById(R.id.circle_progress_sports);
        mTxtSleepTime = (TextView) mPages[1].findViewById(R.id.sleep_time);
        mProgressSleep = (ProgressBar) mPages[1].findViewById(R.id.circle_progress_sleep);

        mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mPages[position]);
                return mPages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // the page dots first: the listener marks them for the page set here, the one shown last
        mImgPointSports = (ImageView) view.findViewById(R.id.img_point_sports);
        mImgPointSleep = (ImageView) view.findViewById(R.id.img_point_sleep);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(Utils.mCurPage);
        // the pager's swipes are its own, not the menus'
        if (mSlidingMenu != null) {
            mSlidingMenu.addIgnoredView(mViewPager);
        }
        onPageSelected(Utils.mCurPage);

        view.findViewById(R.id.img_today).setOnClickListener(this);
        view.findViewById(R.id.img_month_counter).setOnClickListener(this);
        view.findViewById(R.id.img_share).setOnClickListener(this);
    }

    private void sync() {
        mTxtState.setText(R.string.refreshing);
        mBtManager.socketSyncDeviceInfo();
    }

    /**
     * Reads today's steps and sleep; each list is new, so a cancelled earlier query fills its
     * own.
     */
    private void queryToday() {
        // before the band reports, the rows are those of the band synced last, whose serial
        // number the device menu keeps
        if (TextUtils.isEmpty(Utils.mSerialNumber)) {
            Utils.mSerialNumber = Utils.getValueFromSharedpreference(mContext, "serialumber", "");
        }
        long today = Utils.getTodayDateLong("yyyyMMdd");
        mStepsList = new ArrayList<StepsInfo>();
        mSleepList = new ArrayList<SleepInfo>();
        mDBTaskUtils.querySteps(Utils.DB_QUERY_STEPS, mStepsList, today,
                DBEventListener.QUERY_ONE_DAY_STEPS, this);
        mDBTaskUtils.querySleep(Utils.DB_QUERY_SLEEP, mSleepList, today, this);
    }

    /**
     * Stores the band's step records (walk and run, one record a day, 48 half-hour slots each) as
     * step rows, oldest day first, which is the order the insert replaces the days in.
     */
    private void saveSteps() {
        List<StepsInfo> list = new ArrayList<StepsInfo>();
        int[] types = { SmartDeviceParam.PEDOMETER_TYPE_WALK, SmartDeviceParam.PEDOMETER_TYPE_RUN };
        for (int i = STEP_RECORDS - 1; i >= 0; i--) {
            for (int type : types) {
                Pedometer pedometer = mBtManager.getSportCollectionInfo(i, type);
                if (pedometer == null) {
                    continue;
                }
                long date = Utils.getTimeMillis(String.format("%04d%02d%02d",
                        pedometer.getYear(), pedometer.getMonth(), pedometer.getDay()));
                int[] steps = pedometer.getSteps();
                for (int slot = 0; slot < STEP_SLOTS; slot++) {
                    if (steps[slot] > 0) {
                        StepsInfo info = new StepsInfo();
                        info.setDate(date);
                        info.setIndex(slot);
                        info.setSportsType(type);
                        info.setStartTime(slot * SLOT_MINUTES);
                        info.setEndTime((slot + 1) * SLOT_MINUTES);
                        info.setSteps(steps[slot]);
                        list.add(info);
                    }
                }
            }
        }
        if (list.isEmpty()) {
            queryToday();
        } else {
            // -1: the rows carry their own dates
            mDBTaskUtils.insertSteps(Utils.DB_INSERT_STEPS, list, -1, this);
        }
    }

    /**
     * The band's work alarms replace the stored ones, read the way EditAlarmsFragment sends them:
     * minutes of the day, the title, repeat bit 6 for day 0 and bit i - 1 for day i; state 0 is an
     * empty slot.
     */
    private void importAlarms() {
        ArrayList<EventAlarmInfo> alarms = new ArrayList<EventAlarmInfo>();
        for (int i = 0; i < SmartDeviceParam.WORK_ALARM_TOTAL_COUNTER; i++) {
            Alarm alarm = mBtManager.getWorkAlarm(i);
            if (alarm == null || alarm.getState() == 0) {
                continue;
            }
            StringBuilder days = new StringBuilder();
            for (int day = 0; day < 7; day++) {
                if ((alarm.getRepeatDay() & (1 << (day == 0 ? 6 : day - 1))) != 0) {
                    days.append(day);
                    if (day != 6) {
                        days.append(";");
                    }
                }
            }
            EventAlarmInfo info = new EventAlarmInfo();
            info.setEventTime(alarm.getHour() * 60 + alarm.getMin());
            info.setEventName(alarm.getTitle());
            info.setRepeatDays(days.toString());
            alarms.add(info);
        }
        mDBTaskUtils.importEventAlarmInfo(Utils.IMPORT_EVENT_ALARM, alarms, this);
    }

    /**
     * Today's totals: steps with calories and distance against the sports target, and the
     * minutes of deep and light sleep.
     */
    private void showToday() {
        int steps = 0;
        int calories = 0;
        for (StepsInfo info : mStepsList) {
            steps += info.getSteps();
            calories += Utils.getCalories(info);
        }
        int target = mDBTaskUtils.getSportsTarget();
        mTxtSteps.setText(String.valueOf(steps));
        mTxtTarget.setText(getString(R.string.sports_target, target));
        mTxtCalories.setText(calories + " " + getString(R.string.kcal));
        mTxtDistance.setText(getString(R.string.home_distance, Utils.getDistance(steps)));
        mProgressSports.setMax(target);
        mProgressSports.setProgress(steps);

        int minutes = 0;
        for (SleepInfo info : mSleepList) {
            if (info.getSleepType() == Utils.SLEEP_DEEP || info.getSleepType() == Utils.SLEEP_LIGHT) {
                int length = info.getEndTime() - info.getStartTime();
                // a segment across midnight
                minutes += length < 0 ? length + 24 * 60 : length;
            }
        }
        mTxtSleepTime.setText(getString(R.string.hour_minutes, minutes / 60, minutes % 60));
        mProgressSleep.setMax(Utils.SLEEP_MAX_MINUTES);
        mProgressSleep.setProgress(minutes);
    }

    @Override
    public void onTaskPrepare() {
    }

    @Override
    public void onTaskResult(String taskId) {
        Log.d(TAG, "onTaskResult: " + taskId);
        if (!isAdded()) {
            return;
        }
        if (Utils.DB_INSERT_STEPS.equals(taskId)) {
            queryToday();
            // the rows not uploaded yet go to the band server
            mUploadList = new ArrayList<StepsInfo>();
            mDBTaskUtils.asyncStepsInfo(Utils.ASYNC_STEPS_INFO, mUploadList, -1, 0, this);
        } else if (Utils.ASYNC_STEPS_INFO.equals(taskId)) {
            RequestManager.getInstance().registerCallback(this);
            RequestManager.getInstance().requestRecordSteps(mUploadList);
        } else {
            // a query's result, or "fail" for a day with no rows: show what the lists hold
            showToday();
        }
    }

    @Override
    public void onPreExecute() {
    }

    /**
     * The band server has the uploaded rows: they are marked up to their last day. A failed upload
     * leaves them for the next sync.
     */
    @Override
    public void onSuccess(String request) {
        if (Utils.REQUEST_RECORDS_STEPS.equals(request) && !mUploadList.isEmpty()) {
            long last = 0;
            for (StepsInfo info : mUploadList) {
                last = Math.max(last, info.getDate());
            }
            mUploadList = new ArrayList<StepsInfo>();
            mDBTaskUtils.asyncUpdateStepsInfo(Utils.ASYNC_UPDATE_STEPS_INFO, last, this);
        }
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onFailure(String errMessage) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.state_tv) {
            if (mBtManager.isSppReady()) {
                sync();
            } else {
                mTxtState.setText(R.string.band_is_not_connected);
            }
            return;
        }
        Intent intent = new Intent(mContext, FeaturesFragmentActivity.class);
        switch (v.getId()) {
        case R.id.img_today:
            // the detail opens on the page shown here: 0 steps, 1 sleep
            intent.putExtra("index", Utils.FRAGMENT_INDEX_SPORTS_OR_SLEEP_DETAIL);
            intent.putExtra("tab", Utils.mCurPage);
            break;
        case R.id.img_month_counter:
            intent.putExtra("index", Utils.FRAGMENT_INDEX_MONTH_COUNTER);
            break;
        case R.id.img_share:
            // today: no days back
            intent.putExtra("index", Utils.FRAGMENT_INDEX_SHARE_INFO);
            intent.putExtra("indexDay", 0);
            break;
        default:
            return;
        }
        mContext.startActivity(intent);
    }

    @Override
    public void onPageSelected(int position) {
        Utils.mCurPage = position;
        mImgPointSports.setImageResource(position == Utils.PAGE_ON_SPORTS
                ? R.drawable.tips_point_selected : R.drawable.tips_point_normal);
        mImgPointSleep.setImageResource(position == Utils.PAGE_ON_SLEEP
                ? R.drawable.tips_point_selected : R.drawable.tips_point_normal);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
