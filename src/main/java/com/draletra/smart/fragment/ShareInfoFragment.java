/*
 * Shows one day's steps, calories, distance and sleep, and shares them. onCreateView works out the
 * day from the argument and starts two database queries, one into each list. Each completion then
 * recomputes all four values from both lists. Share builds its text from the TextViews, so it
 * sends whatever was last drawn, and adds a PNG of the summary view when the file can be written.
 */
package com.draletra.smart.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A day's summary to share: index 19 of FeaturesFragmentActivity. The argument "indexDay" counts
 * the days back from today (-1, when the caller gives none, is today). Share sends the summary as
 * text, and as a picture of it through the app's FileProvider, with ACTION_SEND.
 */
public class ShareInfoFragment extends Fragment implements DBEventListener, View.OnClickListener {
    private static final String TAG = "ShareInfoFragment";
    private static final String SHARE_DIR = "share";
    private static final String SHARE_FILE = "share.png";
    /**
     * Minutes in a day, used to wrap sleep spans that cross midnight.
     */
    private static final int ONE_DAY_MINUTES = 24 * 60;
    private static ShareInfoFragment mInstance = null;
    private Context mContext;
    private DBTaskUtils mDBTaskUtils;
    private long mDate;
    private List<StepsInfo> mStepsList = new ArrayList<StepsInfo>();
    private List<SleepInfo> mSleepList = new ArrayList<SleepInfo>();
    private View mSummaryView;
    private TextView mTxtDate;
    private TextView mTxtSteps;
    private TextView mTxtCalories;
    private TextView mTxtDistance;
    private TextView mTxtSleep;

    public static ShareInfoFragment getInstance() {
        mInstance = new ShareInfoFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.share_actionbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_info_settings, container, false);
        mSummaryView = view.findViewById(R.id.summary);
        mTxtDate = (TextView) view.findViewById(R.id.txt_date);
        mTxtSteps = (TextView) view.findViewById(R.id.step_count_value);
        mTxtCalories = (TextView) view.findViewById(R.id.step_cal_value);
        mTxtDistance = (TextView) view.findViewById(R.id.step_distance_value);
        mTxtSleep = (TextView) view.findViewById(R.id.sleep_time);
        view.findViewById(R.id.share).setOnClickListener(this);

        // Gives -1 when there are no arguments or they lack the key.
        int indexDay = getArguments() == null ? -1 : getArguments().getInt("indexDay", -1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Utils.getTodayDateLong("yyyyMMdd"));
        // Only a positive count moves the date back, so 0 and -1 both mean today; a value of 2
        // gives the day before yesterday.
        if (indexDay > 0) {
            calendar.add(Calendar.DAY_OF_MONTH, -indexDay);
        }
        mDate = calendar.getTimeInMillis();
        mTxtDate.setText(Utils.getAsyncDate(mDate));

        mDBTaskUtils = new DBTaskUtils(mContext);
        // onTaskResult reads the results from these lists, which are created once with the
        // fragment.
        mDBTaskUtils.querySteps(Utils.DB_QUERY_STEPS, mStepsList, mDate,
                DBEventListener.QUERY_ONE_DAY_STEPS, this);
        mDBTaskUtils.querySleep(Utils.DB_QUERY_SLEEP, mSleepList, mDate, this);
        return view;
    }

    @Override
    public void onTaskPrepare() {
    }

    @Override
    public void onTaskResult(String taskId) {
        // A query can end after the view is gone; there is then nothing to draw into.
        if (getView() == null) {
            return;
        }
        int steps = 0;
        int calories = 0;
        for (StepsInfo info : mStepsList) {
            steps += info.getSteps();
            // Calories are worked out row by row and summed, while distance below comes from the
            // total steps.
            calories += Utils.getCalories(info);
        }
        int sleep = 0;
        for (SleepInfo info : mSleepList) {
            // Only deep and light sleep count; any other sleep type adds nothing.
            if (info.getSleepType() == Utils.SLEEP_DEEP || info.getSleepType() == Utils.SLEEP_LIGHT) {
                // Start and end are treated as minutes of the day, and adding a day before the
                // modulo wraps spans across midnight. From 1380 (23:00) to 420 (7:00): 420 - 1380
                // + 1440 = 480 minutes. From 60 to 120: 1500 % 1440 = 60. Equal start and end give
                // 0.
                sleep += (info.getEndTime() - info.getStartTime() + ONE_DAY_MINUTES) % ONE_DAY_MINUTES;
            }
        }
        mTxtSteps.setText(steps + " " + getString(R.string.steps_unit));
        mTxtCalories.setText(getString(R.string.share_kcal, calories));
        mTxtDistance.setText(getString(R.string.share_km, Utils.getDistance(steps)));
        mTxtSleep.setText(getString(R.string.sleep, Utils.getTimeStr(mContext, sleep)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.share) {
            return;
        }
        // Built from the displayed text, not from the lists, so it matches what the user sees.
        String text = mTxtDate.getText() + "\n" + mTxtSteps.getText() + "\n" + mTxtCalories.getText()
                + "\n" + mTxtDistance.getText() + "\n" + mTxtSleep.getText();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Uri uri = savePicture();
        if (uri != null) {
            // With a picture, the type becomes image/png while the text extra stays in the intent.
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the chosen app read the content URI without holding any storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Draws the summary into a PNG in the cache and returns its content URI, or null when it
     * cannot be written (the text is then shared alone).
     */
    private Uri savePicture() {
        // Bitmap.createBitmap rejects a zero width or height, which a view has before layout, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mSummaryView.getWidth()),
                Math.max(1, mSummaryView.getHeight()), Bitmap.Config.ARGB_8888);
        mSummaryView.draw(new Canvas(bitmap));
        File dir = new File(mContext.getCacheDir(), SHARE_DIR);
        // The same file name is used on every share, so each picture replaces the one before.
        File file = new File(dir, SHARE_FILE);
        try {
            // The result of mkdirs is not checked; if the folder is missing, opening the stream
            // throws the IOException handled below.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "share picture: " + e);
            return null;
        }
        // The authority must match the FileProvider declared in the app's manifest, and that
        // provider's paths must cover the cache folder "share".
        return FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
    }
}
