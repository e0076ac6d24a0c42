/*
 * Holds the column-name strings for the local tables, with one nested class per table, so code
 * that builds or reads rows can use a shared field instead of spelling a name itself. Each group
 * starts with an _id column. Several groups reuse the same names, such as userid, serialNumber,
 * date, start_time, end_time and repeat_days, so a name alone does not tell which table it belongs
 * to.
 */
package com.draletra.smart.database;

/**
 * 数据库表列名.
 */
public class DatabaseColumn {
	
    /**
     * User profile columns. Height has three columns (cm, foot, inch) and weight has two (kg, lb),
     * and each has a type column beside it. The birth date is split across separate year, month
     * and day columns.
     */
    public static class UserInfoColumn{

        public static String _ID = "_id";

        public static String COLUMN_USERID = "userid";

        public static String COLUMN_NICK_NAME = "nickname";

        public static String COLUMN_IMAGE = "image";

        public static String COLUMN_SEX = "sex";

        public static String COLUMN_HEIGHT_CM = "cm";

        public static String COLUMN_HEIGHT_FOOT = "foot";

        public static String COLUMN_HEIGHT_INCH = "inch";

        public static String COLUMN_HEIGHT_TYPE = "height_type";

        public static String COLUMN_WEIGHT_KG = "kg";

        public static String COLUMN_WEIGHT_LB = "lb";
        
        public static String COLUMN_WEIGHT_TYPE = "weight_type";

        public static String COLUMN_YEAR = "year";

        public static String COLUMN_MONTH = "month";

        public static String COLUMN_DAY = "day";

        public static String COLUMN_SPORTS_TARGET = "sports_target";
    }
    
    /**
     * Device table columns. The names mirror DeviceInfo fields one for one, except that the column
     * for protocolVersion is spelt procotolVersion.
     */
    public static class DeviceColumn{
        
        public static String _ID = "_id";

        public static String COLUMN_MANUFACTURER = "manufacturer";

        public static String COLUMN_MODEL = "model";

        public static String COLUMN_SERIALNUMBER = "serialNumber";
        
        public static String COLUMN_BTADDRESS = "btAddress";

        public static String COLUMN_FIRMWAREVERSION = "firmwareVersion";

        public static String COLUMN_TOTALCAPABILITY = "totalCapability"; 
        
        public static String COLUMN_PROTOCOLVERSION = "procotolVersion";
        
        public static String COLUMN_CATEGORY = "category";
        
        public static String COLUMN_BATTERYLEVEL = "batteryLevel";
    }

    /**
     * Step rows carry both userid and serialNumber, so a row can be matched to a user and to a
     * device.
     */
    public static class StepsColumn{
        public static String _ID = "_id";

        public static String COLUMN_USERID = "userid";

        public static String COLUMN_SERIALNUMBER = "serialNumber";

        public static String COLUMN_DATE = "date";

        public static String COLUMN_STEPS_TYPE = "steps_type";

        /**
         * The stored name is steps_index even though the constant is COLUMN_INDEX. Queries must
         * use this field rather than the literal "index".
         */
        public static String COLUMN_INDEX = "steps_index";

        public static String COLUMN_SPORTS_TYPE = "sports_type";

        public static String COLUMN_START_TIME = "start_time";

        public static String COLUMN_END_TIME = "end_time";

        public static String COLUMN_STEPS = "steps";

        public static String COLUMN_IS_ASYNC = "is_async";
    }

    /**
     * Sleep rows use the same userid, serialNumber, date, start_time and end_time names as step
     * rows, so code that handles both tables can share these strings.
     */
    public static class SleepColumn{
        public static String _ID = "_id";

        public static String COLUMN_USERID = "userid";

        public static String COLUMN_SERIALNUMBER = "serialNumber";

        public static String COLUMN_DATE = "date";

        public static String COLUMN_STATE_COUNT = "state_count";

        /**
         * The stored name is sleep_index, which parallels steps_index in the step table.
         */
        public static String COLUMN_SLEEP_INDEX = "sleep_index";

        public static String COLUMN_SLEEP_TYPE = "sleep_type";

        public static String COLUMN_START_TIME = "start_time";

        public static String COLUMN_END_TIME = "end_time";
        
        public static String COLUMN_SLEEP_QUALITY = "sleep_quality";
    }

    /**
     * Activity reminder settings. The table has no userid or serialNumber column, so its rows are
     * not split by user or device.
     */
    public static class ActivityReminderColumn{
        public static String _ID = "_id";

        public static String COLUMN_IS_REMINDER = "is_reminder";

        public static String COLUMN_INTERVAL_TIME = "interval_time";

        public static String COLUMN_START_TIME = "start_time";

        public static String COLUMN_END_TIME = "end_time";

        public static String COLUMN_REPEAT_DAYS = "repeat_days";
    }
    
    /**
     * Event alarm rows hold a time, a name and the repeat_days name that the other reminder tables
     * also use.
     */
    public static class EventAlarmColumn{
        public static String _ID = "_id";

        public static String COLUMN_EVENT_TIME = "event_time";

        public static String COLUMN_EVENT_NAME = "event_name";

        public static String COLUMN_REPEAT_DAYS = "repeat_days";
    }
    
    /**
     * The column names line up with the SmartAlarmInfo accessors: is_reminder, alarm_time,
     * ahead_of_time and repeat_days.
     */
    public static class SmartAlarmColumn{
        public static String _ID = "_id";

        public static String COLUMN_IS_REMINDER = "is_reminder";

        public static String COLUMN_ALARM_TIME = "alarm_time";

        public static String COLUMN_AHEAD_OF_TIME = "ahead_of_time";

        public static String COLUMN_REPEAT_DAYS = "repeat_days";
    }

    /**
     * Notification rows pair a package name with an app name.
     */
    public static class NotificationColumn{
        public static String _ID = "_id";

        public static String COLUMN_PACKAGE_NAME = "package_name";

        public static String COLUMN_APP_NAME = "app_name";
    }
}
