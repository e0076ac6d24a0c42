/*
 * Stores and reads the app's device info, step and sleep records, user profile, activity reminder,
 * smart and event alarms, and the notification app list in one SQLite database. A private
 * SQLiteOpenHelper creates the eight tables on first open and steps older schemas up to the
 * current version. open() must run before any other call, because it assigns the writable handle
 * that every method uses. Step and sleep rows are scoped to the device serial in
 * Utils.mSerialNumber and stamped with the user id from shared preferences, so both must be set
 * before reading or writing. Bulk step and sleep writes reuse one compiled insert inside a
 * transaction, so a failure rolls back the whole batch, and most queries hand back an open Cursor
 * that the caller must close.
 */
package com.draletra.smart.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.draletra.smart.datainfo.ActivityReminderInfo;
import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.datainfo.DeviceInfo;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.datainfo.SleepInfo;
import com.draletra.smart.datainfo.SmartAlarmInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.datainfo.UserInfo;
import com.draletra.smart.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DBAdapter {
    private static final String TAG = "DBAdapter";
    private static final String DATABASE_NAME = "smart_wear";
    /**
     * Schema version passed to the helper; onUpgrade walks a stored version up to this value, so
     * raising it needs a matching upgrade step there and a matching change in the create methods.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DEVICE_INFO_TABLE = "device_info";
    private static final String STEPS_TABLE = "steps";
    private static final String SLEEP_TABLE = "sleep";

    private static final String USER_INFO_TABLE = "user_info";
    private static final String ACTIVITY_REMINDER_TABLE = "activity_reminder";
    private static final String SMART_ALARM_TABLE = "smart_alarm";
    private static final String EVENT_ALARM_TABLE = "event_alarm";
    private static final String NOTIFICATION_TABLE = "notifications";
    /**
     * Kept to read the stored user id from shared preferences on each write and to build the
     * helper.
     */
    private Context mContext;
    /**
     * Null until open() runs; every query, insert and delete goes through it, so calling any of
     * them first throws a NullPointerException.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDBHelper;
    private Set<Long> mLinkedSet = Collections.synchronizedSet(new LinkedHashSet<Long>());
    public DBAdapter(Context context) {
        this.mContext = context;
        if(mDBHelper == null) {
            mDBHelper = new DatabaseHelper(mContext);
        }
    }

    /**
     * Returns this so construction and opening can be chained; getWritableDatabase may create or
     * upgrade the file, which runs onCreate or onUpgrade on the helper.
     */
    public DBAdapter open() throws SQLException {
        mDb = mDBHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper and with it the handle held in mDb; open() must be called again before
     * further use.
     */
    public void close() {
        mDBHelper.close();
    }

    /**
     * Single-row insert stamped with the current user id and device serial; returns the new row
     * id, or -1 as SQLiteDatabase.insert reports on failure.
     */
    public long insertSteps(StepsInfo info) {

        ContentValues values = getStepsContentValues(info);
        return mDb.insert(STEPS_TABLE, null, values);
    }

    /**
     * Replaces one day's step rows: rows for currentDateTime under the current serial are removed,
     * then every list entry is inserted, all in one transaction. Returns 0 on success and -1 if
     * anything throws, in which case the delete is rolled back as well. Only rows dated exactly
     * currentDateTime are removed; list entries with other dates are added beside whatever is
     * already stored for them.
     */
    public int insertSteps(List<StepsInfo> infoList, long currentDateTime) {
        String sql = "insert into steps(userid,serialNumber,date,steps_type,steps_index,sports_type,start_time,end_time,steps,is_async) values(?,?,?,?,?,?,?,?,?,?)";
        // One compiled statement is reused for every row; each bind overwrites the previous row's
        // values before executeInsert runs.
        SQLiteStatement stat = mDb.compileStatement(sql);

        mDb.beginTransaction();
        try{
            Cursor cursor = queryOnedaySteps(currentDateTime);
            int count = cursor == null ? 0 : cursor.getCount();
            cursor.close();
            if (count > 0) {
                deleteSteps(currentDateTime);
            }

            // When no user id is stored, the default -1 is written into every row.
            int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);

            String serialNumber = Utils.mSerialNumber;
            for (StepsInfo info : infoList) {
                bindInsertSteps(stat, userId, serialNumber, info);
            }
            // Without this mark, endTransaction in the finally block rolls everything back, so it
            // must stay after the last insert.
            mDb.setTransactionSuccessful();
        }catch(Exception e){
            return -1;
        } finally {
            mDb.endTransaction();
        }

        return 0;
    }

    /**
     * Replaces the stored rows between the first and last entries' dates, inclusive, with the
     * list, keeping the uploaded flag for rows that come back identical. Returns -1 for a null or
     * empty list or on any exception, and 0 otherwise. The range comes from the first and last
     * elements only, so the list is expected in ascending date order.
     */
    public int insertSteps(List<StepsInfo> infoList) {
        String sql = "insert into steps(userid,serialNumber,date,steps_type,steps_index,sports_type,start_time,end_time,steps,is_async) values(?,?,?,?,?,?,?,?,?,?)";
        SQLiteStatement stat = mDb.compileStatement(sql);
        if (null == infoList || infoList.isEmpty()) {
            return -1;
        }

        mDb.beginTransaction();
        try {
            int size = infoList.size();
            long startDate = infoList.get(0).getDate();
            long endDate = infoList.get(size - 1).getDate();

            int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            String serialNumber = Utils.mSerialNumber;

            // The replaced rows that were uploaded come back unchanged as uploaded.
            Set<String> uploaded = new HashSet<String>();
            // Takes a snapshot of the uploaded rows in the range before they are deleted; the key
            // joins date, sports type, index and step count, so date 5, type 1, index 3 and 120
            // steps give 5/1/3/120.
            Cursor cursor = mDb.query(STEPS_TABLE, new String[] { DatabaseColumn.StepsColumn.COLUMN_DATE,
                    DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE, DatabaseColumn.StepsColumn.COLUMN_INDEX,
                    DatabaseColumn.StepsColumn.COLUMN_STEPS }, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ? and "
                    + DatabaseColumn.StepsColumn.COLUMN_IS_ASYNC + " = 1 and " + DatabaseColumn.StepsColumn.COLUMN_DATE
                    + " between ? and ?", new String[] { serialNumber, String.valueOf(startDate), String.valueOf(endDate) },
                    null, null, null);
            // Columns are read by position in projection order: date, sports type, index, steps.
            while (cursor.moveToNext()) {
                uploaded.add(cursor.getLong(0) + "/" + cursor.getInt(1) + "/" + cursor.getInt(2) + "/" + cursor.getInt(3));
            }
            cursor.close();

            // The delete runs inside the same transaction, so an exception during the inserts
            // below restores these rows.
            long result = deleteSteps(startDate, endDate);
            Log.d(TAG, "result: " + result);

            for (StepsInfo info : infoList) {
                // A row whose step count changed yields a different key, so it keeps the flag
                // carried by its StepsInfo and is listed again by queryAsyncSteps(-1) if that flag
                // is 0.
                if (uploaded.contains(info.getDate() + "/" + info.getSportsType() + "/" + info.getIndex() + "/" + info.getSteps())) {
                    info.setIsAsync(1);
                }
                bindInsertSteps(stat, userId, serialNumber, info);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            return -1;
        } finally {
            mDb.endTransaction();
        }
        return 0;
    }

    /**
     * Binds the ten placeholders in the column order of the insert text shared by both list
     * inserts, then executes one insert; the position numbers must follow that order.
     */
    private void bindInsertSteps(SQLiteStatement stat, int userId, String serialNumber, StepsInfo info) {
        stat.bindLong(1, userId);
        stat.bindString(2, serialNumber);

        stat.bindLong(3, info.getDate());
        stat.bindLong(4, info.getStepsType());
        stat.bindLong(5, info.getIndex());
        stat.bindLong(6, info.getSportsType());
        stat.bindLong(7, info.getStartTime());
        stat.bindLong(8, info.getEndTime());
        stat.bindLong(9, info.getSteps());
        stat.bindLong(10, info.getIsAsync());

        stat.executeInsert();
    }

    /**
     * All step rows for the current serial, oldest date first; updateSteps relies on this order to
     * find the latest date at the last position.
     */
    public Cursor querySteps() {
        String serialNumber = Utils.mSerialNumber;
        return mDb.query(STEPS_TABLE, null, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?",
                new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC");
    }
    
    /**
     * Step rows dated exactly currentDateTime; the date is written into the SQL as a number, while
     * the serial is bound as an argument.
     */
    public Cursor queryOnedaySteps(long currentDateTime) {
        String serialNumber = Utils.mSerialNumber;
        
        return mDb.query(STEPS_TABLE, null, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?"
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + currentDateTime,
                new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC");
    }

    /**
     * Same as the one-day query, narrowed to a single sports type.
     */
    public Cursor queryOnedaySteps(long currentDateTime, int sportType) {
        String serialNumber = Utils.mSerialNumber;

        return mDb.query(STEPS_TABLE, null, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?"
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + currentDateTime
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE + " = " + sportType,
                new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC");
    }

    /**
     * Event alarms whose event_time equals eventTime exactly, in table order.
     */
    public Cursor queryEventAlarm(long eventTime) {
        return mDb.query(EVENT_ALARM_TABLE, null, DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME + " = "
                        + eventTime,
                null, null, null, null);
    }

    /**
     * Both bounds are inclusive, so a row dated exactly endDate is returned.
     */
    public Cursor queryOneMonthSteps(long startDate, long endDate) {
        String serialNumber = Utils.mSerialNumber;

        return mDb.query(STEPS_TABLE, null, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?"
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " >= " + startDate
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " <= " + endDate,
                new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC");
    }

    /**
     * Inclusive date range as in queryOneMonthSteps, narrowed to one sports type.
     */
    public Cursor queryOneMonthStepsByType(long startDate, long endDate, int type) {
        String serialNumber = Utils.mSerialNumber;

        return mDb.query(STEPS_TABLE, null, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?"
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " >= " + startDate
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " <= " + endDate
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE + " = " + type,
                new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.StepsColumn.COLUMN_DATE + " ASC");
    }

    /**
     * Compares dateTime with the latest stored date for the current serial. If they are equal,
     * every row of that date is overwritten with info and the changed row count is returned. If
     * dateTime is later, info is inserted and its row id returned. If it is earlier, nothing is
     * written and -1 is returned. With a latest date of 10, dateTime 10 updates, 11 inserts and 9
     * returns -1; an empty table always inserts.
     */
    public long updateSteps(long dateTime, StepsInfo info) {
        Cursor cursor = querySteps();
        int count = cursor == null ? 0 : cursor.getCount();
        long result = -1;
        String serialNumber = Utils.mSerialNumber;
        if (count >= 1) {
            // The cursor is sorted by date ascending, so the last position holds the latest date.
            cursor.moveToPosition(count - 1);
            long time = cursor.getLong(cursor.getColumnIndex(DatabaseColumn.StepsColumn.COLUMN_DATE));
            Log.d(TAG, "date: " + dateTime);
            Log.d(TAG, "time: " + time);
            if (dateTime == time) {
                ContentValues values = getStepsContentValues(info);
                result = mDb.update(STEPS_TABLE, values, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?"
                        + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + dateTime,
                        new String[] { String.valueOf(serialNumber) });
                return result;
            } else if (dateTime > time) {
                // Here result holds a row id from the insert, not a count of updated rows.
                result = insertSteps(info);
            }
        } else {
            result = insertSteps(info);
        }
        return result;
    }

    /**
     * Overwrites time, name and repeat days of every event alarm whose time equals eventTime, so
     * alarms sharing a time all take info's values; returns the number of rows changed.
     */
    public long updateEventAlarm(long eventTime, EventAlarmInfo info) {
        ContentValues values = getEventAlarmValues(info);
        return mDb.update(EVENT_ALARM_TABLE, values, DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME + "=" + eventTime, null);
    }

    /**
     * Shared by the single-row insert and updateSteps; the user id and serial come from
     * preferences and Utils, not from info.
     */
    private ContentValues getStepsContentValues(StepsInfo info) {
        ContentValues values = new ContentValues();
        int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
        String serialNumber = Utils.mSerialNumber;
        values.put(DatabaseColumn.StepsColumn.COLUMN_USERID, userId);
        values.put(DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER, serialNumber);
        values.put(DatabaseColumn.StepsColumn.COLUMN_DATE, info.getDate());
        values.put(DatabaseColumn.StepsColumn.COLUMN_STEPS_TYPE, info.getStepsType());
        values.put(DatabaseColumn.StepsColumn.COLUMN_INDEX, info.getIndex());
        values.put(DatabaseColumn.StepsColumn.COLUMN_SPORTS_TYPE, info.getSportsType());
        values.put(DatabaseColumn.StepsColumn.COLUMN_START_TIME, info.getStartTime());
        values.put(DatabaseColumn.StepsColumn.COLUMN_END_TIME, info.getEndTime());
        values.put(DatabaseColumn.StepsColumn.COLUMN_STEPS, info.getSteps());
        values.put(DatabaseColumn.StepsColumn.COLUMN_IS_ASYNC, info.getIsAsync());
        return values;
    }

    /**
     * Inclusive on both ends and limited to the current serial; returns the number of rows
     * deleted.
     */
    public long deleteSteps(long startDate, long endDate) {
        String serialNumber = Utils.mSerialNumber;
        return mDb.delete(STEPS_TABLE, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER+ " = ?"
                + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " >= " + startDate
                + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " <= " + endDate,
                new String[] { String.valueOf(serialNumber) });
    }

    /**
     * Removes the current serial's rows for one exact date and returns how many went.
     */
    public long deleteSteps(long date) {
        String serialNumber = Utils.mSerialNumber;
        return mDb.delete(STEPS_TABLE, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER+ " = ?"
                + " and " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + date,
                new String[] { String.valueOf(serialNumber) });
    }

    /**
     * A row is removed only when time, name and repeat days all match; several identical alarms
     * are all removed together.
     */
    public long deleteEventAlarm(EventAlarmInfo eventAlarmInfo) {
        // The event name is user text, so it is bound as an argument
        String[] whereArgs = { String.valueOf(eventAlarmInfo.getEventName()) };
        return mDb.delete(EVENT_ALARM_TABLE, DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME+ " = " + eventAlarmInfo.getEventTime()
                + " and " + DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME+ " = ?"
                + " and " + DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS+ " = " + "'" + eventAlarmInfo.getRepeatDays() + "'", whereArgs);
    }

    /**
     * Public so callers can build device rows themselves; unlike steps and sleep, no user id or
     * serial is added here.
     */
    public ContentValues getDeviceInfoContentValues(DeviceInfo deviceInfo) {
        ContentValues values = new ContentValues();
        values.put(DatabaseColumn.DeviceColumn.COLUMN_MANUFACTURER, deviceInfo.getManufacturer());
        values.put(DatabaseColumn.DeviceColumn.COLUMN_MODEL, deviceInfo.getModel());
        values.put(DatabaseColumn.DeviceColumn.COLUMN_SERIALNUMBER, deviceInfo.getSerialNumber());
        values.put(DatabaseColumn.DeviceColumn.COLUMN_BTADDRESS, deviceInfo.getBtAddress());
        values.put(DatabaseColumn.DeviceColumn.COLUMN_FIRMWAREVERSION, deviceInfo.getFirmwareVersion());
        values.put(DatabaseColumn.DeviceColumn.COLUMN_TOTALCAPABILITY, deviceInfo.getTotalCapability());
        values.put(DatabaseColumn.DeviceColumn.COLUMN_PROTOCOLVERSION, deviceInfo.getProtocolVersion());
        values.put(DatabaseColumn.DeviceColumn.COLUMN_CATEGORY, deviceInfo.getCategory());
        values.put(DatabaseColumn.DeviceColumn.COLUMN_BATTERYLEVEL, deviceInfo.getBatteryLevel());
        return values;
    }

    /**
     * Adds a row without checking for an existing one, so repeated calls store duplicates.
     */
    public long insertDeviceInfo(DeviceInfo deviceInfo) {
        ContentValues values = getDeviceInfoContentValues(deviceInfo);
        return mDb.insert(DEVICE_INFO_TABLE, null, values);
    }

    /**
     * Every device row in table order, with no filter.
     */
    public Cursor queryDeviceInfo() {
        return mDb.query(DEVICE_INFO_TABLE, null, null,
                null, null, null, null);
    }

    /**
     * Creates or upgrades the schema the first time open() obtains the database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDeviceInfoTable(db);
            createStepsTable(db);
            createSleepTable(db);
            createUserInfoTable(db);
            createActivityReminderTable(db);
            createSmartAlarmTable(db);
            createEventAlarmTable(db);
            createNotificationsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            Log.d(TAG, "Upgrading database from version " + oldVersion + "to "
                    + newVersion);

            // Step the schema up one version at a time
            int upgradeVersion = oldVersion;
            if (upgradeVersion < DATABASE_VERSION) {
                if (upgradeVersion == 1) {
                    createNotificationsTable(db);
                    upgradeVersion = 2;
                }
                // Reached both from a stored version 2 and right after the version 1 step above.
                if (upgradeVersion == 2) {
                    String sql = "ALTER TABLE user_info ADD sports_target INTEGER";
                    db.execSQL(sql);
                }
            }
        }

        /**
         * Column names here are written literally and must agree with the DatabaseColumn constants
         * that the insert and query methods use.
         */
        private void createDeviceInfoTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE device_info(_id integer primary key autoincrement,manufacturer text,model text,"
                    + "serialNumber text,btAddress text,firmwareVersion text,totalCapability text,procotolVersion text,"
                    + "category INTEGER,batteryLevel INTEGER);";
            db.execSQL(sql);
        }

        /**
         * Every query in this class finds step rows by serial and date, and is_async holds the
         * upload flag that queryAsyncSteps and updateAsyncSteps read and set.
         */
        private void createStepsTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE steps(_id integer primary key autoincrement,userid INTEGER,serialNumber text,"
                    + "date INTEGER,steps_type INTEGER,steps_index INTEGER,sports_type INTEGER,start_time INTEGER,"
                    + "end_time INTEGER,steps INTEGER,is_async INTEGER);";
            db.execSQL(sql);
        }

        /**
         * Sleep rows are also found by serial and date; start_time orders the segments within a
         * day.
         */
        private void createSleepTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE sleep(_id integer primary key autoincrement,userid INTEGER,serialNumber text,"
                    + "date INTEGER,state_count INTEGER,sleep_index INTEGER,sleep_type INTEGER,start_time INTEGER,"
                    + "end_time INTEGER,sleep_quality INTEGER);";
            db.execSQL(sql);
        }

        /**
         * Ends with the same columns a version 2 file reaches after its ALTER TABLE, so new and
         * upgraded installs share one layout.
         */
        private void createUserInfoTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE user_info(_id integer primary key autoincrement,userid INTEGER,nickname text,"
                    + "image BLOB,sex INTEGER,cm INTEGER,foot INTEGER,inch INTEGER,height_type INTEGER,kg INTEGER,"
                    + "lb INTEGER,weight_type INTEGER,year INTEGER,month INTEGER,day INTEGER,sports_target INTEGER);";
            db.execSQL(sql);
        }

        private void createActivityReminderTable(SQLiteDatabase db) {
            // Holds the activity reminder settings that insertActivityReminderInfo and
            // deleteActivityReminderInfo manage as whole rows.
            String sql = "CREATE TABLE activity_reminder(_id integer primary key autoincrement,is_reminder INTEGER,"
                    + "interval_time INTEGER,start_time INTEGER,end_time INTEGER,repeat_days INTEGER);";
            db.execSQL(sql);
        }

        private void createSmartAlarmTable(SQLiteDatabase db) {
            String sql = "CREATE TABLE smart_alarm(_id integer primary key autoincrement,is_reminder INTEGER,"
                    + "alarm_time INTEGER,ahead_of_time INTEGER,repeat_days INTEGER);";
            db.execSQL(sql);
        }

        private void createEventAlarmTable(SQLiteDatabase db) {
            // repeat_days is declared INTEGER and is matched by deleteEventAlarm together with
            // time and name.
            String sql = "CREATE TABLE event_alarm(_id integer primary key autoincrement,event_time INTEGER,"
                    + "event_name text,repeat_days INTEGER);";
            db.execSQL(sql);
        }

        private void createNotificationsTable(SQLiteDatabase db) {
            // Stores package name and display name, looked up by package name.
            String sql = "CREATE TABLE notifications(_id integer primary key autoincrement,package_name text,"
                    + "app_name text);";
            db.execSQL(sql);
        }
    }

    /**
     * Single sleep row stamped with the current user id and serial; returns the row id or -1.
     */
    public long insertSleep(SleepInfo sleepInfo) {
        ContentValues values = getSleepContentValues(sleepInfo);
        return mDb.insert(SLEEP_TABLE, null, values);
    }

    private ContentValues getSleepContentValues(SleepInfo sleepInfo) {
        ContentValues values = new ContentValues();
        int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
        String serialNumber = Utils.mSerialNumber;
        values.put(DatabaseColumn.SleepColumn.COLUMN_USERID, userId);
        values.put(DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER, serialNumber);
        values.put(DatabaseColumn.SleepColumn.COLUMN_DATE, sleepInfo.getDate());
        values.put(DatabaseColumn.SleepColumn.COLUMN_STATE_COUNT, sleepInfo.getStateCount());
        values.put(DatabaseColumn.SleepColumn.COLUMN_SLEEP_INDEX, sleepInfo.getSleepIndex());
        values.put(DatabaseColumn.SleepColumn.COLUMN_SLEEP_TYPE, sleepInfo.getSleepType());
        values.put(DatabaseColumn.SleepColumn.COLUMN_START_TIME, sleepInfo.getStartTime());
        values.put(DatabaseColumn.SleepColumn.COLUMN_END_TIME, sleepInfo.getEndTime());
        values.put(DatabaseColumn.SleepColumn.COLUMN_SLEEP_QUALITY, sleepInfo.getSleepQuality());

        return values;
    }

    /**
     * Appends every entry in one transaction through one reused statement, without removing
     * existing rows for those dates; returns 0 on success and -1 on any exception, which rolls
     * back the batch.
     */
    public int insertSleep(List<SleepInfo> infoList) {
        String sql = "insert into sleep(userid,serialNumber,date,state_count,sleep_index,sleep_type,start_time,end_time,sleep_quality) values(?,?,?,?,?,?,?,?,?)";
        SQLiteStatement stat = mDb.compileStatement(sql);
        try {
            mDb.beginTransaction();
            int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
            String serialNumber = Utils.mSerialNumber;
            for (SleepInfo sleepInfo : infoList) {
                stat.bindLong(1, userId);
                stat.bindString(2, serialNumber);
                stat.bindLong(3, sleepInfo.getDate());
                stat.bindLong(4, sleepInfo.getStateCount());
                stat.bindLong(5, sleepInfo.getSleepIndex());
                stat.bindLong(6, sleepInfo.getSleepType());
                stat.bindLong(7, sleepInfo.getStartTime());
                stat.bindLong(8, sleepInfo.getEndTime());
                stat.bindLong(9, sleepInfo.getSleepQuality());

                stat.executeInsert();
            }
            mDb.setTransactionSuccessful();
        } catch(Exception e){
            return -1;
        } finally{
            mDb.endTransaction();
        }
        return 0;
    }

    /**
     * All sleep rows for the current serial, oldest date first.
     */
    public Cursor querySleep() {
        String serialNumber = Utils.mSerialNumber;
        return mDb.query(SLEEP_TABLE, null, DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER + " = ?",
                new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.SleepColumn.COLUMN_DATE + " ASC");
    }

    /**
     * Ordered by start time rather than date, since every matching row shares the same date; this
     * way the segments come back in time order.
     */
    public Cursor queryOnedaySleep(long currentDateTime) {
        String serialNumber = Utils.mSerialNumber;
        return mDb.query(SLEEP_TABLE, null, DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER + " = ?"
                        + " and " + DatabaseColumn.SleepColumn.COLUMN_DATE + " = " + currentDateTime,
                new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.SleepColumn.COLUMN_START_TIME + " ASC");
    }

    /**
     * Removes the current serial's sleep rows for one exact date and returns the count.
     */
    public long deleteSleep(long date) {
        String serialNumber = Utils.mSerialNumber;
        return mDb.delete(SLEEP_TABLE, DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER + " = ?"
                + " and " + DatabaseColumn.SleepColumn.COLUMN_DATE + " = " + date,
                new String[] { String.valueOf(serialNumber) });
    }

    /**
     * Both date bounds are inclusive, and results are ordered by date ascending.
     */
    public Cursor queryOneMonthSleep(long startDate, long endDate) {
        String serialNumber = Utils.mSerialNumber;
        return mDb.query(SLEEP_TABLE, null, DatabaseColumn.SleepColumn.COLUMN_SERIALNUMBER + " = ?"
                        + " and " + DatabaseColumn.SleepColumn.COLUMN_DATE + " >= " + startDate
                        + " and " + DatabaseColumn.SleepColumn.COLUMN_DATE + " <= " + endDate,
                new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.SleepColumn.COLUMN_DATE + " ASC");
    }

    /**
     * Profile rows for the user id stored in preferences; with none stored, the id -1 is used.
     */
    public Cursor queryUserInfo() {
        int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
        return mDb.query(USER_INFO_TABLE, null,
                DatabaseColumn.UserInfoColumn.COLUMN_USERID + " = " + userId, null, null, null, null);
    }
    
    /**
     * Builds a full profile row that stores height and weight in both units, so readers can show
     * either unit without converting.
     */
    private ContentValues getUserContentValues(UserInfo info) {
        ContentValues values = new ContentValues();
        int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_USERID, userId);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_IMAGE, info.getImg());
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_NICK_NAME, info.getNickName());
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_SEX, info.getSex());
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_SPORTS_TARGET, info.getSportsTarget());

        int cm = 0;
        int foot = 0;
        int inch = 0;
        int heightType = 0;
        int kg = 0;
        int lb = 0;
        int weightType = 0;

        // Height type 0 is centimetres, 1 is feet and inches
        if (info.getHeightUnitType() == Utils.HEIGHT_TYPE_CM) {
            cm = info.getHeight();
            foot = Utils.getFoot(cm);
            inch = Utils.getInch(cm);
            heightType = Utils.HEIGHT_TYPE_CM;
        } else {
            foot = info.getFoot();
            inch = info.getInch();
            cm = Utils.getCM(foot, inch);
            heightType = Utils.HEIGHT_TYPE_FT;
        }

        // Weight type 2 is kilograms, 3 is pounds
        if (info.getWeightUnitType() == Utils.WEIGHT_TYPE_KG) {
            kg = info.getWeight();
            lb = Utils.getWeightLb(kg);
            weightType = Utils.WEIGHT_TYPE_KG;
        } else {
            lb = info.getLb();
            kg = Utils.getWeightKg(lb);
            weightType = Utils.WEIGHT_TYPE_LB;
        }

        values.put(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_CM, cm);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_FOOT, foot);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_INCH, inch);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_HEIGHT_TYPE, heightType);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_KG, kg);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_LB, lb);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_WEIGHT_TYPE, weightType);
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_YEAR, info.getYear());
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_MONTH, info.getMonth());
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_DAY, info.getDay());
        return values;
    }

    /**
     * Adds a profile row without checking for an existing one under the same user id.
     */
    public long insertUserInfo(UserInfo info) {
        ContentValues values = getUserContentValues(info);
        return mDb.insert(USER_INFO_TABLE, null, values);
    }

    /**
     * Rewrites the profile for the stored user id and returns the number of rows changed; 0 means
     * no row exists yet, and insertUserInfo has to be used instead.
     */
    public long updateUserInfo(UserInfo info) {
        int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
        String[] whereArgs = { String.valueOf(userId) };
        ContentValues values = getUserContentValues(info);

        return mDb.update(USER_INFO_TABLE, values,
                DatabaseColumn.UserInfoColumn.COLUMN_USERID + " =? ", whereArgs);
    }

    /**
     * A cursor with only the sports_target column for the stored user.
     */
    public Cursor querySportsTarget() {
        int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
        String[] columns = {
                DatabaseColumn.UserInfoColumn.COLUMN_SPORTS_TARGET };
        return mDb.query(USER_INFO_TABLE, columns,
                DatabaseColumn.UserInfoColumn.COLUMN_USERID + " = " + userId, null, null, null, null);
    }

    /**
     * Changes sports_target alone; like updateUserInfo, it returns 0 when no profile row exists.
     */
    public long updateSportsTarget(int sportsTarget) {
        int userId = Utils.getValueFromSharedpreference(mContext, "userid", -1);
        String[] whereArgs = { String.valueOf(userId) };
        ContentValues values = new ContentValues();
        values.put(DatabaseColumn.UserInfoColumn.COLUMN_SPORTS_TARGET, sportsTarget);

        return mDb.update(USER_INFO_TABLE, values,
                DatabaseColumn.UserInfoColumn.COLUMN_USERID + " =? ", whereArgs);
    }

    /**
     * All activity reminder rows in table order.
     */
    public Cursor queryActivityReminderInfo() {
        return mDb.query(ACTIVITY_REMINDER_TABLE, null, null,
                null, null, null, null);
    }
    
    private ContentValues getActivityReminderValues(ActivityReminderInfo info) {
        ContentValues values = new ContentValues();
        values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_IS_REMINDER, info.getisReminder());
        values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_INTERVAL_TIME, info.getIntervalTime());
        values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_START_TIME, info.getStartTime());
        values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_END_TIME, info.getEndTime());
        values.put(DatabaseColumn.ActivityReminderColumn.COLUMN_REPEAT_DAYS, info.getRepeatDays());
        return values;
    }

    public Cursor querySmartAlarmInfo() {
        return mDb.query(SMART_ALARM_TABLE, null, null,
                null, null, null, null);
    }
    
    private ContentValues getSmartAlarmValues(SmartAlarmInfo info) {
        ContentValues values = new ContentValues();
        values.put(DatabaseColumn.SmartAlarmColumn.COLUMN_IS_REMINDER, info.getisReminder());
        values.put(DatabaseColumn.SmartAlarmColumn.COLUMN_ALARM_TIME, info.getAlarmTime());
        values.put(DatabaseColumn.SmartAlarmColumn.COLUMN_AHEAD_OF_TIME, info.getAheadOfTime());
        values.put(DatabaseColumn.SmartAlarmColumn.COLUMN_REPEAT_DAYS, info.getRepeatDays());
        return values;
    }

    /**
     * All event alarms sorted by event time, ascending.
     */
    public Cursor queryEventAlarmInfo() {
        return mDb.query(EVENT_ALARM_TABLE, null, null, null, null, null, DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME);
    }

    private ContentValues getEventAlarmValues(EventAlarmInfo info) {
        ContentValues values = new ContentValues();
        values.put(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_TIME, info.getEventTime());
        values.put(DatabaseColumn.EventAlarmColumn.COLUMN_EVENT_NAME, info.getEventName());
        values.put(DatabaseColumn.EventAlarmColumn.COLUMN_REPEAT_DAYS, info.getRepeatDays());
        return values;
    }

    /**
     * Adds a reminder row beside any existing ones; returns the row id or -1.
     */
    public long insertActivityReminderInfo(ActivityReminderInfo info) {
        ContentValues values = getActivityReminderValues(info);
        return mDb.insert(ACTIVITY_REMINDER_TABLE, null, values);
    }

    /**
     * Removes every reminder row and returns how many were deleted.
     */
    public long deleteActivityReminderInfo() {
        return mDb.delete(ACTIVITY_REMINDER_TABLE, null, null);
    }

    /**
     * Adds a smart alarm row beside any existing ones; returns the row id or -1.
     */
    public long insertSmartAlarmInfo(SmartAlarmInfo info) {
        ContentValues values = getSmartAlarmValues(info);
        return mDb.insert(SMART_ALARM_TABLE, null, values);
    }

    /**
     * Removes every smart alarm row and returns the count.
     */
    public long deleteSmartAlarmInfo() {
        return mDb.delete(SMART_ALARM_TABLE, null, null);
    }

    public long insertEventAlarmInfo(EventAlarmInfo info) {
        ContentValues values = getEventAlarmValues(info);
        return mDb.insert(EVENT_ALARM_TABLE, null, values);
    }

    /**
     * Removes every event alarm but leaves the autoincrement counter as it is;
     * clearEventAlarmTable also resets it.
     */
    public long deleteEventAlarmInfo() {
        return mDb.delete(EVENT_ALARM_TABLE, null, null);
    }

    /**
     * Returns step rows to upload for the current serial, ordered by start time. For any other
     * date the filter reads as date greater than d, or date equal to d with end_time at least
     * endTime, because "and" binds tighter than "or". With date 5 and endTime 30, every row dated
     * 6 or later comes back, plus rows dated 5 that end at 30 or later. That branch ignores
     * is_async.
     */
    public Cursor queryAsyncSteps(long date, int endTime) {
        Cursor cursor;
        String serialNumber = Utils.mSerialNumber;

        // A date of -1 selects every record not yet synced
        if (date == -1L) {
            cursor = mDb.query(STEPS_TABLE, null, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?"
                            + " and " + DatabaseColumn.StepsColumn.COLUMN_IS_ASYNC + " = 0",
                    new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.StepsColumn.COLUMN_START_TIME + " ASC");
        } else {
            cursor = mDb.query(STEPS_TABLE, null, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ?"
                            + " and (" + DatabaseColumn.StepsColumn.COLUMN_DATE + " > " + date
                            + " or " + DatabaseColumn.StepsColumn.COLUMN_DATE + " = " + date
                            + " and " + DatabaseColumn.StepsColumn.COLUMN_END_TIME + " >= " + endTime + ")",
                    new String[] { String.valueOf(serialNumber) }, null, null, DatabaseColumn.StepsColumn.COLUMN_START_TIME + " ASC");
        }
        return cursor;
    }

    /**
     * Marks the current device's rows up to date (inclusive) as uploaded, so queryAsyncSteps(-1)
     * no longer lists them.
     */
    public void updateAsyncSteps(long date) {
        ContentValues values = new ContentValues();
        values.put(DatabaseColumn.StepsColumn.COLUMN_IS_ASYNC, 1);
        // The date is bound as text; because the column is declared INTEGER, SQLite converts it to
        // a number before comparing.
        mDb.update(STEPS_TABLE, values, DatabaseColumn.StepsColumn.COLUMN_SERIALNUMBER + " = ? and "
                + DatabaseColumn.StepsColumn.COLUMN_DATE + " <= ?",
                new String[] { Utils.mSerialNumber, String.valueOf(date) });
    }

    /**
     * Empties the event alarm table, then resets its autoincrement counter so the next inserted
     * alarm starts again at _id 1.
     */
    public void clearEventAlarmTable() {
        String sql = "DELETE FROM " + EVENT_ALARM_TABLE + ";";
        mDb.execSQL(sql);
        revertSeq();
    }

    /**
     * sqlite_sequence holds the last autoincrement value for each table; this update only has an
     * effect once the table has held at least one row.
     */
    private void revertSeq() {
        String sql = "update sqlite_sequence set seq=0 where name='" + EVENT_ALARM_TABLE + "'";
        mDb.execSQL(sql);
    }

    /**
     * Inserts each alarm one at a time, with no transaction and no duplicate check; a null list is
     * only logged.
     */
    public void importEventAlarmInfo(ArrayList<EventAlarmInfo> infoList) {
        if (infoList == null) {
            Log.e("TAG", " EventAlarmInfo is null!");
        } else {
            for (int i = 0; i < infoList.size(); i++) {
                insertEventAlarmInfo(infoList.get(i));
            }
        }
    }

    /**
     * Adds a package row without checking for an existing one; returns the row id or -1.
     */
    public long insertNotification(AppInfo appInfo) {
        ContentValues values = new ContentValues();
        values.put(DatabaseColumn.NotificationColumn.COLUMN_PACKAGE_NAME, appInfo.getPackageName());
        values.put(DatabaseColumn.NotificationColumn.COLUMN_APP_NAME, appInfo.getAppName());
        return mDb.insert(NOTIFICATION_TABLE, null, values);
    }

    /**
     * All notification rows in table order.
     */
    public Cursor queryNotifications() {
        return mDb.query(NOTIFICATION_TABLE, null, null, null,
                null, null, null);
    }

    /**
     * Rows for one package name, bound as an argument.
     */
    public Cursor queryNotification(String packageName) {
        return mDb.query(NOTIFICATION_TABLE, null, DatabaseColumn.NotificationColumn.COLUMN_PACKAGE_NAME + " = ?",
                new String[] { String.valueOf(packageName) }, null, null, null);
    }

    /**
     * Removes every row for the package and returns the count.
     */
    public long deleteNotification(String packageName) {
        return mDb.delete(NOTIFICATION_TABLE, DatabaseColumn.NotificationColumn.COLUMN_PACKAGE_NAME + " = ?",
                new String[] { String.valueOf(packageName) });
    }

    /**
     * Toggles a package: it is inserted when no row exists and all its rows are deleted when any
     * exist, so two calls in a row return to the starting state.
     */
    public void updateNotification(AppInfo appInfo) {
        String packageName = appInfo.getPackageName();
        Cursor cursor = queryNotification(packageName);
        int counts = cursor == null ? 0 : cursor.getCount();
        if (counts == 0) {
            insertNotification(appInfo);
        } else {
            deleteNotification(packageName);
        }
        if (cursor != null) {
            cursor.close();
        }
    }
}
