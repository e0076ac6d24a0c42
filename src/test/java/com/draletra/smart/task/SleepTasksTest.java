/*
 * Stores a night of sleep records through DBTaskUtils, reads nights back by date and totals a
 * month. A night inserted twice must come back as three records. A list with a null entry must
 * store nothing. A month query over a single day must give one total that leaves out awake time.
 */
package com.draletra.smart.task;

import static org.junit.Assert.assertEquals;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.MonthCounterSleepInfo;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SleepTasksTest {

    /**
     * Shares the day from StepsTasksTest, local midnight on the 5th of its month, so the month
     * total below is reported for day 5.
     */
    private static final long DAY = StepsTasksTest.DAY;

    private final DBTaskUtils mTasks = new DBTaskUtils(RuntimeEnvironment.getApplication());

    /**
     * Every record gets the same date and a state count of 3, with its own type, start and end.
     */
    private static SleepInfo sleep(int type, int start, int end) {
        SleepInfo info = new SleepInfo();
        info.setDate(DAY);
        info.setStateCount(3);
        info.setSleepType(type);
        info.setStartTime(start);
        info.setEndTime(end);
        return info;
    }

    @Test
    public void storeANightTwiceReadItBackAndTotalTheMonth() throws Exception {
        Utils.mSerialNumber = "SN1";
        List<SleepInfo> night = Arrays.asList(sleep(Utils.SLEEP_DEEP, 0, 120),
                sleep(Utils.SLEEP_LIGHT, 120, 300), sleep(Utils.SLEEP_AWAKE, 300, 320));
        for (int i = 0; i < 2; i++) { // a re-sync of the same night replaces it
            TaskResult result = new TaskResult();
            mTasks.insertSleep(Utils.DB_INSERT_SLEEP, night, DAY, result);
            assertEquals(Utils.DB_INSERT_SLEEP, result.await());
        }

        List<SleepInfo> read = new ArrayList<SleepInfo>();
        TaskResult result = new TaskResult();
        mTasks.querySleep(Utils.DB_QUERY_SLEEP, read, DAY, result);
        assertEquals(Utils.DB_QUERY_SLEEP, result.await());
        // Three records, not six, after two inserts of the same night.
        assertEquals(3, read.size());
        assertEquals(3, read.get(0).getStateCount());
        assertEquals(Utils.SLEEP_LIGHT, read.get(1).getSleepType());
        assertEquals(300, read.get(1).getEndTime());

        // a list that fails on its second record stores none; a single record keeps its state count
        SleepInfo next = sleep(Utils.SLEEP_DEEP, 0, 60);
        next.setDate(DAY + 24 * 3600 * 1000L);
        result = new TaskResult();
        mTasks.insertSleep(Utils.DB_INSERT_SLEEP, Arrays.asList(next, null), next.getDate(), result);
        assertEquals(Utils.INSERT_SLEEP_FAIL, result.await());
        // Written directly through DBAdapter, bypassing the task, so the next day holds exactly
        // this one record if the failed insert left nothing behind.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insertSleep(next);
        db.close();
        read.clear();
        result = new TaskResult();
        mTasks.querySleep(Utils.DB_QUERY_SLEEP, read, next.getDate(), result);
        assertEquals(Utils.DB_QUERY_SLEEP, result.await());
        assertEquals(1, read.size());
        assertEquals(3, read.get(0).getStateCount());

        List<MonthCounterSleepInfo> month = new ArrayList<MonthCounterSleepInfo>();
        result = new TaskResult();
        // Start and end are both DAY; 300 is deep from 0 to 120 plus light from 120 to 300, while
        // the 20 awake from 300 to 320 are not counted.
        mTasks.queryOneMonthSleep(Utils.DB_QUERY_ONE_MONTH_SLEEP, month, DAY, DAY, result);
        assertEquals(Utils.DB_QUERY_ONE_MONTH_SLEEP, result.await());
        assertEquals(1, month.size());
        assertEquals(5, month.get(0).getDayOfMonth());
        assertEquals(300, month.get(0).getDaySleepTime()); // deep + light, awake left out
    }
}
