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
 * Weight wheel and unit wheel: kilograms (type 2) or pounds (type 3). Turning the unit wheel
 * converts the weight shown. OK reports the value with its type.
 */
public class WeightDialog extends Dialog implements View.OnClickListener, OnWheelChangedListener,
        OnWheelScrollListener {
    public static final int TYPE_KG = 2;
    public static final int TYPE_LB = 3;
    private static final int MIN_KG = 20;
    private static final int MAX_KG = 200;
    private static final int MIN_LB = 44;
    private static final int MAX_LB = 440;
    private static final double LB_PER_KG = 2.2046;
    private Context mContext;
    private WheelView[] mWheelView = new WheelView[2];
    private WheelItemAdapter[] mAdapters = new WheelItemAdapter[2];
    private ArrayList<String> mKgList = new ArrayList<String>();
    private ArrayList<String> mLbList = new ArrayList<String>();
    private ArrayList<String> mUnitList = new ArrayList<String>();
    private int mType = TYPE_KG;
    private String mDefaultWeight;
    private String mDefaultUnit;
    private String mTitle;
    private int mMaxSize;
    private int mMinSize;
    private boolean mIsDefault;
    private WeightDoneListener mListener;

    public interface WeightDoneListener {
        void onWeightResult(String value, int type);
    }

    public WeightDialog(Context context) {
        super(context, R.style.CustomDialog);
        mContext = context;
        Resources rs = context.getResources();
        mMaxSize = rs.getInteger(R.integer.dialog_max_text_size);
        mMinSize = rs.getInteger(R.integer.dialog_min_text_size);
        for (int i = MIN_KG; i <= MAX_KG; i++) {
            mKgList.add(String.valueOf(i));
        }
        for (int i = MIN_LB; i <= MAX_LB; i++) {
            mLbList.add(String.valueOf(i));
        }
        mUnitList.add(rs.getString(R.string.weight_kg_unit));
        mUnitList.add(rs.getString(R.string.weight_lb_unit));
    }

    public void setType(int type) {
        mType = type;
    }

    public void setDefaultWeight(String value) {
        mDefaultWeight = value;
    }

    /** The unit label shown: "kg" or "lb" as in the strings. */
    public void setDefaultUnit(String value) {
        mDefaultUnit = value;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setListener(WeightDoneListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weight_dialog_view);
        mWheelView[0] = (WheelView) findViewById(R.id.wheel1);
        mWheelView[1] = (WheelView) findViewById(R.id.wheel2);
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
        int unit = mUnitList.indexOf(mDefaultUnit);
        if (unit >= 0) {
            mType = TYPE_KG + unit;
        }
        int value;
        try {
            value = Integer.parseInt(mDefaultWeight.trim());
        } catch (Exception e) {
            value = mType == TYPE_KG ? 65 : 143;
        }
        mIsDefault = true;
        setWheel(1, mUnitList, mType - TYPE_KG);
        showValue(value);
        mIsDefault = false;
    }

    private void showValue(int value) {
        if (mType == TYPE_KG) {
            setWheel(0, mKgList, Math.max(MIN_KG, Math.min(MAX_KG, value)) - MIN_KG);
        } else {
            setWheel(0, mLbList, Math.max(MIN_LB, Math.min(MAX_LB, value)) - MIN_LB);
        }
    }

    private void setWheel(int index, ArrayList<String> list, int current) {
        mAdapters[index] = new WheelItemAdapter(mContext, list, current, mMaxSize, mMinSize);
        mWheelView[index].setVisibleItems(3);
        mWheelView[index].setViewAdapter(mAdapters[index]);
        mWheelView[index].setCurrentItem(current);
    }

    private String text(int index) {
        return (String) mAdapters[index].getItemText(mWheelView[index].getCurrentItem());
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (mIsDefault) {
            return;
        }
        int index = wheel == mWheelView[0] ? 0 : 1;
        if (index == 1 && TYPE_KG + newValue != mType) {
            // the unit changed: show the same weight in the other unit
            int value = Integer.parseInt(text(0));
            mType = TYPE_KG + newValue;
            mIsDefault = true;
            showValue((int) Math.round(mType == TYPE_LB ? value * LB_PER_KG : value / LB_PER_KG));
            mIsDefault = false;
        }
        Utils.resetTextviewSize(text(index), mAdapters[index], mMinSize);
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        int index = wheel == mWheelView[0] ? 0 : 1;
        Utils.setTextviewSize(text(index), mAdapters[index], mMaxSize, mMinSize);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_ok:
            if (mListener != null) {
                mListener.onWeightResult(text(0), mType);
            }
            dismiss();
            break;
        case R.id.btn_cancel:
        case R.id.dialog_layout:
            dismiss();
            break;
        default:
            break;
        }
    }
}
