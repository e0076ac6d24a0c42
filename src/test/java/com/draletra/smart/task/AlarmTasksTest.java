/*
 * Drives DBTaskUtils through its event-alarm, activity-reminder and smart-alarm tasks and checks
 * what the database gives back. Each task gets a fresh TaskResult, whose await pumps the main
 * looper until the task reports and then returns the reported string. A successful task is
 * expected to report the same id it was started with. Queries fill a list or object that the
 * caller supplies, so reads are checked only after await returns.
 */
package com.draletra.smart.task;

import static org.junit.Assert.assertEquals;

import com.draletra.smart.datainfo.ActivityReminderInfo;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.datainfo.SmartAlarmInfo;
import com.draletra.smart.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlarmTasksTest {

    /**
     * Created from the Robolectric application for each test instance; JUnit builds a new instance
     * for every test method.
     */
    private final DBTaskUtils mTasks = new DBTaskUtils(RuntimeEnvironment.getApplication());

    private static EventAlarmInfo event(int time, String name, String days) {
        EventAlarmInfo info = new EventAlarmInfo();
        info.setEventTime(time);
        info.setEventName(name);
        info.setRepeatDays(days);
        return info;
    }

    /**
     * Queries every stored event alarm into a new list, which is read only after await, once the
     * task has reported.
     */
    private ArrayList<EventAlarmInfo> list() throws Exception {
        ArrayList<EventAlarmInfo> list = new ArrayList<EventAlarmInfo>();
        TaskResult result = new TaskResult();
        mTasks.queryEventAlarmInfo(Utils.QUERY_EVENT_ALARM, list, result);
        result.await();
        return list;
    }

    @Test
    public void eventAlarmsAddUpdateDeleteList() throws Exception {
        TaskResult result = new TaskResult();
        // Run is stored first at 450 and Swim second at 360, so the listing can put Swim first
        // only if it orders by time rather than by insertion.
        mTasks.insertEventAlarmInfo(Utils.INSERT_EVENT_ALARM, event(450, "Run", "1;3;"), result);
        assertEquals(Utils.INSERT_EVENT_ALARM, result.await());
        result = new TaskResult();
        mTasks.insertEventAlarmInfo(Utils.INSERT_EVENT_ALARM, event(360, "Swim", "0;"), result);
        result.await();
        ArrayList<EventAlarmInfo> alarms = list();
        assertEquals("Swim", alarms.get(0).getEventName()); // by time
        assertEquals("Run", alarms.get(1).getEventName());

        result = new TaskResult();
        // The record to change is picked by its old time, 450, which is passed apart from the new
        // values; the new values add a third repeat day.
        mTasks.updateEventAlarmInfo(Utils.UPDATE_EVENT_ALARM, 450, event(480, "Run", "1;3;5;"), result);
        assertEquals(Utils.UPDATE_EVENT_ALARM, result.await());
        result = new TaskResult();
        // Deletion takes a whole record, here matching the Swim alarm stored earlier.
        mTasks.deleteEventAlarmInfo(Utils.DELETE_EVENT_ALARM, event(360, "Swim", "0;"), result);
        assertEquals(Utils.DELETE_EVENT_ALARM, result.await());

        // One row left, holding 480 and the longer repeat string, shows that the update replaced
        // the row at 450 rather than adding a new one.
        alarms = list();
        assertEquals(1, alarms.size());
        assertEquals(480, alarms.get(0).getEventTime());
        assertEquals("1;3;5;", alarms.get(0).getRepeatDays());
    }

    @Test
    public void activityReminderAndSmartAlarmSaveAndRead() throws Exception {
        ActivityReminderInfo reminder = new ActivityReminderInfo();
        reminder.setReminder(1);
        reminder.setIntervalTime(60);
        reminder.setStartTime(540);
        reminder.setEndTime(1080);
        reminder.setRepeatDays("1;2;3;4;5;");
        TaskResult result = new TaskResult();
        mTasks.insertActivityReminderInfo(Utils.INSERT_ACTIVITY_REMINDER, reminder, result);
        assertEquals(Utils.INSERT_ACTIVITY_REMINDER, result.await());
        // Read into a new, empty object, so the checked fields can only come from the stored row.
        ActivityReminderInfo readReminder = new ActivityReminderInfo();
        result = new TaskResult();
        mTasks.queryActivityReminderInfo(Utils.QUERY_ACTIVITY_REMINDER, readReminder, result);
        assertEquals(Utils.QUERY_ACTIVITY_REMINDER, result.await());
        assertEquals(60, readReminder.getIntervalTime());
        assertEquals(1080, readReminder.getEndTime());
        assertEquals("1;2;3;4;5;", readReminder.getRepeatDays());

        SmartAlarmInfo alarm = new SmartAlarmInfo();
        alarm.setReminder(1);
        alarm.setAlarmTime(420);
        alarm.setAheadOfTime(20);
        alarm.setRepeatDays("0;6;");
        result = new TaskResult();
        mTasks.insertSmartAlarmInfo(Utils.INSERT_SMART_ALARM, alarm, result);
        assertEquals(Utils.INSERT_SMART_ALARM, result.await());
        // A fresh object here too; all four stored fields, the reminder flag included, must come
        // back unchanged.
        SmartAlarmInfo readAlarm = new SmartAlarmInfo();
        result = new TaskResult();
        mTasks.querySmartAlarmInfo(Utils.QUERY_SMART_ALARM, readAlarm, result);
        assertEquals(Utils.QUERY_SMART_ALARM, result.await());
        assertEquals(1, readAlarm.getisReminder());
        assertEquals(420, readAlarm.getAlarmTime());
        assertEquals(20, readAlarm.getAheadOfTime());
        assertEquals("0;6;", readAlarm.getRepeatDays());
    }
}
