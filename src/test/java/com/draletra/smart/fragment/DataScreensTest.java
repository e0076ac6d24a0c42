/*
 * Fills the database with steps and sleep through DBTaskUtils, then opens the day, month and share
 * screens and checks the totals, navigation and share intent they show. setUp makes AsyncTask work
 * run on the calling thread and sets static user values in Utils. Each insert helper builds
 * records from flat triples of ints, inserts them, and idles the main looper so posted results
 * land before a screen opens. Dates are today's date shifted by whole days through Calendar.
 */
package com.draletra.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draletra.smart.FeaturesFragmentActivity;
import com.draletra.smart.R;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.task.DBTaskUtils;
import com.draletra.smart.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * The data screens over steps and sleep stored through DBTaskUtils: the day in detail, the month,
 * sharing a day, each opened in FeaturesFragmentActivity by its index. The database tasks run at
 * once on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {

    /**
     * Today's date as a long, taken once per test instance and then used as the base for every
     * shifted day.
     */
    private final long mToday = Utils.getTodayDateLong("yyyyMMdd");
    private DBTaskUtils mTasks;
    private FeaturesFragmentActivity mActivity;

    @Before
    public void setUp() {
        // Runnable::run as the executor makes each AsyncTask's background work run synchronously
        // in the caller.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Utils.mSerialNumber = "SN1";
        Utils.mHeight = 170;
        Utils.mWeight = 70;
        mTasks = new DBTaskUtils(RuntimeEnvironment.getApplication());
    }

    /**
     * Calendar rolls over month ends, so the 1st minus one day is the previous month's last day.
     */
    private static long day(long date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    /**
     * Each triple is sports type, start minute and steps, and each record ends 29 minutes after
     * its start. Integer division drops a trailing group of fewer than three values.
     */
    private void steps(long date, int... typeStartSteps) {
        StepsInfo[] infos = new StepsInfo[typeStartSteps.length / 3];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new StepsInfo();
            infos[i].setDate(date);
            infos[i].setSportsType(typeStartSteps[3 * i]);
            infos[i].setStartTime(typeStartSteps[3 * i + 1]);
            infos[i].setEndTime(typeStartSteps[3 * i + 1] + 29);
            infos[i].setSteps(typeStartSteps[3 * i + 2]);
        }
        mTasks.insertSteps(Utils.DB_INSERT_STEPS, Arrays.asList(infos), date, null);
        idle();
    }

    /**
     * Each triple is sleep type, start minute and end minute, with minutes counted from midnight.
     */
    private void sleep(long date, int... typeStartEnd) {
        SleepInfo[] infos = new SleepInfo[typeStartEnd.length / 3];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new SleepInfo();
            infos[i].setDate(date);
            infos[i].setSleepType(typeStartEnd[3 * i]);
            infos[i].setStartTime(typeStartEnd[3 * i + 1]);
            infos[i].setEndTime(typeStartEnd[3 * i + 2]);
        }
        mTasks.insertSleep(Utils.DB_INSERT_SLEEP, Arrays.asList(infos), date, null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent extras) {
        // The caller's intent is retargeted at FeaturesFragmentActivity, so only its extras need
        // setting.
        Intent intent = extras.setClass(RuntimeEnvironment.getApplication(), FeaturesFragmentActivity.class);
        mActivity = Robolectric.buildActivity(FeaturesFragmentActivity.class, intent).setup().get();
        idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    private String kcal(int walk, int run) {
        // The expected text sums Utils' walk and run calories, the same way the screens are
        // checked against.
        return mActivity.getString(R.string.share_kcal, Utils.getWalkCalories(walk) + Utils.getRunCalories(run));
    }

    @Test
    public void dayInDetailStepsAndSleepWithPreviousAndNext() {
        long yesterday = day(mToday, -1);
        // Today's 1000 walk steps and 500 run steps total 1500.
        steps(mToday, Utils.SPORTS_STEPS_WALK, 480, 1000, Utils.SPORTS_STEPS_RUN, 480, 500);
        steps(yesterday, Utils.SPORTS_STEPS_WALK, 600, 300);
        // a night from 23:00 across midnight: light 150 min, then deep 120 min; awake left out
        sleep(yesterday, Utils.SLEEP_LIGHT, 1380, 90, Utils.SLEEP_DEEP, 90, 210, Utils.SLEEP_AWAKE, 210, 220);

        // Index 7 is the day-detail screen, here opened on its sports tab for today.
        open(new Intent().putExtra("index", 7).putExtra("tab", Utils.PAGE_ON_SPORTS));
        assertEquals(Utils.getAsyncDate(mToday), text(R.id.txt_calendar));
        assertEquals("1500 steps", text(R.id.step_count_value));
        assertEquals(kcal(1000, 500), text(R.id.step_cal_value));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.sports_layout).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.sports_empty_text).getVisibility());
        // Nothing is stored as sleep for today, so the sleep empty text shows.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.sleep_empty_text).getVisibility());

        click(R.id.img_calendar_next); // no day after today
        assertEquals(Utils.getAsyncDate(mToday), text(R.id.txt_calendar));
        click(R.id.img_calendar_pre);
        // The sleep view is chosen, which hides the sports layout.
        click(R.id.sleep_view);
        assertEquals(Utils.getAsyncDate(yesterday), text(R.id.txt_calendar));
        assertEquals("300 steps", text(R.id.step_count_value));
        assertEquals(View.GONE, mActivity.findViewById(R.id.sports_layout).getVisibility());
        assertEquals("4 h 30 min", text(R.id.sleep_time));
        ListView segments = (ListView) mActivity.findViewById(R.id.sleep_time_listview);
        assertEquals(2, segments.getAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) segments.getAdapter().getItem(0);
        // Minute 1380 is 23:00 and minute 90 is 01:30.
        assertEquals("23:00 - 01:30", first.get("time"));
        assertEquals("Light sleep", first.get("state"));

        // Three days back has no rows, so steps read 0 and the segment list is empty.
        click(R.id.img_calendar_pre); // a day with nothing stored
        assertEquals("0 steps", text(R.id.step_count_value));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.sports_empty_text).getVisibility());
        assertEquals(0, segments.getAdapter().getCount());
        // Two clicks forward land back on today.
        click(R.id.img_calendar_next);
        click(R.id.img_calendar_next);
        assertEquals("1500 steps", text(R.id.step_count_value));
    }

    @Test
    public void monthTotalsOfStepsWalkRunAndSleep() {
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(mToday);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -1);
        // The 1st of the previous month, so the data falls outside the month the screen opens on.
        long first = month.getTimeInMillis();
        steps(first, Utils.SPORTS_STEPS_WALK, 480, 4000, Utils.SPORTS_STEPS_RUN, 510, 1000);
        // The total is 4000 + 1000 + 2000 + 100 = 7100, with walk at 6000 and run at 1000. The 100
        // stair steps only count towards the total.
        steps(day(first, 1), Utils.SPORTS_STEPS_WALK, 480, 2000, Utils.SPORTS_STEPS_STAIRS, 600, 100);
        sleep(first, Utils.SLEEP_LIGHT, 1380, 90, Utils.SLEEP_DEEP, 90, 210); // 270 min
        // The two nights add up to 270 + 330 = 600 minutes. Averaged over two days that is 300
        // minutes, or "5 h 0 min", and the awake stretch is not counted.
        sleep(day(first, 1), Utils.SLEEP_DEEP, 0, 330, Utils.SLEEP_AWAKE, 330, 400); // 330 min

        // Index 8 is the month screen, which opens on the current month with 0 steps.
        open(new Intent().putExtra("index", 8));
        assertEquals(mActivity.getString(R.string.month_steps_count, 0), text(R.id.month_detils_sports));
        click(R.id.img_month_counter_pre);
        assertEquals(mActivity.getString(R.string.month_steps_count, 7100), text(R.id.month_detils_sports));
        assertEquals(mActivity.getString(R.string.month_walk_steps, 6000), text(R.id.month_detils_walk));
        assertEquals(mActivity.getString(R.string.month_run_steps, 1000), text(R.id.month_detils_run));
        assertEquals(mActivity.getString(R.string.month_calories_count,
                Utils.getWalkCalories(6000) + Utils.getRunCalories(1000)), text(R.id.month_detils_calories));
        assertEquals(mActivity.getString(R.string.average_time, "5 h 0 min"), text(R.id.average_time));
        // Moving forward from the previous month returns to the current month, which is still
        // empty.
        click(R.id.img_month_counter_next);
        assertEquals(mActivity.getString(R.string.month_steps_count, 0), text(R.id.month_detils_sports));
    }

    @Test
    public void shareADaySendsItsSummaryAsTextAndPicture() {
        // Deep sleep from 60 to 150 is 90 minutes, which shows as "1 h 30 min".
        steps(day(mToday, -2), Utils.SPORTS_STEPS_WALK, 480, 2500);
        sleep(day(mToday, -2), Utils.SLEEP_DEEP, 60, 150);
        // Index 19 is the share screen, and indexDay 2 selects the day two days back.
        open(new Intent().putExtra("index", 19).putExtra("indexDay", 2));
        assertEquals("2500 steps", text(R.id.step_count_value));

        click(R.id.share);
        // The share goes out as a chooser wrapping an ACTION_SEND intent.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The text is five lines: date, steps, calories with no running, distance, and sleep.
        assertEquals(Utils.getAsyncDate(day(mToday, -2)) + "\n2500 steps\n" + kcal(2500, 0) + "\n"
                + mActivity.getString(R.string.share_km, Utils.getDistance(2500)) + "\n"
                + mActivity.getString(R.string.sleep, "1 h 30 min"), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        // The picture is written under the cache directory as share/share.png and handed over
        // through a content URI.
        assertTrue(new java.io.File(mActivity.getCacheDir(), "share/share.png").length() > 0);
    }
}
