/*
 * Starts database work as background tasks keyed by a caller-chosen task id, and keeps the most
 * recent task for each key in a map. Every start method follows the same order: isBusy creates the
 * map entry on first use, a still-running task under that key loses its listener and is cancelled,
 * and then the new task is stored and executed. Because the listener is removed before cancel, a
 * replaced running task never reports to its caller. getSportsTarget and updateSportsTarget
 * instead open their own adapter and run on the calling thread.
 */
package com.draletra.smart.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.database.DatabaseColumn;
import com.draletra.smart.datainfo.ActivityReminderInfo;
import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.datainfo.MonthCounterSleepInfo;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.datainfo.SmartAlarmInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.eventinfo.DBEventListener;
import com.draletra.smart.net.NetResultCallback;
import com.draletra.smart.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DBTaskUtils {

    private final static String TAG = "DBTaskUtils";

    private Context mContext;

    /**
     * Holds one entry per task id. Entries are created by isBusy and never removed, so the map
     * grows with the number of distinct keys used.
     */
    private final HashMap<String, SmartWearTaskInfo> mTaskMap = new HashMap<String, SmartWearTaskInfo>();

    public DBTaskUtils(Context context) {
        mContext = context;
    }

    /*
     * steps table
     */
    public void querySteps(String taskId, List<StepsInfo> list, long date, int type,
            DBEventListener listener) {
        // isBusy must run before getTaskInfo. On a key's first use it is what puts the entry into
        // the map; without it getTaskInfo would return null and setTask below would throw.
        if (isBusy(taskId)) {
            Log.d(TAG, "query steps, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                // Detaching first keeps the old listener from receiving the "cancel" result that
                // BaseAsyncTask.onCancelled would otherwise send.
                oldTask.removeListener();
                // cancel(true) may interrupt the worker thread. Nothing here waits for the old
                // task to stop, so its background work can overlap with the new task's.
                oldTask.cancel(true);
            }
        }
        // The caller's list object itself goes to the task; nothing is copied here.
        BaseAsyncTask task = new QueryStepsDBTask(mContext, taskId, list, date, type, listener);
        getTaskInfo(taskId).setTask(task);
        // execute runs onPreExecute on the calling thread before it returns, so right after this
        // call isBusy reports true for the key. AsyncTask also needs execute on the main thread
        // and runs each task object only once, which is why every call builds a new task.
        task.execute();
    }

    public void updateSteps(String taskId, StepsInfo stepsInfo, long date, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "update steps, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // The task is stored before execute so that a later call with the same key finds it and
        // can cancel it.
        BaseAsyncTask task = new UpdateStepsDBTask(mContext, taskId, stepsInfo, date, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void insertSteps(String taskId, List<StepsInfo> stepsInfoList, long date,
            DBEventListener listener) {
        // Busy state is tracked per key only, not per kind of work. An insert under a key that a
        // query is still using cancels that query, so callers that need both to finish must use
        // different ids.
        if (isBusy(taskId)) {
            Log.d(TAG, "insert steps, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        BaseAsyncTask task = new InsertStepsTask(mContext, taskId, stepsInfoList, date, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /*
     * 一个月的总计步数
     */
    public void queryOneMonthSteps(String taskId, List<StepsInfo> list, long minDate, long maxDate,
            int type, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "query one month steps, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // The month query gets both date bounds and the type. The task it replaces is whatever
        // last used this key, whichever method started it.
        BaseAsyncTask task = new QueryOneMonthStepsTask(mContext, taskId, list, minDate, maxDate,
                type, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /*
     * 一个月的步数细节
     */
    public void queryOneMonthDetails(String taskId, List<StepsInfo> list, long minDate,
            long maxDate, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "query one month details, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // Unlike queryOneMonthSteps, no type value is forwarded here; only the list and the two
        // date bounds are passed.
        BaseAsyncTask task = new QueryOneMonthDetailsTask(mContext, taskId, list, minDate, maxDate,
                listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /*
     * sleep table
     */
    public void insertSleep(String taskId, List<SleepInfo> infoList, long date,
            DBEventListener listener) {
        // Same cancel-then-replace steps as the steps methods. The sleep list and date go to
        // InsertSleepTask unchanged.
        if (isBusy(taskId)) {
            Log.d(TAG, "insert sleep, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        BaseAsyncTask task = new InsertSleepTask(mContext, taskId, infoList, date, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void querySleep(String taskId, List<SleepInfo> infoList, long date,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "query sleep, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // The sleep list goes to the task together with the single date, and the list object
        // itself is what the task receives.
        BaseAsyncTask task = new QuerySleepTask(mContext, taskId, infoList, date, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void queryOneMonthSleep(String taskId, List<MonthCounterSleepInfo> infoList,
            long minDate, long maxDate, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "query one month sleep, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // The month result list holds MonthCounterSleepInfo, not SleepInfo, and is passed with its
        // minDate and maxDate bounds.
        BaseAsyncTask task = new QueryOneMonthSleepTask(mContext, taskId, infoList, minDate,
                maxDate, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /*
     * userinfo table
     */
    public void queryUserInfo(String taskId, UserInfo userInfo, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "query user info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // The caller's UserInfo object is passed in, so the caller keeps the reference the task
        // works with. The listener is the only signal that the task has ended.
        BaseAsyncTask task = new QueryUserInfoTask(mContext, taskId, userInfo, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void insertUserInfo(String taskId, UserInfo userInfo, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "insert user info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        BaseAsyncTask task = new InsertUserInfoTask(mContext, taskId, userInfo, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /*
     * activity_reminder
     */
    public void queryActivityReminderInfo(String taskId, ActivityReminderInfo info,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "query activity reminder info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // Both the query and the insert pass a single ActivityReminderInfo object to their task
        // rather than a list.
        BaseAsyncTask task = new QueryActivityReminderTask(mContext, taskId, info, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void insertActivityReminderInfo(String taskId, ActivityReminderInfo info,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "insert activity reminder info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        BaseAsyncTask task = new InsertActivityReminderTask(mContext, taskId, info, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /*
     * Smart Alarm
     */
    public void querySmartAlarmInfo(String taskId, SmartAlarmInfo info,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "query activity reminder info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // The smart alarm query and insert follow the same pattern, each with one SmartAlarmInfo
        // object.
        BaseAsyncTask task = new QuerySmartAlarmTask(mContext, taskId, info, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void insertSmartAlarmInfo(String taskId, SmartAlarmInfo info,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "insert activity reminder info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        BaseAsyncTask task = new InsertSmartAlarmTask(mContext, taskId, info, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /*
     * event alarm
     */
    public void queryEventAlarmInfo(String taskId, ArrayList<EventAlarmInfo> infoList,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "query activity reminder info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        BaseAsyncTask task = new QueryEventAlarmTask(mContext, taskId, infoList, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void insertEventAlarmInfo(String taskId, EventAlarmInfo info, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "insert activity reminder info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // A single alarm is inserted here; importEventAlarmInfo below is the form that hands a
        // whole list to one task.
        BaseAsyncTask task = new InsertEventAlarmTask(mContext, taskId, info, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void importEventAlarmInfo(String taskId, ArrayList<EventAlarmInfo> infoList,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "import event alarm info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        BaseAsyncTask task = new ImportEventAlarmTask(mContext, taskId, infoList, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void updateEventAlarmInfo(String taskId, long beforeUpdateTime, EventAlarmInfo info,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "insert activity reminder info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // Both the old time value and the new info go to UpdateEventAlarmTask, in that order.
        BaseAsyncTask task = new UpdateEventAlarmTask(mContext, taskId, beforeUpdateTime, info,
                listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void deleteEventAlarmInfo(String taskId, EventAlarmInfo info, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "insert activity reminder info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // DeteleEventAlarmTask logs the alarm table's row count, deletes this alarm through
        // DBAdapter.deleteEventAlarm and reports the task id.
        BaseAsyncTask task = new DeteleEventAlarmTask(mContext, taskId, info, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /*
     * async steps info
     */
    public void asyncStepsInfo(String taskId, List<StepsInfo> infoList, long date, int endTime,
            DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "async steps info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // AsyncStepsTask appends matching rows to infoList from the worker thread, so the list
        // should be read only after onTaskResult arrives. It reports "async_steps_fail" instead of
        // the task id when the query finds no rows.
        BaseAsyncTask task = new AsyncStepsTask(mContext, taskId, infoList, date, endTime, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void asyncUpdateStepsInfo(String taskId, long date, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "async update steps info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // AsyncUpdateStepsTask runs the update for this date and reports the task id.
        BaseAsyncTask task = new AsyncUpdateStepsTask(mContext, taskId, date, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void queryInstallApps(String taskId, List<AppInfo> list, DBEventListener listener) {

        if (isBusy(taskId)) {
            Log.d(TAG, "query install apps, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }

        // The context passed here is the one given to the constructor, and it is shared by every
        // task this object starts.
        BaseAsyncTask task = new QueryInstallAppsTask(mContext, taskId, list, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();

    }

    public void queryNotifications(String taskId, List<AppInfo> list, DBEventListener listener) {

        if (isBusy(taskId)) {
            Log.d(TAG, "query notificaion apps, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }

        BaseAsyncTask task = new QueryNotificationsTask(mContext, taskId, list, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void updateNotification(String taskId, AppInfo info, DBEventListener listener) {

        if (isBusy(taskId)) {
            Log.d(TAG, "update notificaion , cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }

        // Only one AppInfo is passed here, while the two query methods above pass a list.
        BaseAsyncTask task = new UpdateNotificationTask(mContext, taskId, info, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    public void parseStepsInfo(List<StepsInfo> newInfos,
            JSONObject response, List<NetResultCallback> cbList,
            String from, String taskId, DBEventListener listener) {
        if (isBusy(taskId)) {
            Log.d(TAG, "parse steps info, cancel other background task...");
            BaseAsyncTask oldTask = (getTaskInfo(taskId)).getTask();
            if (oldTask != null) {
                oldTask.removeListener();
                oldTask.cancel(true);
            }
        }
        // ParseStepsInfoTask gets neither the context nor the task id. Here taskId only decides
        // which map entry holds the task and which earlier task gets cancelled.
        BaseAsyncTask task = new ParseStepsInfoTask(newInfos, response, cbList, from, listener);
        getTaskInfo(taskId).setTask(task);
        task.execute();
    }

    /**
     * 获取运动目标数
     * 
     * @return 目标数
     */
    public int getSportsTarget() {

        // Utils.SPORTS_TARGET_NORMAL is the fallback when the query yields no cursor or no rows.
        // Otherwise the first row's sports target column is used, so with two rows the second is
        // ignored.
        int sportsTarget = Utils.SPORTS_TARGET_NORMAL;
        // Unlike the task methods, this opens its own adapter and queries on the calling thread,
        // so the caller is blocked until the read finishes.
        DBAdapter database = new DBAdapter(mContext);
        database.open();
        Cursor cursor = database.querySportsTarget();
        if (cursor == null || cursor.getCount() == 0) {
            sportsTarget = Utils.SPORTS_TARGET_NORMAL;
            if (cursor != null) {
                cursor.close();
            }
        } else {
            cursor.moveToFirst();
            sportsTarget = cursor.getInt(
                    cursor.getColumnIndex(DatabaseColumn.UserInfoColumn.COLUMN_SPORTS_TARGET));
            cursor.close();
        }
        database.close();

        return sportsTarget;
    }

    /**
     * 设置运动目标数
     * 
     * @param newTarget
     *            运动目标数
     */
    public void updateSportsTarget(int newTarget) {

        // Writes on the calling thread with a new adapter. It is not tracked in the task map, so a
        // running task under any key is neither checked nor cancelled.
        DBAdapter database = new DBAdapter(mContext);
        database.open();
        database.updateSportsTarget(newTarget);
        database.close();

    }

    /*
     * -------------------------------------------------------------------- for
     * busy mode
     * --------------------------------------------------------------------
     */

    private SmartWearTaskInfo getTaskInfo(String key) {
        // Returns null for a key that isBusy has not yet seen.
        return mTaskMap.get(key);
    }

    /**
     * Returns false for a key seen for the first time, for a key whose task is null, and for a
     * task that has finished or been cancelled. Only a task that has started and not yet reached
     * its end counts as busy. Its side effect of creating the entry is what the start methods rely
     * on.
     */
    public boolean isBusy(String key) {
        boolean busy = false;
        SmartWearTaskInfo taskInfo = mTaskMap.get(key);
        if (taskInfo == null) {
            taskInfo = new SmartWearTaskInfo();
            mTaskMap.put(key, taskInfo);
        } else {
            BaseAsyncTask task = taskInfo.getTask();
            if (task != null) {
                busy = task.isTaskBusy();
            } else {
                busy = false;
            }
        }
        return busy;
    }

    /**
     * A holder is kept per key, so the map entry can exist before any task is set and can be
     * reused as tasks are replaced.
     */
    private static class SmartWearTaskInfo {
        private BaseAsyncTask mTask = null;

        public void setTask(BaseAsyncTask task) {
            mTask = task;
        }

        BaseAsyncTask getTask() {
            return mTask;
        }
    }

}
