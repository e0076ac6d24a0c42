/*
 * Lets the user pick one of three step targets and confirm with the action bar's OK button, which
 * sends the target to the server through RequestManager. Three parallel arrays tie each target to
 * its images and label format by index, and showTarget highlights the entry equal to mTarget.
 * Server results come back through the NetResultCallback methods, which are registered only
 * between onResume and onPause. After the personal-info request succeeds, the target is stored
 * locally, sent to the band if connected, and the activity finishes. setFlag must be called before
 * that success for the first-log-in path to run.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletra.smart.R;
import com.draletra.smart.TipsActivity;
import com.draletra.smart.WelcomeActivity;
import com.draletra.smart.bluetooth.BtManager;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.net.RequestManager;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;
import com.draletra.smart.wxapi.ProgressDialogUtils;

/**
 * The daily steps target: index 5 of FeaturesFragmentActivity. The flag "isLogin" marks the
 * first log-in, which goes on from here to the tips or the welcome screen and tells the log-in
 * and profile screens (ACTIVITY_FINISH) to close.
 */
public class SettingsTargetFragment extends Fragment implements View.OnClickListener, NetResultCallback {
    private static final String TAG = "SettingsTargetFragment";
    /**
     * The four arrays share one order and a length of 3. TARGETS.length drives the loops, so the
     * view arrays below must be at least that long.
     */
    private static final int[] TARGETS = { Utils.SPORTS_TARGET_LITTLE, Utils.SPORTS_TARGET_NORMAL,
            Utils.SPORTS_TARGET_MORE };
    private static final int[] IMG_NORMAL = { R.drawable.settings_goal_mild_normal,
            R.drawable.settings_goal_moderate_normal, R.drawable.settings_goal_severe_normal };
    private static final int[] IMG_SELECTED = { R.drawable.settings_goal_mild_pressed,
            R.drawable.settings_goal_moderate_pressed, R.drawable.settings_goal_severe_pressed };
    private static final int[] TXT_FORMATS = { R.string.sports_little, R.string.sports_normal,
            R.string.sports_more };

    private String mFlag;
    private Context mContext;
    /**
     * Filled in onCreateView in the same order as TARGETS: little, normal, more.
     */
    private ImageView[] mImgTargets = new ImageView[3];
    private TextView[] mTxtTargets = new TextView[3];
    private int mTarget;
    private DBTaskUtils mDBTaskUtils;
    private RequestManager mRequestManager;
    private BtManager mBtManager;
    private ProgressDialogUtils mProgressDialog;

    public void setFlag(String flag) {
        mFlag = flag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.settings_target_actionbar);
        // The OK button belongs to the action bar's custom view, not to this fragment's layout, so
        // its listener is attached here.
        actionBar.getCustomView().findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_target, container, false);
        mDBTaskUtils = new DBTaskUtils(mContext);
        mRequestManager = RequestManager.getInstance();
        mBtManager = BtManager.getInstance();
        mProgressDialog = new ProgressDialogUtils(mContext);

        mImgTargets[0] = (ImageView) view.findViewById(R.id.img_sports_little);
        mImgTargets[1] = (ImageView) view.findViewById(R.id.img_sports_normal);
        mImgTargets[2] = (ImageView) view.findViewById(R.id.img_sports_more);
        mTxtTargets[0] = (TextView) view.findViewById(R.id.txt_sports_little);
        mTxtTargets[1] = (TextView) view.findViewById(R.id.txt_sports_normal);
        mTxtTargets[2] = (TextView) view.findViewById(R.id.txt_sports_more);
        for (int i = 0; i < TARGETS.length; i++) {
            mImgTargets[i].setOnClickListener(this);
            // Each label is formatted with its own target value.
            mTxtTargets[i].setText(getString(TXT_FORMATS[i], TARGETS[i]));
        }

        // the first log-in's profile stores no target yet (0): offer the usual one
        mTarget = mDBTaskUtils.getSportsTarget();
        if (mTarget <= 0) {
            mTarget = Utils.SPORTS_TARGET_NORMAL;
        }
        showTarget();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Server callbacks reach this fragment only while it is resumed; a result that ends while
        // it is paused is not handled here.
        mRequestManager.registerCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRequestManager.removeCallback();
    }

    private void showTarget() {
        for (int i = 0; i < TARGETS.length; i++) {
            // When mTarget matches none of the three values, none is highlighted.
            boolean selected = TARGETS[i] == mTarget;
            mImgTargets[i].setImageResource(selected ? IMG_SELECTED[i] : IMG_NORMAL[i]);
            mTxtTargets[i].setTextColor(getResources().getColor(selected
                    ? R.color.settings_target_txt_selected : R.color.settings_target_txt_normal));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_sports_little:
            // A choice only changes the screen; nothing is saved until OK.
            mTarget = Utils.SPORTS_TARGET_LITTLE;
            showTarget();
            break;
        case R.id.img_sports_normal:
            mTarget = Utils.SPORTS_TARGET_NORMAL;
            showTarget();
            break;
        case R.id.img_sports_more:
            mTarget = Utils.SPORTS_TARGET_MORE;
            showTarget();
            break;
        case R.id.ok:
            // Sends the chosen target; onPreExecute then shows the wait dialog, and one of the
            // result methods dismisses it.
            mRequestManager.requestCompletePersonalInfo(mTarget);
            break;
        default:
            break;
        }
    }

    @Override
    public void onPreExecute() {
        mProgressDialog.show(R.string.wait);
    }

    @Override
    public void onSuccess(String request) {
        Log.d(TAG, "onSuccess: " + request);
        // Only the personal-info request is handled; for any other request the method returns with
        // the dialog still showing.
        if (!"b_input_personal_info".equals(request)) {
            return;
        }
        mProgressDialog.dismiss();
        // The local target changes only after the server has accepted it.
        mDBTaskUtils.updateSportsTarget(mTarget);
        // The band gets the plan only if it is connected now; this method does not send it later.
        if (mBtManager.isSppReady()) {
            mBtManager.socketRequestSetSportsPlan(mTarget);
        }

        // mContext is the activity given in onAttach, so the cast holds.
        Activity activity = (Activity) mContext;
        if ("isLogin".equals(mFlag)) {
            Intent intent;
            if (Utils.isTipsPrompt(mContext)) {
                intent = new Intent(mContext, TipsActivity.class);
            } else {
                intent = new Intent(mContext, WelcomeActivity.class);
            }
            // After the next screen starts, the broadcast tells the log-in and profile screens to
            // close.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            activity.sendBroadcast(new Intent(Utils.ACTIVITY_FINISH_ACTION));
        }
        // The activity finishes in both cases, whether or not this was the first log-in.
        activity.finish();
    }

    @Override
    public void onFailure() {
        mProgressDialog.dismiss();
    }

    @Override
    public void onFailure(String errMessage) {
        mProgressDialog.dismiss();
        // Only this failure method shows a message; the other failure and cancel only close the
        // dialog.
        Toast.makeText(mContext, errMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        mProgressDialog.dismiss();
    }
}
