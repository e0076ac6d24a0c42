/*
 * Shows a month of activity from three asynchronous database queries: steps per day for the chart,
 * detail rows for the month's totals, and sleep per night. Each query writes into its own list,
 * and every completion redraws the totals, the average sleep and both charts from whatever the
 * three lists hold at that moment. mMonth always sits on the first day of the shown month. Moving
 * it reloads all three queries, while switching the step type reloads only the steps. onCreateView
 * must bind the views and create mDBTaskUtils before loadMonth runs, because loadMonth writes to
 * mTxtMonth and queries through mDBTaskUtils.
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
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.datainfo.MonthCounterSleepInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.MonthCounterBarChart;
import com.draletra.smart.view.MonthCounterBarchartView;
import com.draletra.smart.view.MonthCounterSleepBarChart;
import com.draletra.smart.view.MonthCounterSleepBarchartView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The month's steps and sleep: index 8 of FeaturesFragmentActivity. The chart shows the steps of
 * each day, all of them or only walking or running (Utils.mCurMonthCounterType); the totals of
 * the month come from its rows, the sleep from each night's deep and light sleep. The previous
 * and next buttons move a month, up to this one.
 */
public class MonthCounterFragment extends Fragment implements DBEventListener, View.OnClickListener {
    private static final String TAG = "MonthCounterFragment";
    /**
     * Holds the fragment made by the latest getInstance call; each call replaces it.
     */
    private static MonthCounterFragment mInstance = null;
    private Context mContext;
    private DBTaskUtils mDBTaskUtils;
    private Calendar mMonth;
    /**
     * The first and last day of the shown month in milliseconds, both set by loadMonth; loadSteps
     * reuses them when only the step type changes.
     */
    private long mStartDate;
    private long mEndDate;
    private int mSportsTarget;
    private List<StepsInfo> mStepsList = new ArrayList<StepsInfo>();
    private List<StepsInfo> mDetailsList = new ArrayList<StepsInfo>();
    private List<MonthCounterSleepInfo> mSleepList = new ArrayList<MonthCounterSleepInfo>();
    private TextView mTxtMonth;
    private TextView mTxtSteps;
    private TextView mTxtWalk;
    private TextView mTxtRun;
    private TextView mTxtCalories;
    private TextView mTxtSleep;
    private MonthCounterBarchartView mSportsView;
    private MonthCounterSleepBarchartView mSleepView;

    /**
     * Returns a new fragment on every call rather than the stored one.
     */
    public static MonthCounterFragment getInstance() {
        mInstance = new MonthCounterFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.month_counter_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.month_counter, container, false);
        mTxtMonth = (TextView) view.findViewById(R.id.txt_month_counter_month);
        mTxtSteps = (TextView) view.findViewById(R.id.month_detils_sports);
        mTxtWalk = (TextView) view.findViewById(R.id.month_detils_walk);
        mTxtRun = (TextView) view.findViewById(R.id.month_detils_run);
        mTxtCalories = (TextView) view.findViewById(R.id.month_detils_calories);
        mTxtSleep = (TextView) view.findViewById(R.id.average_time);
        mSportsView = (MonthCounterBarchartView) view.findViewById(R.id.month_counter_sports_view);
        mSleepView = (MonthCounterSleepBarchartView) view.findViewById(R.id.month_counter_sleep_view);
        view.findViewById(R.id.img_month_counter_pre).setOnClickListener(this);
        view.findViewById(R.id.img_month_counter_next).setOnClickListener(this);
        view.findViewById(R.id.month_counter_txt_sports).setOnClickListener(this);
        view.findViewById(R.id.month_counter_walk).setOnClickListener(this);
        view.findViewById(R.id.month_counter_run).setOnClickListener(this);

