/*
 * Hosts one settings or detail screen picked by the caller. onCreate copies the launching intent's
 * extras into fields, and setFragment maps the "index" extra to a fragment in the R.id.content
 * container, all in one transaction. The alarm, share and steps/sleep detail screens take their
 * arguments from those fields, so the extras must be read before setFragment runs. On back,
 * pending HTTP requests are cancelled. When the "flag" extra was "isLogin", the stored login is
 * also cleared and logged out.
 */
package com.draletra.smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.draletra.smart.fragment.AboutFragment;
import com.draletra.smart.fragment.ActivityReminderFragment;
import com.draletra.smart.fragment.BrightnessFragment;
import com.draletra.smart.fragment.EditAlarmsFragment;
import com.draletra.smart.fragment.EventAlarmsFragment;
import com.draletra.smart.fragment.FlipWristTurnScreenFragment;
import com.draletra.smart.fragment.MonthCounterFragment;
import com.draletra.smart.fragment.NotificationFragment;
import com.draletra.smart.fragment.SettingsFragment;
import com.draletra.smart.fragment.SettingsTargetFragment;
import com.draletra.smart.fragment.ShareInfoFragment;
import com.draletra.smart.fragment.SmartAlarmFragment;
import com.draletra.smart.fragment.SmartLockFragment;
import com.draletra.smart.fragment.StepsOrSleepDetailFragment;
import com.draletra.smart.fragment.TimeAndDateFragment;
import com.draletra.smart.fragment.UserInfoSettingsFragment;
import com.draletra.smart.help.FileReadFragment;
import com.draletra.smart.login.ThirdpartLoginManager;
import com.draletra.smart.net.HttpUtils;
import com.draletra.smart.util.Utils;

