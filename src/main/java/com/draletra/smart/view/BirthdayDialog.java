/*
 * Shows a three-wheel year, month and day picker and hands the chosen date, as strings, to a
 * listener when OK is pressed. setDate seeds the selected strings and the mCurrentYear,
 * mCurrentMonth and mCurrentDay counters; onCreate inflates the layout, binds the wheels and
 * attaches one change and one scroll listener per wheel, and onStart rebuilds all three wheels
 * around the seeded date on every show. Turning the year wheel rebuilds the month and day lists,
 * and turning the month wheel rebuilds the day list. The current year offers only months up to
 * today, and the current month only days up to today. The mIsDefault flag stops programmatic wheel
 * loads from being handled as user changes.
 */
package com.draletra.smart.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.adapters.WheelItemAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayDialog extends Dialog implements View.OnClickListener {

    /**
     * Index 0 is the year wheel, 1 the month, 2 the day; the same index picks the adapter and
     * tells each listener which wheel it serves.
     */
    private WheelView[] mWheelView;
    private static final int WHEEL_VIEWS_COUNT = 3;
    private Context mContext;
    // months & years & days list
    private ArrayList<String> mYearsList = new ArrayList<String>();
    private ArrayList<String> mMonthsList = new ArrayList<String>();
    private ArrayList<String> mDaysList = new ArrayList<String>();
    private String mTitle;
    private Button mBtnOk;
    private Button mBtnCancel;
    /**
     * These three strings are what OK reports; setDate sets all of them and each wheel's change
     * handler overwrites its own.
     */
    private String mSelectYear;
    private String mSelectMonth;
    private String mSelectDay;
    private int mViewsCount = WHEEL_VIEWS_COUNT;
    private WheelItemAdapter[] mAdapters;
    /**
     * Field initializer, so the year is read when the dialog object is constructed.
     */
    private int mCurrentYear = getYear();
    private int mCurrentMonth = 1;
    private int mCurrentDay = 1;
    /**
     * Item counts for the day and month lists, set by setDate, setYear, setMonth and calDays; each
     * list rebuild reads whatever count was set just before it.
     */
    private int mDayCount;
    private int mMonthCount;
    private String mCurrentValue1;
    private String mCurrentValue2;
    private String mCurrentValue3;
    private String mDefaultValue1;
    private String mDefaultValue2;
    private String mDefaultValue3;
    private TextView mTxtTitle;
    /**
     * True only while loadWheelView is filling the wheels; the change listener ignores events
     * while it is set.
     */
    private boolean mIsDefault;
    /**
     * Text sizes from integer resources, passed to every adapter and to the Utils text-size
     * helpers.
     */
    private int mMaxSize;
    private int mMinSize;
    private BirthdayDoneListener mListener;

    /**
     * setDate must be called before each show: the wheels open on that date, with the month and
     * day lists rebuilt for it, and it is what OK returns until a wheel is turned.
     */
    public BirthdayDialog(Context context) {
        super(context, R.style.CustomDialog);
        mContext = context;
        init();
    }

    public interface BirthdayDoneListener {
        void onBirthdayResult(String year, String month, String day);
    }

    /**
     * OK calls this listener directly, so one must be set before the user can press OK.
     */
    public void setListener(BirthdayDoneListener listener) {
        mListener = listener;
    }

    /**
     * The title is applied only in onCreate, which runs on the first show, so a later call does
     * not change the text on screen.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    private void init() {
    	Resources rs = mContext.getResources();
    	mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
    	mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
    }

    /**
     * Both the outer layout and the content area take clicks; onClick dismisses only for the outer
     * one, so a tap inside the content does nothing.
     */
    private void bindWidgets() {
        mBtnOk = (Button)findViewById(R.id.btn_ok);
        mBtnCancel = (Button)findViewById(R.id.btn_cancel);
        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mTxtTitle = (TextView)findViewById(R.id.title);
        mWheelView[0] = (WheelView)findViewById(R.id.wheel1);
        mWheelView[1] = (WheelView)findViewById(R.id.wheel2);
        mWheelView[2] = (WheelView)findViewById(R.id.wheel3);
        View dialogView = findViewById(R.id.dialog_layout);
        View dialogContent = findViewById(R.id.dialog_content);
        dialogView.setOnClickListener(this);
        dialogContent.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_birthday_view);
        // The array must exist before bindWidgets stores the wheels into it.
        mWheelView = new WheelView[mViewsCount];
        bindWidgets();
        mAdapters = new WheelItemAdapter[mViewsCount];
        loadData();
        mCurrentValue1 = mDefaultValue1;
        mCurrentValue2 = mDefaultValue2;
        mCurrentValue3 = mDefaultValue3;

        // The private no-argument overload, which wires the wheel listeners, not the public
        // result-listener setter.
        setListener();
        mTxtTitle.setText(mTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, so the wheels reopen on the stored counters each time.
        loadWheelView(mDefaultValue1, mDefaultValue2, mDefaultValue3);
    }

    private void loadWheelView(String value1, String value2, String value3) {
        // suppress change handling while the wheels are being loaded
        mIsDefault = true;
        // initialize adapters
        int year = setYear(mCurrentYear);
        loadMonthsList(mMonthCount);
        mAdapters[0] = new WheelItemAdapter(mContext, mYearsList, year, mMaxSize, mMinSize);
        // setMonth runs calDays, so mDayCount is ready for the day list. For setDate(1996, 2, 10):
        // month index 1, 29 days (1996 is a leap year), day index 9.
        int month = setMonth(mCurrentMonth);
        loadDaysList(mDayCount);
        mAdapters[1] = new WheelItemAdapter(mContext, mMonthsList, month, mMaxSize, mMinSize);
        // Days are 1-based, adapter positions 0-based.
        mAdapters[2] = new WheelItemAdapter(mContext, mDaysList, mCurrentDay-1, mMaxSize, mMinSize);
        // A one-item list, such as January of the current year, is not made cyclic.
        if (mMonthCount == 1) {
            mWheelView[1].setCyclic(false);
        } else {
            mWheelView[1].setCyclic(true);
        }
        if (mDayCount == 1) {
            mWheelView[2].setCyclic(false);
        } else {
            mWheelView[2].setCyclic(true);
        }
        // set wheel view
        initWheelView(mWheelView[0], mAdapters[0], year, 0);
        initWheelView(mWheelView[1], mAdapters[1], month, 1);
        initWheelView(mWheelView[2], mAdapters[2], mCurrentDay-1, 2);
        // Cleared only after every setCurrentItem, so the loads above are not treated as user
        // changes.
        mIsDefault = false;
    }

    private void initWheelView(WheelView wheelView, WheelItemAdapter adapter, int currentItem, int index) {
    	// Each wheel shows three rows at a time.
    	wheelView.setVisibleItems(3);
        wheelView.setViewAdapter(adapter);
        wheelView.setCurrentItem(currentItem);
    }

    private void setListener() {
        // One change listener and one scroll listener per wheel, each bound to that wheel's index.
        for (int i = 0; i < mViewsCount; i++) {
            mWheelView[i].addChangingListener(new CustomOnWheelChangedListener(i));
            mWheelView[i].addScrollingListener(new CustomOnWheelScrollListener(i));
        }
    }

    private void loadData() {
        loadYearsList();
        loadMonthsList(mMonthCount);
        loadDaysList(mDayCount);
    }

    private void loadYearsList() {
        mYearsList.clear();
        // Descending, both ends inclusive: the current year Y gives Y - 1949 entries.
        for (int i = getYear(); i >= 1950; i--) {
            mYearsList.add(String.valueOf(i));
        }
    }

    private void loadMonthsList(int months) {
        mMonthsList.clear();
        for (int i = 1; i <= months; i++) {
            mMonthsList.add(String.valueOf(i));
        }
    }

    private void loadDaysList(int days) {
        mDaysList.clear();
        for (int i = 1; i <= days; i++) {
            mDaysList.add(String.valueOf(i));
        }
    }

    private class CustomOnWheelChangedListener implements OnWheelChangedListener {

        private int index;

        public CustomOnWheelChangedListener(int index) {
            this.index = index;
        }

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Reads the text at the wheel's new position from that wheel's adapter; programmatic
            // loads and empty text are skipped.
            String currentText = (String)(mAdapters[index].getItemText(wheel.getCurrentItem()));
            if (!mIsDefault && !TextUtils.isEmpty(currentText)) {
                if (index == 0) {
                    // year changed: reload months and days
                    mCurrentYear = Integer.parseInt(currentText);
                    mSelectYear = currentText;
                    setYear(mCurrentYear);
                    // setYear has just reset mMonthCount, so the month list is rebuilt for the new year
                    // and the wheel goes back to its first item.
                    loadMonthsList(mMonthCount);
                    mAdapters[1] = new WheelItemAdapter(mContext, mMonthsList, 0, mMaxSize, mMinSize);
                    mWheelView[1].setVisibleItems(3);
                    if (mMonthCount == 1) {
                        mWheelView[1].setCyclic(false);
                    } else {
                        mWheelView[1].setCyclic(true);
                    }
                    mWheelView[1].setViewAdapter(mAdapters[1]);
                    mWheelView[1].setCurrentItem(0);
                    // Days are computed for the new year with the month string held in
                    // mSelectMonth.
                    calDays(Integer.parseInt(mSelectYear), Integer.parseInt(mSelectMonth));
                    // The day list is rebuilt from the count calDays has just set, and the wheel
                    // returns to day 1.
                    loadDaysList(mDayCount);
                    mAdapters[2] = new WheelItemAdapter(mContext, mDaysList, 0, mMaxSize, mMinSize);
                    mWheelView[2].setVisibleItems(3);
                    if (mDayCount == 1) {
                        mWheelView[2].setCyclic(false);
                    } else {
                        mWheelView[2].setCyclic(true);
                    }
                    mWheelView[2].setViewAdapter(mAdapters[2]);
                    mWheelView[2].setCurrentItem(0);
                } else if (index == 1) {
                    // month changed: reload days
                    mSelectMonth = currentText;
                    // Leap years matter here: February of 2000 gives 29 days, of 1900 gives 28.
                    calDays(Integer.parseInt(mSelectYear), Integer.parseInt(mSelectMonth));
                    loadDaysList(mDayCount);
                    mAdapters[2] = new WheelItemAdapter(mContext, mDaysList, 0, mMaxSize,  mMinSize);
                    mWheelView[2].setVisibleItems(3);
                    if (mDayCount == 1) {
                        mWheelView[2].setCyclic(false);
                    } else {
                        mWheelView[2].setCyclic(true);
                    }
                    mWheelView[2].setViewAdapter(mAdapters[2]);
                    mWheelView[2].setCurrentItem(0);
                } else if (index == 2) {
                    mSelectDay = currentText;
                }
                // Resizes the adapter's item text for the new selection using the minimum size.
                Utils.resetTextviewSize(currentText, mAdapters[index], mMinSize);
            }
        }
    }

    private class CustomOnWheelScrollListener implements OnWheelScrollListener {

        private int index;

        public CustomOnWheelScrollListener(int index) {
            this.index = index;
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {
            // does nothing
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // change size of the selected TextView
            String currentText = (String)(mAdapters[index].getItemText(wheel.getCurrentItem()));
            // Runs once scrolling stops, with both sizes, so the final selection is restyled.
            Utils.setTextviewSize(currentText, mAdapters[index], mMaxSize, mMinSize);
        }
    }

    @Override
    public void onClick(View view) {
        // A click on dialog_content matches no case and is ignored.
        switch (view.getId()) {
        case R.id.dialog_layout:
        case R.id.btn_cancel:
            // cancel
            dismiss();
            break;
        case R.id.btn_ok:
            // Reports strings, not numbers; any wheel left untouched reports the value setDate
            // gave.
            mListener.onBirthdayResult(mSelectYear, mSelectMonth, mSelectDay);
            dismiss();
            break;
        }
    }

    private int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private int getMonth() {
        // Calendar months are 0-based, so 1 is added to get 1 to 12.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    private int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    private void initData() {
        // Seeds the dialog with today's date.
        setDate(getYear(), getMonth(), getDay());
    }

    public void setDate(int year, int month, int day) {
        mSelectYear = String.valueOf(year);
        mSelectMonth = String.valueOf(month);
        mSelectDay = String.valueOf(day);
        mCurrentYear = year;
        mCurrentMonth = month;
        mCurrentDay = day;
        // In the current year the month list stops at the present month; any other year gets all
        // 12.
        if (year == getYear()) {
            mMonthCount = getMonth();
        } else {
            mMonthCount = 12;
        }
        // Sets mDayCount for the seeded month so the day list matches it.
        calDays(year, month);
    }

    /**
     * Returns the index of year in the descending year list; for example, two years before the
     * current one gives 2. As a side effect it also sets mMonthCount.
     */
    private int setYear(int year) {
        int yearIndex = 0;
        if (year != getYear()) {
            mMonthCount = 12;
        } else {
            mMonthCount = getMonth();
        }
        for (int i = getYear(); i > 1950; i--) {
            if (i != year) {
                yearIndex++;
            } else {
                break;
            }
        }
        return yearIndex;
    }

    /**
     * Returns month - 1 while month is below mMonthCount, otherwise mMonthCount - 1. For example, mMonthCount 12
     * and month 5 give 4. It also sets mDayCount for mCurrentYear.
     */
    private int setMonth(int month) {
        int monthIndex = 0;
        calDays(mCurrentYear, month);
        for (int i = 1; i < mMonthCount; i++) {
            if (month != i) {
                monthIndex++;
            } else {
                break;
            }
        }
        return monthIndex;
    }

    /**
     * Sets mDayCount to the number of days in the month, using the Gregorian leap rule: 2000 is a leap
     * year, 1900 is not. A month outside 1..12 leaves mDayCount unchanged.
     */
    private void calDays(int year, int month) {
        boolean leapYear;
        if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
            leapYear = true;
        } else {
            leapYear = false;
        }
        for (int i = 1; i <= 12; i++) {
            switch (month) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    mDayCount = 31;
                    break;
                case 2:
                    if (leapYear) {
                        mDayCount = 29;
                    } else {
                        mDayCount = 28;
                    }
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    mDayCount = 30;
                    break;
                default:
            }
        }
        // For the current year and month the day list ends at today; on the 9th it has 9 entries.
        if ((year == getYear()) && (month == getMonth())) {
            mDayCount = getDay();
        }
    }
}
