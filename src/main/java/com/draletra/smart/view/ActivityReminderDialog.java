/*
 * Shows a dialog with a cyclic wheel of strings, three rows visible, and reports the chosen one
 * through ReminderListener when OK is pressed. Callers set the title, list and default value
 * before show(). onCreate binds the views and reads the min and max text sizes. onStart builds the
 * wheel adapter at the default value. show() sets the title and attaches wheel listeners that
 * dismiss() removes again. The change listener writes the wheel's current item back into
 * mDefaultValue, which is the value OK returns.
 */
package com.draletra.smart.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.util.Utils;
import com.draletra.smart.view.adapters.WheelItemAdapter;

import java.util.ArrayList;

public class ActivityReminderDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "ActivityReminderDialog";
    private Button mBtnOk, mBtnCancel;
    private WheelView mWheelView;
    private WheelItemAdapter mAdapter;
    private Context mContext;
    private ArrayList<String> mContentList;
    private ReminderListener mListener;
    private CustomOnWheelChangedListener mChangedListener;
    private CustomOnWheelScrollListener mScrollListener;
    private TextView mTxtTitle;
    private int mMaxSize, mMinSize;
    private String mTitle, mDefaultValue;

    public ActivityReminderDialog(Context context) {
        super(context, R.style.CustomDialog);
        mContext = context;
    }

    public void setListener(ReminderListener listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * This must be set before show(), because onStart reads the list to build the wheel and look
     * up the default index.
     */
    public void setContent(ArrayList<String> contentList) {
        mContentList = contentList;
    }

    public void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
    }

    /**
     * Called after bindWidgets in onCreate. The two sizes feed the adapter built in onStart and
     * both wheel listeners.
     */
    private void init() {
        Resources res = mContext.getResources();
        mMaxSize = res.getInteger(R.integer.dialog_max_text_size);
        mMinSize = res.getInteger(R.integer.dialog_min_text_size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_dialog_view);
        bindWidgets();
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter is rebuilt on every start, so each showing positions the wheel on whatever
        // mDefaultValue holds at that moment.
        initWheelView();
    }

    private void bindWidgets() {
        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);

        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        mTxtTitle = (TextView) findViewById(R.id.title);

        mWheelView = (WheelView) findViewById(R.id.wheel);

        // Clicks on the outer layout dismiss the dialog. The content view also gets this listener
        // so taps inside it are taken by the content view and never reach the root; its id matches
        // no case in onClick, so nothing happens.
        View dialogRoot = findViewById(R.id.dialog_layout);
        View dialogDontCancel = findViewById(R.id.dialog_content);
        dialogRoot.setOnClickListener(this);
        dialogDontCancel.setOnClickListener(this);
    }

    private void initWheelView() {
        Log.d(TAG, "mDefaultValue: " + mDefaultValue);
        // indexOf gives -1 when the default value is not in the list, and that -1 is passed
        // unchanged to the adapter and setCurrentItem.
        int currItem = mContentList.indexOf(mDefaultValue);
        Log.d(TAG, "index: " + currItem);
        mAdapter = new WheelItemAdapter(mContext, mContentList, currItem, mMaxSize, mMinSize);
        mWheelView.setVisibleItems(3);
        mWheelView.setViewAdapter(mAdapter);
        mWheelView.setCurrentItem(currItem);
        mWheelView.setCyclic(true);
    }

    /**
     * This private overload differs from the public setListener(ReminderListener). It makes new
     * wheel listener objects each time the dialog is shown.
     */
    private void setListener() {
        mChangedListener = new CustomOnWheelChangedListener();
        mScrollListener = new CustomOnWheelScrollListener();
        mWheelView.addChangingListener(mChangedListener);
        mWheelView.addScrollingListener(mScrollListener);
    }

    private void removeListener() {
        mWheelView.removeChangingListener(mChangedListener);
        mWheelView.removeScrollingListener(mScrollListener);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listeners attached in show() are removed here, so showing the dialog again does not
        // stack duplicates on the wheel.
        removeListener();
    }

    @Override
    public void show() {
        // On the first call, super.show() runs onCreate and onStart before returning, so mTxtTitle
        // and mWheelView exist before the title and listeners are set.
        super.show();
        mTxtTitle.setText(mTitle);
        setListener();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.dialog_layout:
        case R.id.btn_cancel:
            dismiss();
            break;
        case R.id.btn_ok:
            // Reports the item the wheel last changed to, or the value given to setDefaultValue if
            // the wheel never moved.
            mListener.onResult(mDefaultValue);
            dismiss();
            break;
        }
    }

    private class CustomOnWheelChangedListener implements OnWheelChangedListener {

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // Reads the text of the wheel's current item rather than using newValue. It stores
            // that text as the pending result and passes it to Utils.resetTextviewSize with the
            // minimum size.
            String currentText = (String) mAdapter.getItemText(wheel.getCurrentItem());
            Log.d(TAG, "currentText: " + currentText);
            mDefaultValue = currentText;
            Utils.resetTextviewSize(currentText, mAdapter, mMinSize);
        }

    }

    private class CustomOnWheelScrollListener implements OnWheelScrollListener {

        @Override
        public void onScrollingStarted(WheelView wheel) {
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // When scrolling stops, the settled item's text goes to Utils.setTextviewSize along
            // with both the max and min sizes.
            String currentText = (String) mAdapter.getItemText(wheel.getCurrentItem());
            Utils.setTextviewSize(currentText, mAdapter, mMaxSize, mMinSize);
        }

    }

    /**
     * onResult receives the selected string from the content list.
     */
    public interface ReminderListener {
        void onResult(String time);
    }
}
