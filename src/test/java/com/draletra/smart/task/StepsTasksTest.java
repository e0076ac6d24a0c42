/*
 * Stores step records through DBTaskUtils and checks day reads, month totals by sport type,
 * calorie sums and the upload queue. Before each test, setUp builds a fresh DBTaskUtils and sets
 * the static serial number, height and weight in Utils, so every test starts from the same
 * profile. Inserts for one date replace that date's rows. A failing insert must leave the stored
 * days as they were.
 */
package com.draletra.smart.task;

import static org.junit.Assert.assertEquals;

import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepsTasksTest {

    /**
     * Local midnight, in the default time zone, of the 5th day of a month; SleepTasksTest reuses
     * it.
     */
    static final long DAY = new Calendar.Builder().setDate(2024, Calendar.MARCH, 5).build().getTimeInMillis();
    /**
     * 24 hours after DAY; every month query here spans DAY to NEXT_DAY.
     */
    static final long NEXT_DAY = DAY + 24 * 3600 * 1000L;

    private DBTaskUtils mTasks;

    @Before
    public void setUp() {
        mTasks = new DBTaskUtils(RuntimeEnvironment.getApplication());
        Utils.mSerialNumber = "SN1";
        Utils.mHeight = 170;
        Utils.mWeight = 70;
    }

    /**
     * Each record lasts 30 from its start; only the date, type, start and step count vary between
     * tests.
     */
    static StepsInfo steps(long date, int sportsType, int startTime, int steps) {
        StepsInfo info = new StepsInfo();
        info.setDate(date);
        info.setSportsType(sportsType);
        info.setStartTime(startTime);
        info.setEndTime(startTime + 30);
        info.setSteps(steps);
        return info;
    }

    private void insert(long date, StepsInfo... infos) throws Exception {
        TaskResult result = new TaskResult();
        mTasks.insertSteps(Utils.DB_INSERT_STEPS, Arrays.asList(infos), date, result);
        assertEquals(Utils.DB_INSERT_STEPS, result.await());
    }

    /**
     * Runs a month query from DAY to NEXT_DAY for one sport type under the task id Utils.mTaskId,
     * and checks the reported string against expected before returning the per-day list.
     */
    private List<StepsInfo> month(int type, String expected) throws Exception {
        List<StepsInfo> list = new ArrayList<StepsInfo>();
        TaskResult result = new TaskResult();
        mTasks.queryOneMonthSteps(Utils.mTaskId, list, DAY, NEXT_DAY, type, result);
        assertEquals(expected, result.await());
        return list;
    }

    @Test
    public void storeReplaceAndReadADay() throws Exception {
        // The second insert for DAY replaces both rows of the first, so the day query finds only
        // the single walk of 300 starting at 600.
        insert(DAY, steps(DAY, Utils.SPORTS_STEPS_WALK, 480, 100), steps(DAY, Utils.SPORTS_STEPS_RUN, 540, 50));
        insert(DAY, steps(DAY, Utils.SPORTS_STEPS_WALK, 600, 300));

        List<StepsInfo> list = new ArrayList<StepsInfo>();
        TaskResult result = new TaskResult();
        mTasks.querySteps(Utils.DB_QUERY_STEPS, list, DAY, DBEventListener.QUERY_ONE_DAY_STEPS, result);
        assertEquals(Utils.DB_QUERY_STEPS, result.await());
        assertEquals(1, list.size());
        assertEquals(300, list.get(0).getSteps());
        assertEquals(600, list.get(0).getStartTime());
    }

    @Test
    public void monthTotalsWithWalkRunSplitAndCalories() throws Exception {
        insert(DAY, steps(DAY, Utils.SPORTS_STEPS_WALK, 480, 1000), steps(DAY, Utils.SPORTS_STEPS_RUN, 540, 500));
        insert(NEXT_DAY, steps(NEXT_DAY, Utils.SPORTS_STEPS_WALK, 480, 2000));

        List<StepsInfo> all = month(Utils.SPORTS_STEPS_ALL, Utils.mTaskId);
        assertEquals(2, all.size());
        assertEquals(5, all.get(0).getDayOfMonth());
        assertEquals(1500, all.get(0).getDaySteps());
        // 170 cm, 70 kg: 1000 walked steps are 38 kcal, 500 run steps 38 kcal
        assertEquals(76, all.get(0).getDayCalories());
        assertEquals(2000, all.get(1).getDaySteps());
        // 2000 walked steps are expected to give 77, one more than twice the 38 given for 1000
        // walked on DAY.
        assertEquals(77, all.get(1).getDayCalories());

        List<StepsInfo> walk = month(Utils.SPORTS_STEPS_WALK, Utils.mTaskId);
        assertEquals(1000, walk.get(0).getDaySteps());
        assertEquals(2000, walk.get(1).getDaySteps());
        // Walking has rows on both days, but running has a row only on DAY, so the run list has
        // one entry.
        List<StepsInfo> run = month(Utils.SPORTS_STEPS_RUN, Utils.mTaskId);
        assertEquals(1, run.size());
        assertEquals(500, run.get(0).getDaySteps());
    }

    @Test
    public void aFailedInsertLeavesTheStoredDaysAsTheyWere() throws Exception {
        insert(DAY, steps(DAY, Utils.SPORTS_STEPS_WALK, 480, 100));
        insert(NEXT_DAY, steps(NEXT_DAY, Utils.SPORTS_STEPS_WALK, 480, 200));
        // a day's list that is missing
        TaskResult result = new TaskResult();
        // A null list for a given date is refused with INSERT_STEPS_FAIL.
        mTasks.insertSteps(Utils.DB_INSERT_STEPS, null, DAY, result);
        assertEquals(Utils.INSERT_STEPS_FAIL, result.await());
        // a sync's rows (no date), one of them missing
        result = new TaskResult();
        // The first row belongs to DAY and comes before the null, so the unchanged totals below
        // show that it was not kept either.
        mTasks.insertSteps(Utils.DB_INSERT_STEPS, Arrays.asList(steps(DAY, Utils.SPORTS_STEPS_WALK, 600, 5), null,
                steps(NEXT_DAY, Utils.SPORTS_STEPS_WALK, 600, 5)), -1, result);
        assertEquals(Utils.INSERT_STEPS_FAIL, result.await());
        List<StepsInfo> all = month(Utils.SPORTS_STEPS_ALL, Utils.mTaskId);
        assertEquals(2, all.size());
        // DAY still holds 100 and NEXT_DAY 200, so neither failed insert removed or added a row.
        assertEquals(100, all.get(0).getDaySteps());
        assertEquals(200, all.get(1).getDaySteps());
    }

    @Test
    public void uploadQueueDropsRowsMarkedUploaded() throws Exception {
        insert(DAY, steps(DAY, Utils.SPORTS_STEPS_WALK, 480, 100), steps(DAY, Utils.SPORTS_STEPS_RUN, 540, 50));
        insert(NEXT_DAY, steps(NEXT_DAY, Utils.SPORTS_STEPS_WALK, 480, 200));
        // All three inserted rows wait in the queue; queue() passes -1 as the date to list them
        // all.
        assertEquals(3, queue().size());

        TaskResult result = new TaskResult();
        // Marks DAY's rows as uploaded, after which only NEXT_DAY's row is left.
        mTasks.asyncUpdateStepsInfo(Utils.ASYNC_UPDATE_STEPS_INFO, DAY, result);
        assertEquals(Utils.ASYNC_UPDATE_STEPS_INFO, result.await());
        List<StepsInfo> left = queue();
        assertEquals(1, left.size());
        assertEquals(NEXT_DAY, left.get(0).getDate());

        // rows from a given day on belong to the current band only
        Utils.mSerialNumber = "SN2";
        // Inserted after the serial number changes to SN2; queue(DAY) must then return just this
        // row of 70 steps.
        insert(DAY, steps(DAY, Utils.SPORTS_STEPS_WALK, 600, 70));
        List<StepsInfo> fromDay = queue(DAY);
        assertEquals(1, fromDay.size());
        assertEquals(70, fromDay.get(0).getSteps());
    }

    private List<StepsInfo> queue() throws Exception {
        return queue(-1);
    }

    private List<StepsInfo> queue(long date) throws Exception {
        List<StepsInfo> list = new ArrayList<StepsInfo>();
        TaskResult result = new TaskResult();
        mTasks.asyncStepsInfo(Utils.ASYNC_STEPS_INFO, list, date, 0, result);
        assertEquals(Utils.ASYNC_STEPS_INFO, result.await());
        return list;
    }
}