public class FeaturesFragmentActivity extends FragmentActivity {
    private static final String TAG = "FeaturesFragmentActivity";
    /**
     * Fragment selector taken from the "index" extra; while it stays -1, no fragment is added at
     * all.
     */
    private int mIndex = -1;
    /**
     * Alarm position, together with eventTime, is passed on only to the edit-alarm screen; both
     * stay -1 when their extras are absent.
     */
    private int position = -1;
    private int eventTime = -1;
    /**
     * Tab for the steps/sleep detail screen, read only when that screen is chosen; otherwise it
     * keeps -1.
     */
    private int mCurTab = -1;
    /**
     * Caller-supplied marker: handed to the personal-info and target fragments, and the value
     * "isLogin" also makes a back press log out.
     */
    private String mFlag;
    /**
     * Day index handed only to the share screen; -1 when the extra is missing.
     */
    private int mIndexDay = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.features_layout);

        int actionbarBg = getResources().getColor(R.color.actionbar_bg);
        // Tints the status bar with the action bar colour so the two match.
        Utils.setStatusBarStyle(this, actionbarBg);

        Intent intent = getIntent();
        position = intent.getIntExtra("position", -1);
        eventTime = intent.getIntExtra("eventTime", -1);
        mIndexDay = intent.getIntExtra("indexDay", -1);
        if (intent != null) {
            mIndex = intent.getIntExtra("index", -1);
            Log.d(TAG, "mIndex: " + mIndex);
            if (mIndex != -1) {
                // index 7 is the steps/sleep detail page, which opens on a given tab
                if (mIndex == Utils.FRAGMENT_INDEX_SPORTS_OR_SLEEP_DETAIL) {
                    mCurTab = intent.getIntExtra("tab", -1);
                }
                mFlag = intent.getStringExtra("flag");
                setFragment(mIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed starts finishing the activity; the cleanup below runs right after it
        // on every back press.
        super.onBackPressed();
        HttpUtils.cancelRequests(SmartWearApplication.getContext(), true);

        // Only a screen opened with flag "isLogin" undoes the login on back: a broadcast tells
        // receivers to drop their token, then the third-party login manager clears the stored
        // token and logs out.
        if ("isLogin".equals(mFlag)) {
            Intent intent = new Intent();
            intent.setAction("com.android.action.CLEAR_TOKEN");
            sendBroadcast(intent);

            ThirdpartLoginManager mLoginManager = ThirdpartLoginManager
                    .getInstance(this);
            mLoginManager.clearLoginToken(this);
            mLoginManager.logout();
        }
    }

    /**
     * Builds one transaction that swaps R.id.content for the fragment matching index, then commits
     * it. An unknown index still commits, leaving the container as it was. Some cases use a
     * getInstance factory and others construct a new fragment; some set arguments or a flag before
     * the replace.
     */
    private void setFragment(int index) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        switch (index) {
        case Utils.FRAGMENT_ACTIVITY_REMINDER:
            ActivityReminderFragment mActivityReminderFragment = ActivityReminderFragment
                    .getInstance();
            transaction.replace(R.id.content, mActivityReminderFragment);
            break;
        case Utils.FRAGMENT_BLUETOOTH_DISCONNECTED_REMINDER:
            SettingsFragment bleFragment = SettingsFragment.getInstance();
            transaction.replace(R.id.content, bleFragment);
            break;
        case Utils.FRAGMENT_SMART_ALARM_CLOCK:
            SmartAlarmFragment mSmartAlarmFragment = SmartAlarmFragment
                    .getInstance();
            transaction.replace(R.id.content, mSmartAlarmFragment);
            break;
        case Utils.FRAGMENT_TRANSACTION_ALARM:
            EventAlarmsFragment mEventAlarmsFragment = EventAlarmsFragment
                    .getInstance();
            transaction.replace(R.id.content, mEventAlarmsFragment);
            break;
        case Utils.FRAGMENT_PERSONAL_INFO:
            UserInfoSettingsFragment userInfoFragment = UserInfoSettingsFragment
                    .getInstance();
            // The flag is set before the replace so it is in place when the fragment is attached.
            userInfoFragment.setFlag(mFlag);
            transaction.replace(R.id.content, userInfoFragment);
            break;
        case Utils.FRAGMENT_SETTINGS_TARGET:
            SettingsTargetFragment targetFragment = new SettingsTargetFragment();
            targetFragment.setFlag(mFlag);
            transaction.replace(R.id.content, targetFragment);
            break;
        case Utils.FRAGMENT_ABOUT:
            AboutFragment mAboutFragment = AboutFragment.getInstance();
            transaction.replace(R.id.content, mAboutFragment);
            break;
        case Utils.FRAGMENT_INDEX_SPORTS_OR_SLEEP_DETAIL:
            StepsOrSleepDetailFragment stepsOrSleepDetailFragment = StepsOrSleepDetailFragment
                    .getInstance(mCurTab);
            transaction.replace(R.id.content, stepsOrSleepDetailFragment);
            break;
        case Utils.FRAGMENT_INDEX_MONTH_COUNTER:
            MonthCounterFragment monthCounterFragment = MonthCounterFragment
                    .getInstance();
            transaction.replace(R.id.content, monthCounterFragment);
            break;
        case Utils.FRAGMENT_ADD_ALARM:
            // isedit false marks the add case; the edit case below passes true along with the
            // alarm's position and time.
            Bundle addBundle = new Bundle();
            addBundle.putBoolean("isedit", false);
            EditAlarmsFragment addEditAlarmsFragment = EditAlarmsFragment
                    .getInstance();
            addEditAlarmsFragment.setArguments(addBundle);
            transaction.replace(R.id.content, addEditAlarmsFragment);
            // RESULT_OK is set as soon as the screen opens, so the result is already OK when the
            // activity finishes, including through a plain back press, unless the fragment sets
            // another one.
            setResult(Activity.RESULT_OK);
            break;
        case Utils.FRAGMENT_EDIT_ALARM:
            Bundle bundle = new Bundle();
            // If the launching intent had no position or eventTime extra, the fragment receives -1
            // for it.
            bundle.putInt("position", position);
            bundle.putInt("eventTime", eventTime);
            bundle.putBoolean("isedit", true);
            EditAlarmsFragment mEditAlarmsFragment = EditAlarmsFragment
                    .getInstance();
            mEditAlarmsFragment.setArguments(bundle);
            transaction.replace(R.id.content, mEditAlarmsFragment);
            setResult(Activity.RESULT_OK);
            break;
        case Utils.FRAGMENT_INDEX_SHARE_INFO:
            Bundle shareBundle = new Bundle();
            shareBundle.putInt("indexDay", mIndexDay);
            ShareInfoFragment mShareInfoFragment = ShareInfoFragment
                    .getInstance();
            mShareInfoFragment.setArguments(shareBundle);
            transaction.replace(R.id.content, mShareInfoFragment);
            break;
        case Utils.FRAGMENT_HELP_VIEW:
            FileReadFragment mFileReadFragment = FileReadFragment.getInstance();
            transaction.replace(R.id.content, mFileReadFragment);
            break;
        case Utils.FRAGMENT_FLIP_WRIST:
            FlipWristTurnScreenFragment flipWristFragment = FlipWristTurnScreenFragment
                    .getInstance();
            transaction.replace(R.id.content, flipWristFragment);
            break;
        case Utils.FRAGMENT_BRIGHTNESS:
            BrightnessFragment brightnessFragment = BrightnessFragment
                    .getInstance();
            transaction.replace(R.id.content, brightnessFragment);
            break;
        case Utils.FRAGMENT_SMART_LOCK:
            SmartLockFragment smartLockFragment = new SmartLockFragment();
            transaction.replace(R.id.content, smartLockFragment);
            break;
        case Utils.FRAGMENT_INDEX_NOTIFICATION:
            NotificationFragment notificationFragment = new NotificationFragment();
            transaction.replace(R.id.content, notificationFragment);
            break;
        case Utils.FRAGMENT_INDEX_TIME_AND_DATE:
            TimeAndDateFragment timeAndDateFragment = new TimeAndDateFragment();
            transaction.replace(R.id.content, timeAndDateFragment);
            break;
        default:
            break;
        }

        // commit is asynchronous: the fragment is attached on a later main-thread pass, after
        // onCreate returns.
        transaction.commit();
    }
}
