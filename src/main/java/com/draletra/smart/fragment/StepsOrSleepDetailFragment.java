/*
 * Shows one day's step chart and totals, or its list of sleep segments, by switching between the
 * two layouts on the tab. onCreateView starts on today and calls loadDay. loadDay fires one steps
 * query and one sleep query through DBTaskUtils, with this fragment as the listener. Each
 * onTaskResult redraws both parts from mStepsList and mSleepList. moveDay shifts mCurDate and
 * reloads, and the steps and calories labels switch the chart through the shared
 * Utils.mCurStepsOrCalories.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.BarChart;
import com.draletra.smart.view.BarchartView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Today's steps or sleep in detail: index 7 of FeaturesFragmentActivity. The tab it opens on is
 * 0 for the steps, 1 for the sleep. The previous and next buttons move a day, up to today.
 */
public class StepsOrSleepDetailFragment extends Fragment implements DBEventListener,
        View.OnClickListener {
    private static final String TAG = "StepsOrSleepDetailFragment";
    /**
     * Sleep start and end times are treated as minutes of the day, 0 to 1439, so this is the
     * wrap-around modulus used both when sorting and when measuring segments.
     */
    private static final int ONE_DAY_MINUTES = 24 * 60;
    private static StepsOrSleepDetailFragment mInstance = null;
    private Context mContext;
    private DBTaskUtils mDBTaskUtils;
    private int mCurTab;
    private long mCurDate;
    private List<StepsInfo> mStepsList = new ArrayList<StepsInfo>();
    private List<SleepInfo> mSleepList = new ArrayList<SleepInfo>();
    private View mSportsLayout;
    private View mSleepLayout;
    private TextView mTxtCalendar;
    private TextView mTxtSteps;
    private TextView mTxtCalories;
    private TextView mTxtDistance;
    private TextView mTxtSportsEmpty;
    private TextView mTxtSleepTime;
    private TextView mTxtSleepEmpty;
    private BarchartView mBarchartView;
    private ListView mSleepListView;

    /**
     * Builds a fresh fragment on every call. The tab goes into the arguments bundle, which Android
     * keeps across fragment re-creation, and onCreateView reads it back from there.
     */
    public static StepsOrSleepDetailFragment getInstance(int tab) {
        mInstance = new StepsOrSleepDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("tab", tab);
        mInstance.setArguments(bundle);
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.sports_or_sleep_detail_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a "tab" argument the steps tab is shown.
        mCurTab = getArguments().getInt("tab", Utils.PAGE_ON_SPORTS);
        View view = inflater.inflate(R.layout.sports_or_sleep_detail_main, container, false);
        mSportsLayout = view.findViewById(R.id.sports_layout);
        mSleepLayout = view.findViewById(R.id.sleep_layout);
        mTxtCalendar = (TextView) view.findViewById(R.id.txt_calendar);
        mTxtSteps = (TextView) view.findViewById(R.id.step_count_value);
        mTxtCalories = (TextView) view.findViewById(R.id.step_cal_value);
        mTxtDistance = (TextView) view.findViewById(R.id.step_distance_value);
        mTxtSportsEmpty = (TextView) view.findViewById(R.id.sports_empty_text);
        mTxtSleepTime = (TextView) view.findViewById(R.id.sleep_time);
        mTxtSleepEmpty = (TextView) view.findViewById(R.id.sleep_empty_text);
        mBarchartView = (BarchartView) view.findViewById(R.id.barchart);
        mSleepListView = (ListView) view.findViewById(R.id.sleep_time_listview);
        mTxtSportsEmpty.setText(String.format(getString(R.string.empty_steps_text), Utils.CUSTOMER_MODEL));
        view.findViewById(R.id.sports_view).setOnClickListener(this);
        view.findViewById(R.id.sleep_view).setOnClickListener(this);
        view.findViewById(R.id.img_calendar_pre).setOnClickListener(this);
        view.findViewById(R.id.img_calendar_next).setOnClickListener(this);
        mTxtSteps.setOnClickListener(this);
        mTxtCalories.setOnClickListener(this);

        mDBTaskUtils = new DBTaskUtils(mContext);
        // Every opening starts on today, whatever day was shown before.
        mCurDate = Utils.getTodayDateLong("yyyyMMdd");
        // showTab only toggles visibility. The same load fills both parts whichever tab is shown,
        // so a later tab switch needs no new query.
        showTab();
        loadDay();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sports_view:
            mCurTab = Utils.PAGE_ON_SPORTS;
            showTab();
            break;
        case R.id.sleep_view:
            mCurTab = Utils.PAGE_ON_SLEEP;
            showTab();
            break;
        case R.id.img_calendar_pre:
            moveDay(-1);
            break;
        case R.id.img_calendar_next:
            moveDay(1);
            break;
        case R.id.step_count_value:
            // the bars show the steps (0) or the calories (1)
            Utils.mCurStepsOrCalories = Utils.STEPS;
            // The choice is kept in a static field of Utils, so it outlives this fragment;
            // update() only redraws and makes no new query.
            mBarchartView.update();
            break;
        case R.id.step_cal_value:
            Utils.mCurStepsOrCalories = Utils.CALORIES;
            mBarchartView.update();
            break;
        default:
            break;
        }
    }

    private void showTab() {
        boolean sleep = mCurTab == Utils.PAGE_ON_SLEEP;
        mSportsLayout.setVisibility(sleep ? View.GONE : View.VISIBLE);
        mSleepLayout.setVisibility(sleep ? View.VISIBLE : View.GONE);
    }

    private void moveDay(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mCurDate);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Stepping keeps the time of day of mCurDate, so the comparison with today's value stops
        // at today: from today, moveDay(1) lands a day later and returns without changing mCurDate
        // or reloading.
        if (calendar.getTimeInMillis() > Utils.getTodayDateLong("yyyyMMdd")) {
            return;
        }
        mCurDate = calendar.getTimeInMillis();
        loadDay();
    }

    /**
     * Queries the day's steps and sleep into new lists, so the rows of a query cancelled by a
     * quicker day change stay out of them.
     */
    private void loadDay() {
        mTxtCalendar.setText(Utils.getAsyncDate(mCurDate));
        mStepsList = new ArrayList<StepsInfo>();
        mSleepList = new ArrayList<SleepInfo>();
        mDBTaskUtils.querySteps(Utils.DB_QUERY_STEPS, mStepsList, mCurDate,
                DBEventListener.QUERY_ONE_DAY_STEPS, this);
        mDBTaskUtils.querySleep(Utils.DB_QUERY_SLEEP, mSleepList, mCurDate, this);
    }

    @Override
    public void onTaskPrepare() {
    }

    /**
     * A day without rows comes back as "fail" with an empty list: both parts then show their
     * empty state.
     */
    @Override
    public void onTaskResult(String taskId) {
        // A result can arrive after the view has been torn down; it is then dropped rather than
        // drawn into views that are no longer on screen.
        if (getView() == null) {
            return;
        }
        // Both parts are redrawn for either query. After the first of the two returns, the other
        // part may show an empty or partial list, and the second result then draws the whole day.
        showSteps();
        showSleep();
    }

    private void showSteps() {
        // The band counts walking and running apart; one bar per half hour holds both.
        TreeMap<Integer, StepsInfo> slots = new TreeMap<Integer, StepsInfo>();
        int steps = 0;
        int calories = 0;
        for (StepsInfo info : mStepsList) {
            int infoCalories = Utils.getCalories(info);
            steps += info.getSteps();
            calories += infoCalories;
            StepsInfo slot = slots.get(info.getStartTime());
            if (slot == null) {
                slot = new StepsInfo();
                slot.setStartTime(info.getStartTime());
                slot.setEndTime(info.getEndTime());
                slots.put(info.getStartTime(), slot);
            }
            slot.setSteps(slot.getSteps() + info.getSteps());
            slot.setCalories(slot.getCalories() + infoCalories);
        }
        // The TreeMap keys are start times, so the bars come out in ascending start order.
        // Example: a walking row at 600 with 300 steps and a running row at 600 with 200 steps
        // make one bar of 500 steps, which keeps the first row's end time.
        List<StepsInfo> bars = new ArrayList<StepsInfo>(slots.values());
        // The chart's step scale is the highest merged bar, not the highest single row.
        int maxSteps = 0;
        for (StepsInfo info : bars) {
            maxSteps = Math.max(maxSteps, info.getSteps());
        }
        BarChart chart = new BarChart();
        chart.setData(bars);
        chart.setMaxTodaySteps(maxSteps);
        chart.setMaxTodayCalories(Utils.computeMaxCalories(bars));
        // A day with zero steps shows the empty text both in the chart and below it, while the
        // totals still read 0.
        mBarchartView.setShowEmptyText(steps == 0);
        mBarchartView.showCharts(chart);
        mTxtSportsEmpty.setVisibility(steps == 0 ? View.VISIBLE : View.GONE);
        mTxtSteps.setText(steps + " " + getString(R.string.steps_unit));
        mTxtCalories.setText(getString(R.string.share_kcal, calories));
        mTxtDistance.setText(getString(R.string.share_km, Utils.getDistance(steps)));
    }

    private void showSleep() {
        String[] types = getResources().getStringArray(R.array.sleep_time_types);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        int total = 0;
        // The night in its order: from noon, so the evening comes before the small hours.
        Collections.sort(mSleepList, new Comparator<SleepInfo>() {
            @Override
            public int compare(SleepInfo a, SleepInfo b) {
                // Keys run from 0 to 1439, so the subtraction cannot overflow. Example: 23:00
                // (1380) maps to 660 and 01:00 (60) maps to 780, so 23:00 sorts first, while noon
                // (720) maps to 0 and sorts earliest. The sort reorders mSleepList in place.
                return (a.getStartTime() + ONE_DAY_MINUTES / 2) % ONE_DAY_MINUTES
                        - (b.getStartTime() + ONE_DAY_MINUTES / 2) % ONE_DAY_MINUTES;
            }
        });
        for (SleepInfo info : mSleepList) {
            int type = info.getSleepType();
            // Only deep and light segments are listed and counted; any other type adds nothing to
            // the total.
            if (type != Utils.SLEEP_DEEP && type != Utils.SLEEP_LIGHT) {
                continue;
            }
            // minutes of the day: a segment across midnight wraps
            int minutes = (info.getEndTime() - info.getStartTime() + ONE_DAY_MINUTES) % ONE_DAY_MINUTES;
            // Example: 23:00 to 01:00 gives (60 - 1380 + 1440) % 1440 = 120 minutes, and a segment
            // whose end equals its start counts 0.
            total += minutes;
            Map<String, String> row = new HashMap<String, String>();
            row.put("time", Utils.getGraduateTime(info.getStartTime()) + " - "
                    + Utils.getGraduateTime(info.getEndTime()));
            // The string array is indexed by type - 1, so its order has to follow the sleep type
            // values.
            row.put("state", types[type - 1]);
            row.put("count", Utils.getTimeStr(mContext, minutes));
            rows.add(row);
        }
        mSleepListView.setAdapter(new SimpleAdapter(mContext, rows, R.layout.sleep_time_item,
                new String[] { "time", "state", "count" },
                new int[] { R.id.time, R.id.sleep_text, R.id.sleep_time_count }));
        mTxtSleepTime.setText(Utils.getTimeStr(mContext, total));
        // The empty text depends on the listed rows, so a day holding only other sleep types also
        // shows it.
        mTxtSleepEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
