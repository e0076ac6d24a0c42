/*
 * The setters store the title, defaults, type and listener. Each time the dialog is shown, onStart
 * reads them and fills the value wheel, the inches wheel and the unit wheel. Each wheel gets a new
 * WheelItemAdapter. A change on the unit wheel converts the shown height through whole inches, and
 * mIsDefault keeps the code's own wheel moves from being handled as user input. Heights stay
 * within 50 to 250 cm or 1 to 8 ft with 0 to 11 in.
 */
package com.draletra.smart.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.adapters.WheelItemAdapter;

import java.util.ArrayList;

/**
 * Height wheels: centimetres (type 0), or feet and inches (type 1), and a unit wheel. Turning
 * the unit wheel converts the height shown. OK reports centimetres through onResult(value, 0)
 * and feet and inches through onResult(feet, inches, 1).
 */
public class HeightDialog extends Dialog implements View.OnClickListener, OnWheelChangedListener,
        OnWheelScrollListener {
    /**
     * There are 201 centimetre items, and the wheel index is cm minus MIN_CM; for example 170 cm
     * sits at index 120.
     */
    private static final int MIN_CM = 50;
    private static final int MAX_CM = 250;
    /**
     * The feet index is feet minus MIN_FT, so 5 ft is index 4.
     */
    private static final int MIN_FT = 1;
    private static final int MAX_FT = 8;
    /**
     * The exact inch length is used both ways, from feet and inches to cm and from cm back to
     * inches.
     */
    private static final double CM_PER_INCH = 2.54;
    private Context mContext;
    /**
     * Slot 0 holds cm or feet, slot 1 holds inches (hidden in cm mode) and slot 2 holds the unit.
     * mAdapters runs in parallel and is replaced by each setWheel.
     */
    private WheelView[] mWheelView = new WheelView[3];
    private WheelItemAdapter[] mAdapters = new WheelItemAdapter[3];
    private ArrayList<String> mCmList = new ArrayList<String>();
    private ArrayList<String> mFtList = new ArrayList<String>();
    private ArrayList<String> mInchList = new ArrayList<String>();
    private ArrayList<String> mUnitList = new ArrayList<String>();
    /**
     * The value is 0 for cm and 1 for feet and inches, which matches the unit wheel index because
     * mUnitList holds the cm label first.
     */
    private int mHeightType;
    private String mDefaultHeight;
    private String mDefaultInches;
    private String mDefaultUnit;
    private String mTitle;
    private int mMaxSize;
    private int mMinSize;
    /**
     * This is true while the code itself moves the wheels, so onChanged ignores those moves
     * instead of converting again.
     */
    private boolean mIsDefault;
    private DialogDoneListener mListener;

    public interface DialogDoneListener {
        void onResult(String feet, String inches, int type);

        void onResult(String value, int type);
    }

    public HeightDialog(Context context) {
        super(context, R.style.CustomDialog);
        mContext = context;
        Resources rs = context.getResources();
        mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
        mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
        fill(mCmList, MIN_CM, MAX_CM);
        fill(mFtList, MIN_FT, MAX_FT);
        // The inches run from 0 to 11, so the index equals the value.
        fill(mInchList, 0, 11);
        mUnitList.add(rs.getString(R.string.height_cm_unit));
        mUnitList.add(rs.getString(R.string.height_ft_unit));
    }

    private static void fill(ArrayList<String> list, int from, int to) {
        for (int i = from; i <= to; i++) {
            list.add(String.valueOf(i));
        }
    }

    /**
     * This is used only when the default unit text matches neither unit label.
     */
    public void setHeightType(int type) {
        mHeightType = type;
    }

    public void setDefaultHeight(String value) {
        mDefaultHeight = value;
    }

    public void setDefaultInches(String value) {
        mDefaultInches = value;
    }

    /** The unit label shown: "cm" or "ft" as in the strings. */
    public void setDefaultUnit(String value) {
        mDefaultUnit = value;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setListener(DialogDoneListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_wheel_view);
        mWheelView[0] = (WheelView) findViewById(R.id.wheel1);
        mWheelView[1] = (WheelView) findViewById(R.id.wheel2);
        mWheelView[2] = (WheelView) findViewById(R.id.wheel3);
        for (WheelView wheel : mWheelView) {
            wheel.addChangingListener(this);
            wheel.addScrollingListener(this);
        }
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_layout).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((TextView) findViewById(R.id.title)).setText(mTitle);
        // A default unit that matches a label overrides setHeightType; null or unknown text keeps
        // the type already set.
        int unit = mUnitList.indexOf(mDefaultUnit);
        mHeightType = unit >= 0 ? unit : mHeightType;
        mIsDefault = true;
        setWheel(2, mUnitList, mHeightType);
        if (mHeightType == 0) {
            // A missing or non-numeric default becomes 170 cm or 5 ft 7 in, and out-of-range
            // numbers are clamped by showCm and showFeet.
            showCm(parse(mDefaultHeight, 170));
        } else {
            showFeet(parse(mDefaultHeight, 5), parse(mDefaultInches, 7));
        }
        mIsDefault = false;
    }

    /**
     * The catch covers a null value (NullPointerException from trim) as well as text that is not a
     * number.
     */
    private static int parse(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private void showCm(int cm) {
        // For example, 300 is clamped to 250 (index 200) and 20 to 50 (index 0).
        cm = Math.max(MIN_CM, Math.min(MAX_CM, cm));
        setWheel(0, mCmList, cm - MIN_CM);
        // Only the view is hidden; the inches adapter stays in mAdapters[1].
        mWheelView[1].setVisibility(View.GONE);
    }

    private void showFeet(int feet, int inches) {
        feet = Math.max(MIN_FT, Math.min(MAX_FT, feet));
        setWheel(0, mFtList, feet - MIN_FT);
        setWheel(1, mInchList, Math.max(0, Math.min(11, inches)));
        mWheelView[1].setVisibility(View.VISIBLE);
    }

    private void setWheel(int index, ArrayList<String> list, int current) {
        mAdapters[index] = new WheelItemAdapter(mContext, list, current, mMaxSize, mMinSize);
        mWheelView[index].setVisibleItems(3);
        mWheelView[index].setViewAdapter(mAdapters[index]);
        mWheelView[index].setCurrentItem(current);
    }

    private String text(int index) {
        // This reads the text of the centred item, so it works only after setWheel has given that
        // slot an adapter.
        return (String) mAdapters[index].getItemText(mWheelView[index].getCurrentItem());
    }

    /**
     * Wheels are matched by identity; -1 means the wheel is not one of the three.
     */
    private int indexOf(WheelView wheel) {
        for (int i = 0; i < mWheelView.length; i++) {
            if (mWheelView[i] == wheel) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        int index = indexOf(wheel);
        // Changes made by setWheel during onStart or a conversion arrive here with mIsDefault set
        // and are skipped.
        if (mIsDefault || index < 0) {
            return;
        }
        // This runs only when the unit really changes. For example, 5 ft 7 in is 67 in, and 67 ×
        // 2.54 = 170.18, which rounds to 170 cm; back again, 170 / 2.54 = 66.93, which rounds to
        // 67 in, shown as 5 ft 7 in.
        if (index == 2 && newValue != mHeightType) {
            // the unit changed: show the same height in the other unit
            mIsDefault = true;
            if (newValue == 0) {
                int inches = Integer.parseInt(text(0)) * 12 + Integer.parseInt(text(1));
                showCm((int) Math.round(inches * CM_PER_INCH));
            } else {
                // The extremes stay in range: 250 cm gives 98 in (8 ft 2 in), and 50 cm gives 20
                // in (1 ft 8 in).
                int inches = (int) Math.round(Integer.parseInt(text(0)) / CM_PER_INCH);
                showFeet(inches / 12, inches % 12);
            }
            // The type is updated after the wheels are redrawn, so the next unit change converts
            // from the new unit.
            mHeightType = newValue;
            mIsDefault = false;
        }
        // On a unit change the index is 2, so only the unit wheel's text size is reset here.
        Utils.resetTextviewSize(text(index), mAdapters[index], mMinSize);
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        int index = indexOf(wheel);
        if (index >= 0) {
            // When a scroll stops, the centred item of that wheel gets the large text size.
            Utils.setTextviewSize(text(index), mAdapters[index], mMaxSize, mMinSize);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            if (mListener != null) {
                // The texts shown are reported, such as "170" with type 0, or "5" and "7" with
                // type 1.
                if (mHeightType == 0) {
                    mListener.onResult(text(0), 0);
                } else {
                    mListener.onResult(text(0), text(1), 1);
                }
            }
            dismiss();
            break;
        case R.id.btn_cancel:
        // A tap on the background closes the dialog like Cancel, without a result.
        case R.id.dialog_layout:
            dismiss();
            break;
        default:
            break;
        }
    }
}