        mDBTaskUtils = new DBTaskUtils(mContext);
        // The target is read once, when the view is created; a later change shows only after the
        // view is created again.
        mSportsTarget = mDBTaskUtils.getSportsTarget();
        // Resets the shared type so the chart starts on all steps, whatever an earlier visit left
        // in it.
        Utils.mCurMonthCounterType = Utils.SPORTS_STEPS_ALL;
        mMonth = Calendar.getInstance();
        // Today as a date, then moved to day 1 of its month: a date on the 15th becomes the 1st of
        // the same month.
        mMonth.setTimeInMillis(Utils.getTodayDateLong("yyyyMMdd"));
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        loadMonth();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_month_counter_pre:
            moveMonth(-1);
            break;
        case R.id.img_month_counter_next:
            moveMonth(1);
            break;
        case R.id.month_counter_txt_sports:
            showSportsType(Utils.SPORTS_STEPS_ALL);
            break;
        case R.id.month_counter_walk:
            showSportsType(Utils.SPORTS_STEPS_WALK);
            break;
        case R.id.month_counter_run:
            showSportsType(Utils.SPORTS_STEPS_RUN);
            break;
        default:
            break;
        }
    }

    private void moveMonth(int months) {
        // Works on a clone so that a rejected move leaves mMonth as it was.
        Calendar month = (Calendar) mMonth.clone();
        month.add(Calendar.MONTH, months);
        // Blocks going past the current month: from this month, adding one gives the 1st of next
        // month, which is later than today, so the move is dropped. Moving back always passes.
        if (month.getTimeInMillis() > Utils.getTodayDateLong("yyyyMMdd")) {
            return;
        }
        mMonth = month;
        loadMonth();
    }

    private void showSportsType(int type) {
        // Only the steps list is queried again; the totals and sleep lists keep their rows, since
        // they do not depend on the type.
        Utils.mCurMonthCounterType = type;
        loadSteps();
    }

    /**
     * Queries the month's rows (each list new, so a cancelled query's rows stay out): the steps per
     * day, the rows for the totals, and the sleep per night.
     */
    private void loadMonth() {
        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.month_counter_date_formater));
        mTxtMonth.setText(format.format(mMonth.getTime()));
        Calendar last = (Calendar) mMonth.clone();
        // getActualMaximum gives the real length of the month, for example 28 or 29 for February,
        // so mEndDate is the month's last day.
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        mStartDate = mMonth.getTimeInMillis();
        mEndDate = last.getTimeInMillis();
        loadSteps();
        mDetailsList = new ArrayList<StepsInfo>();
        mDBTaskUtils.queryOneMonthDetails(Utils.DB_QUERY_ONE_MONTH_DETAILS, mDetailsList, mStartDate,
                mEndDate, this);
        mSleepList = new ArrayList<MonthCounterSleepInfo>();
        mDBTaskUtils.queryOneMonthSleep(Utils.DB_QUERY_ONE_MONTH_SLEEP, mSleepList, mStartDate,
                mEndDate, this);
    }

    private void loadSteps() {
        int type = Utils.mCurMonthCounterType;
        // Walk and run get their own task ids; any other type falls through to all steps.
        String taskId = type == Utils.SPORTS_STEPS_WALK ? Utils.DB_QUERY_ONE_MONTH_WALK_STEPS
                : type == Utils.SPORTS_STEPS_RUN ? Utils.DB_QUERY_ONE_MONTH_RUN_STEPS
                        : Utils.DB_QUERY_ONE_MONTH_ALL_STEPS;
        mStepsList = new ArrayList<StepsInfo>();
        mDBTaskUtils.queryOneMonthSteps(taskId, mStepsList, mStartDate, mEndDate, type, this);
    }

    @Override
    public void onTaskPrepare() {
    }

    /**
     * Each of the three queries ends here, with its id or a failure string and an empty list;
     * every part is drawn again from the lists as they are.
     */
    @Override
    public void onTaskResult(String taskId) {
        // A query can end after the view is gone; there is then nothing to draw into.
        if (getView() == null) {
            return;
        }
        int walk = 0;
        int run = 0;
        int steps = 0;
        // Every row counts toward the total, but only walk and run rows count toward their own
        // sums. Rows of 3000 walk, 2000 run and 500 of another type give 5500, 3000 and 2000.
        for (StepsInfo info : mDetailsList) {
            steps += info.getSteps();
            if (info.getSportsType() == Utils.SPORTS_STEPS_WALK) {
                walk += info.getSteps();
            } else if (info.getSportsType() == Utils.SPORTS_STEPS_RUN) {
                run += info.getSteps();
            }
        }
        mTxtSteps.setText(getString(R.string.month_steps_count, steps));
        mTxtWalk.setText(getString(R.string.month_walk_steps, walk));
        mTxtRun.setText(getString(R.string.month_run_steps, run));
        mTxtCalories.setText(getString(R.string.month_calories_count,
                Utils.getWalkCalories(walk) + Utils.getRunCalories(run)));
        int sleep = 0;
        for (MonthCounterSleepInfo info : mSleepList) {
            sleep += info.getDaySleepTime();
        }
        mTxtSleep.setText(getString(R.string.average_time,
                Utils.getTimeStr(mContext, mSleepList.isEmpty() ? 0 : sleep / mSleepList.size())));

        // Both charts get the month's real length, so each lays out one bar per day.
        int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        int maxSteps = 0;
        for (StepsInfo info : mStepsList) {
            // The highest daily value, used by the chart to scale its bars; it stays 0 when the
            // list is empty.
            maxSteps = Math.max(maxSteps, info.getDaySteps());
        }
        MonthCounterBarChart chart = new MonthCounterBarChart();
        chart.setData(mStepsList);
        chart.setMaxSteps(maxSteps);
        chart.setSportsTarget(mSportsTarget);
        chart.setMuchDaysOfMonth(days);
        chart.setStrStepsUnit(getString(R.string.steps_unit));
        chart.setStrCaloriesUnit(getString(R.string.kcal));
        mSportsView.showCharts(chart);
        MonthCounterSleepBarChart sleepChart = new MonthCounterSleepBarChart();
        sleepChart.setSleepData(mSleepList);
        sleepChart.setMuchDaysOfMonth(days);
        mSleepView.showCharts(sleepChart);
    }
}
