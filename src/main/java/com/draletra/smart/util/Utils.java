/*
 * Holds the app's shared constants, its mutable static state, and helpers for dates, unit and
 * calorie conversion, preferences, bitmaps, Base64, input checks, DES encryption, files, zip
 * extraction, upgrade packages and system-bar padding. The calorie and distance helpers read the
 * static mHeight and mWeight, so callers set those first. mIsAppDownloadOngoing,
 * mIsBandDownloadOngoing and mDownloadQueue are shared download state changed only through
 * initDownloadState and the queue helpers. The upgrade paths are built when the class loads, from
 * SmartWearApplication's context, so that context must exist before Utils is first touched.
 */
package com.draletra.smart.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.SmartWearApplication;
import com.draletra.smart.SystemBarTintManager;
import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.EventAlarmInfo;
import com.draletra.smart.datainfo.StepsInfo;
import com.draletra.smart.view.adapters.WheelItemAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Utils {
	private static final String TAG = "Utils";
	public static final boolean DEBUG = true;

	public static final String CUSTOMER_NAME = "Infinix";// 默认客户名称
	public static final String CUSTOMER_MODEL = "X-Band";// 默认客户型号

	public static final String APP_NO = "X-Band";// 默认app Serverid
	public static final String BASE_URL = "http://band.server.example:8003/BandServer/server/req.action";
	public static final String BASE_URL_SUFFIX = "/BandServer/server/req.action";

	public static final int CONNECT_TIME_OUT = 20000;

	public static final int USER_INFO_HEIGHT_MIN = 91;
	public static final int USER_INFO_HEIGHT_MAX = 241;
	public static final int USER_INFO_WEIGHT_MIN = 32;
	public static final int USER_INFO_WEIGHT_MAX = 255;

	public static final int USER_INFO_SEX_MALE = 0;
	public static final int USER_INFO_SEX_FEMALE = 1;

	public static final int HEIGHT_TYPE_CM = 0;
	public static final int HEIGHT_TYPE_FT = 1;

	public static final int WEIGHT_TYPE_KG = 2;
	public static final int WEIGHT_TYPE_LB = 3;

	/**
	 * User height in centimetres and weight in kilograms, read by getCalories and getDistance.
	 * Height times 0.415 gives a step length in cm, and weight times 2.2 gives pounds. While both
	 * are still 0 the calorie helpers return 0, because the steps per mile become infinite, and
	 * getDistance returns "0.00".
	 */
	public static int mHeight;
	public static int mWeight;

	public static final int SPORTS_STEPS_ALL = 0;
	public static final int SPORTS_STEPS_RUN = 1;
	public static final int SPORTS_STEPS_WALK = 2;
	public static final int SPORTS_STEPS_STAIRS = 3;
	public static final int SPORTS_STEPS_CYCLE = 4;

	public static final int SLEEP_ALL = 0;
	public static final int SLEEP_DEEP = 1;
	public static final int SLEEP_LIGHT = 2;
	public static final int SLEEP_AWAKE = 3;

	public static final int SLEEP_X_COUNT = 4;

	public static final int SLEEP_MAX_MINUTES = 480;
	/**
	 * Starts at SLEEP_MAX_MINUTES, which is 480 minutes (eight hours), and can be changed at run
	 * time, unlike the constant.
	 */
	public static int mSleepMaxTime = SLEEP_MAX_MINUTES;

	public static final int USER_INFO_TYPE_HEIGHT = 0;
	public static final int USER_INFO_TYPE_WEIGHT = 1;
	public static final int USER_INFO_TYPE_BIRTHDAY = 2;

	public static final int NUM_PAGES = 2;

	public static final int LEFT_MENU_MODE = 0;
	public static final int RIGHT_MENU_MODE = 1;

	public static final int PAGE_ON_SPORTS = 0;
	public static final int PAGE_ON_SLEEP = 1;

	/**
	 * Written only through setCurPage in this class; holds PAGE_ON_SPORTS or PAGE_ON_SLEEP.
	 */
	public static int mCurPage = PAGE_ON_SPORTS;

	public static final int UPGRADE_FAIL = -1;
	public static final int UPGRADE_INIT = 0;
	public static final int UPGRADE_PROGRESS = 1;
	public static final int UPGRADE_SUCCESS = 2;

	public static final int SPORTS_MAX_STEPS = 20000;
	public static final int SPORTS_SOME_TIME_MIN_STEPS = 300;
	public static final int SPORTS_SOME_TIME_MAX_STEPS = 2000;

	public static int mSportsMaxSteps;
	public static int mSportsSomeTimeMaxSteps;
	public static int mSportsSomeTimeMaxCalories = 0;
	public static int mCurSportsType = SPORTS_STEPS_ALL;

	public static int mCurMonthCounterType;
	public static int mCurStepsOrCalories;

	public static final String BLUETOOTH_SERVICE_ACTION = "com.android.action.BLUETOOTH_SERVICE";
	public static final String ACTIVITY_FINISH_ACTION = "com.android.action.ACTIVITY_FINISH";
	public static final String BLUETOOTH_DEVICE_NAME = "band_dev01";
	public static final String INSERT_EVENT_ALARM = "insert_event_alarm";
	public static final String IMPORT_EVENT_ALARM = "import_event_alarm";
	public static final String QUERY_EVENT_ALARM = "query_event_alarm";
	public static final String UPDATE_EVENT_ALARM = "update_event_alarm";
	/**
	 * The stored text differs from the constant name; keep it as is, because any code matching on
	 * the literal text depends on it.
	 */
	public static final String DELETE_EVENT_ALARM = "detele_event_alarm";
	public static final String INSERT_STEPS_FAIL = "insert_steps_fail";
	public static final String INSERT_SLEEP_FAIL = "insert_sleep_fail";
	public static final String QUERY_STEPS_WALK_FAIL = "query_steps_walk_fail";
	public static final String QUERY_STEPS_RUN_FAIL = "query_steps_run_fail";
	public static final String QUERY_INSTALL_APPS = "query_install_apps";
	public static final String QUERY_INSTALL_APPS_FAIL = "query_install_apps_fail";
	public static final String DB_QUERY_NOTIFICATIONS = "query_notifications";
	public static final String DB_QUERY_NOTIFICATIONS_FAIL = "query_notifications_fail";
	public static final String DB_QUERY_ONE_MONTH_RUN_STEPS = "query_one_month_run_steps";
	public static final String DB_QUERY_ONE_MONTH_WALK_STEPS = "query_one_month_walk_steps";
	public static final String DB_QUERY_ONE_MONTH_ALL_STEPS = "query_one_month_all_steps";
	public static final String DB_QUERY_USER_INFO = "query_user_info";
	public static final String TASK_QUERY_USER_INFO_FAIL = "query_user_info_fail";
	public static final String DB_QUERY_SLEEP = "query_sleep";
	public static final String DB_QUERY_ONE_MONTH_SLEEP = "query_one_month_sleep";
	public static final String TASK_QUERY_ONE_MONTH_SLEEP_FAIL = "query_one_month_sleep_fail";
	public static final String DB_QUERY_ONE_MONTH_DETAILS = "query_one_month_details";
	public static final String DB_QUERY_STEPS = "query_steps";
	public static final String DB_INSERT_STEPS = "insert_steps";
	public static final String DB_INSERT_USER_INFO = "insert_user_info";
	public static final String DB_INSERT_SLEEP = "insert_sleep";
	public static final String QUERY_ACTIVITY_REMINDER = "query_activity_reminder";
	public static final String INSERT_ACTIVITY_REMINDER = "insert_activity_reminder";
	public static final String QUERY_SMART_ALARM = "query_smart_alarm";
	public static final String INSERT_SMART_ALARM = "insert_smart_alarm";
	public static final String DB_UPDATE_STEPS = "update_steps";
	public static final String DB_UPDATE_NOTIFICATION = "update_notification";
	public static final String DB_UPDATE_SLEEP = "update_sleep";
	public static final String TASK_PARSE_STEPS_INFO = "parse_steps_info";

	public static final String ASYNC_STEPS_INFO = "async_steps";
	public static final String ASYNC_SLEEPS_INFO = "async_sleeps";
	public static final String ASYNC_UPDATE_STEPS_INFO = "async_update_steps";
	public static final String ASYNC_STEPS_FAIL = "async_steps_fail";
	public static final String ASYNC_SLEEPS_FAIL = "async_sleeps_fail";

	public static final String SPORTS_TARGET = "steps_target";
	public static final String SETTINGS_TARGET_STEPS = "target_steps";
	public static final int SPORTS_TARGET_LITTLE = 5000;
	public static final int SPORTS_TARGET_NORMAL = 10000;
	public static final int SPORTS_TARGET_MORE = 15000;

	public static final boolean GONE_SLEEP = true;

	public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy/mm/dd";
	public static final String DATE_FORMAT_MM_DD_YYYY = "mm/dd/yyyy";
	public static final String DATE_FORMAT_DD_MM_YYYY = "dd/mm/yyyy";

	public static final String REQUEST_LOGIN_BY_EMAIL = "b_login_by_email";
	public static final String REQUEST_LOGIN_BY_THIRD = "b_login_by_third";
	public static final String REQUEST_REGISTER_BY_EMAIL = "b_register_by_email";
	public static final String REQUEST_CHECK_EMAIL = "b_checkEmail";
	public static final String REQUEST_GET_PERSONAL_INFO = "b_get_personal_info";
	public static final String REQUEST_INPUT_PERSONAL_INFO = "b_input_personal_info";
	public static final String REQUEST_RESETPWD_BY_EMAIL = "b_resetpwd_by_email";
	public static final String REQUEST_RECORDS_STEPS = "b_record_steps";
	public static final String REQUEST_RECORD_BAND_STATISTICS = "b_record_band_statistics";
	public static final String REQUEST_DOWNLOAD_VERSION = "b_download_version";
	public static final String REQUEST_CHECK_NEW_APK = "b_check_newestapk";
	public static final String REQUEST_CHECK_NEW_BAND = "b_check_newestband";
	public static final String REQUEST_GET_STEPS = "b_get_steps";
	public static final String REQUEST_GET_STEP_DATE = "b_get_step_date";

	public static final String KEY_LOGGED = "logged";
	public static final String KEY_USERID = "userid";
	public static final String KEY_SYNC_TIME = "sync_time";
	public static final String KEY_LOGIN_TYPE = "login_type";
	public static final String KEY_EXPIRES_TIME = "expires_time";
	public static final String KEY_WECHAT_EXPIRES_TIME = "wechat_expires_time";
	public static final String KEY_WEATHER_PUSH_ENABLED = "is_weather_push";
	public static final String KEY_WEATHER_UPDATE_TIME = "weather_update_time";
	/**
	 * The preference key text differs from the constant name; renaming it would orphan values
	 * already saved under the old key.
	 */
	public static final String KEY_SERIALNUMBER = "serialumber";
	public static final String KEY_FIRM_VERSION = "firm_version";
	public static final String KEY_MAC = "mac";

	public static final String KEY_UPDATE_FIRM_VERSION = "update_firm_version";
	public static final String KEY_IS_TIPS_PROMPT = "is_tips_prompt";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PWD = "password";
	public static final String KEY_PALMING_BRIGHT_SCREEN = "palming_bright_screen";

	public static final String EMAIL = "email";
	public static final String INDEX = "index";
	public static final String TITLE = "title";

	public static final int LOGIN_EXPIRES_TIME = 2134720512;

	public static final String TASK_RETURN_FAIL = "fail";
	public static final String TASK_RETURN_CANCEL = "cancel";

	public static final int GPS_INIT = 0;
	public static final int GPS_COMPLETE = 1;
	public static final int GET_WEATHER = 2;
	public static final int GET_WEATHER_COMPLETE = 3;

	public static final int FRAGMENT_ACTIVITY_REMINDER = 0;
	public static final int FRAGMENT_BLUETOOTH_DISCONNECTED_REMINDER = 1;
	public static final int FRAGMENT_SETTINGS_TARGET = 5;
	public static final int FRAGMENT_INDEX_SPORTS_OR_SLEEP_DETAIL = 7;
	public static final int FRAGMENT_INDEX_LOGIN_MAIN = 9;
	public static final int FRAGMENT_INDEX_LOGIN = 10;
	public static final int FRAGMENT_INDEX_LOGIN_REGISTER_BY_MOBILE = 11;
	public static final int FRAGMENT_INDEX_LOGIN_REGISTER_BY_EMAIL = 12;
	public static final int FRAGMENT_INDEX_FORGET_PASSWORD = 13;
	public static final int FRAGMENT_INDEX_SECURITY_CODE = 14;
	public static final int FRAGMENT_INDEX_SET_PASSWORD = 15;
	public static final int FRAGMENT_INDEX_RESET_PASSWORD = 16;
	public static final int FRAGMENT_ADD_ALARM = 17;
	public static final int FRAGMENT_EDIT_ALARM = 18;
	public static final int FRAGMENT_INDEX_SHARE_INFO = 19;
	public static final int FRAGMENT_HELP_VIEW = 20;
	public static final int FRAGMENT_FLIP_WRIST = 21;
	public static final int FRAGMENT_BRIGHTNESS = 22;
	public static final int FRAGMENT_SMART_LOCK = 23;
	public static final int FRAGMENT_INDEX_NOTIFICATION = 24;
	public static final int FRAGMENT_INDEX_TIME_AND_DATE = 25;

	public static final int FRAGMENT_PERSONAL_INFO = 4;
	public static final int FRAGMENT_ABOUT = 6;

	/** 第三方登录类型 */
	public static final int THIRD_LOGIN_TYPE_QQ = 1;
	public static final int THIRD_LOGIN_TYPE_WECHAT = 2;
	public static final int THIRD_LOGIN_TYPE_WEIBO = 3;
	public static final int THIRD_LOGIN_TYPE_FACEBOOK = 4;
	public static final int THIRD_LOGIN_TYPE_WHATSAPP = 5;
	public static final int THIRD_LOGIN_TYPE_GOOGLE = 6;
	public static final int THIRD_LOGIN_TYPE_XACCOUNT = 7;

	public static final String LOGIN_TYPE_WECHAT = "wechat";
	public static final String LOGIN_TYPE_WEIBO = "weibo";
	public static final String LOGIN_TYPE_QQ = "qq";
	public static final String LOGIN_TYPE_FACEBOOK = "facebook";
	public static final String LOGIN_TYPE_XACCOUNT = "xaccount";
	public static final String LOGIN_TYPE_GOOGLE = "google";
	public static final String LOGIN_TYPE_WHEATEK = "wheatek";

	public static String mCurLoginType;

	/** 显示提示框 */
	public static final int ALERT_DIALOG_SHOW = 3;
	public static final int FRAGMENT_TRANSACTION_ALARM = 3;
	public static final int FRAGMENT_SMART_ALARM_CLOCK = 2;
	/** 步数 */
	public static final int STEPS = 0;
	/** 卡路里 */
	public static final int CALORIES = 1;
	/** 月计数 */
	public static final int FRAGMENT_INDEX_MONTH_COUNTER = 8;

	/***　蓝牙断开连接提醒开关　**/
	public static final String BLE_DISCONNECTION_REMINDER = "ble_disconnection_reminder";
	
	
	/** 恢复出厂提示框 */
	public static final int RESET_FACTORY_DIALOG_SHOW = 4;

	// 恢复出厂和升级
	/** 恢复出厂命令 */
	public static final String BAND_RESET_FACTORY = "com.android.action.band.RESET_FACTORY";
	public static final String BAND_USER_UPGRADE = "com.android.action.band.USER_UPGRADE";
	public static final String BAND_LOCAL_UPGRADE = "com.android.action.band.LOCAL_UPGRADE";
	public static final String APK_DOWNLOAD_DONE = "com.android.action.apk.DOWNLOAD_DONE";
	public static final String BAND_DOWNLOAD_DONE = "com.android.action.band.DOWNLOAD_DONE";
	public static final String CLEAR_TOKEN_ACTION = "com.android.action.CLEAR_TOKEN";
	public static final String WEATHER_PUSH_CLOSED = "com.android.action.closed.WEATHER_PUSH";
	public static final String WEATHER_PUSH_OPENED = "com.android.action.open.WEATHER_PUSH";

	public static final String DEFAULT_DEVICE_NAME = "X-Band";

	public static final int NOTIFICATION_APP_ID = 1101;
	public static final int NOTIFICATION_BAND_ID = 1102;
	public static final String PROGRESS = "progress";
	public static final String FLAG = "flag";

	/**
	 * Set through initDownloadState, with the APK check request as the key, and read by download
	 * code to avoid starting a second download.
	 */
	public static boolean mIsAppDownloadOngoing = false;// app是否下载中标识
	public static boolean mIsBandDownloadOngoing = false;// 固件是否下载中标识
	/**
	 * A plain ArrayList shared through a static field; addDownloadQueue keeps it free of duplicate
	 * request names.
	 */
	public static List<String> mDownloadQueue = new ArrayList<String>();// 下载列表中标识

	public static boolean mIsUserInfoUpdate = false;

	public static String mTaskId = "query_one_month_all_steps";

	public static String mSerialNumber = "";
	public static String mFirmVersion = "";
	/** 固件升级目录 */
	public static final String UPGRADE_BAND_DIR = "/data/data/"
			+ SmartWearApplication.getContext().getPackageName() + "/upgrade/";

	/**
	 * The same string as UPGRADE_BAND_DIR. It ends in '/', which unzip and getRealFileName need
	 * because they append entry names by string concatenation.
	 */
	public static final String UNZIP_PATH = UPGRADE_BAND_DIR;

	/**
	 * Evaluated once at class load; getInstallIntent, deleteApkFile and getApkFileVersionName each
	 * append "X-Band.apk" to it.
	 */
	public static final String UPGRADE_APP_DIR = Environment
			.getExternalStorageDirectory().getPath() + "/wheatek/upgrade/";

	public static final String PROTOCOL_VERSION = "1.0";

	/** 跑步系数 */
	public static final double RUNNING_FACTOR = 1.14;
	/** 走路系数 */
	public static final double WALKING_FACTOR = 0.57;
	/**
	 * Not final despite its upper-case name; it starts at 0 until some code assigns it.
	 */
	public static int SPORTS_MAX_CALORIES;
	/** kg转lb系数 */
	public static final float KG_TO_LB = 2.2046225f;

	/** lb转kg系数 */
	public static final float LB_TO_KG = 0.45359f;

	/** cm转英寸系数 */
	public static final float CM_TO_INCH = 2.54f;

	/** 英寸转英尺系数 */
	public static final float INCH_TO_FOOT = 12f;

	public static final float STEPS_TO_CALORIES_HEIGHT_OFFSET = 0.75f;

	public static final int FAIL = -1;

	/**
	 * Name of the preferences file that loadLocalServerUrl opens inside another package, not this
	 * app's own SHARED_PREFERENCE_NAME file.
	 */
	private static final String PREFER_NAME = "local_server";

	/**
	 * Every typed save/get helper below opens this one private file, so a key written by one
	 * overload must be read back with the getter of the same type.
	 */
	public static final String SHARED_PREFERENCE_NAME = "smart_wear";
	public static final String SELECTED_CUR_TAB = "tab";

	private static final String DES = "DES";

	/**
	 * Its bytes go to DESKeySpec, which uses the first 8 bytes and throws if there are fewer.
	 * encrypt(String,String) catches that failure and returns an empty string.
	 */
	private static final String SECRET_KEY = "YOUR_DES_KEY";// 密钥

	public static String mPath = "/data/data/com.draletra.smart/files";

	public static String filePath = "/data/data/com.draletra.smart/files/instructions_en.docx";

	/**
	 * The two flags occupy different bits, so adding them gives the same result as a bitwise OR;
	 * used only to open the other package's preferences.
	 */
	private static int MODE = Context.MODE_MULTI_PROCESS
			+ Context.MODE_WORLD_READABLE;

	/**
	 * 设置当前页
	 * 
	 * @param curPage
	 */
	public static void setCurPage(int curPage) {
		mCurPage = curPage;
	}

	/**
	 * 根据日期字符串(yyyyMMdd)返回long. returns : milliseconds
	 */
	public static long getTimeMillis(String time) {
		// Stays 0 if parsing fails, so bad input gives the epoch instead of an exception. The
		// input must be eight digits in yyyyMMdd order and is read in the default time zone as
		// local midnight.
		long millis = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			Date date = sdf.parse(time);
			millis = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return millis;
	}

	/**
	 * 根据当前日期返回long. returns : milliseconds
	 */
	public static long getTodayDateLong(String dateFormat) {

		// The pattern must format today as yyyyMMdd text so getTimeMillis can reparse it.
		// Formatting then reparsing drops the time of day, giving local midnight; other patterns
		// can make the parse fail and return 0.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		Date curDate = new Date(System.currentTimeMillis());
		String time = formatter.format(curDate);
		return getTimeMillis(time);
	}

	/**
	 * 获取milliseconds是当月的哪一天
	 * 
	 * @param millis
	 * @return
	 */
	public static int getDayOfMonth(long millis) {
		// Uses the default time zone, so the same millis can fall on a different day of the month
		// on a device in another zone; the result is 1 to 31.
		Calendar calendar = Calendar.getInstance();
		Date date = new Date(millis);
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static String getAsyncDate(long millis) {
		// Formats in the default time zone; the long overload below parses a string that also
		// carries hours and minutes.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(millis);
		return formatter.format(date);
	}

	public static long getAsyncDate(String strDate) {
		long dateL = 0;
		try {
			// Any failure, including a null string, which makes parse throw NullPointerException,
			// is caught and returns 0.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = formatter.parse(strDate);
			dateL = date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateL;
	}

	public static long getParseDate(String strDate) {
		long dateL = 0;
		try {
			// Date-only counterpart of getAsyncDate(String): it gives local midnight, or 0 when
			// parsing fails.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date = formatter.parse(strDate);
			dateL = date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateL;
	}

	public static String getSpecifiedDayAfter(String specifiedDay) {
		Calendar calendar = Calendar.getInstance();
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd").parse(specifiedDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.setTime(date);
		int day = calendar.get(Calendar.DATE);
		// The Calendar is lenient, so day+1 past the month's end rolls over; day 31 of a 31-day
		// month becomes day 1 of the next month, and the last day of a year moves into the next
		// year.
		calendar.set(Calendar.DATE, day + 1);

		return new SimpleDateFormat("yyyy-MM-dd")
				.format(calendar.getTime());
	}

	public static String getTimeStr(Context context, int minutes) {
		Resources rs = context.getResources();
		// Example: 125 minutes gives hour 2 and minute 5, so the two-argument template is used; 45
		// minutes gives hour 0, so only the minute template is filled.
		int hour = minutes / 60;
		int minute = minutes % 60;

		String time = null;

		if (hour > 0) {
			time = String.format(rs.getString(R.string.one_day_sports_time2),
					hour, minute);
		} else {
			time = String.format(rs.getString(R.string.one_day_sports_time),
					minute);
		}

		return time;
	}

	public static String getGraduateTime(int minutes) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");// HH:mm

		Calendar calendar = Calendar.getInstance();
		// Only the hour and minute of today's Calendar are replaced. 90 gives "01:30", and the
		// lenient Calendar wraps larger values, so 1500 gives hour 25 and prints "01:00".
		int hour = minutes / 60;
		int minute = minutes % 60;
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);

		Date date = calendar.getTime();
		return formatter.format(date);
	}

	/**
	 * repeatDays is a ';'-separated list of day indices into R.array.repeat_days. Names come out
	 * in index order 0 to 6, not input order, so "3;0" gives name0,name3. Empty entries are
	 * skipped, indices outside 0 to 6 never match, a duplicate index appends its name twice, and a
	 * non-numeric entry throws NumberFormatException. A null input gives an empty buffer.
	 */
	public static StringBuffer ConvertedIntoWeek(Context context,
			String repeatDays) {
		String[] mRepeatDaysArray = null;
		int length = 0;
		mRepeatDaysArray = context.getResources().getStringArray(
				R.array.repeat_days);
		StringBuffer day = new StringBuffer();
		if (repeatDays != null) {
			String[] mSelectedDays = repeatDays.split(";");
			length = mSelectedDays == null ? 0 : mSelectedDays.length;
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < length; j++) {
					if (!TextUtils.isEmpty(mSelectedDays[j])) {
						if (i == Integer.parseInt(mSelectedDays[j])) {
							day.append(mRepeatDaysArray[i]);
							day.append(",");
						}
					}
				}
			}
			if (day.length() != 0) {
				// Removes the comma left after the last appended day name; the length check skips
				// this when nothing matched.
				day.deleteCharAt(day.length() - 1);
			}

		}
		return day;
	}

	public static String getHour(int minutes) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH");

		Calendar calendar = Calendar.getInstance();
		// Only whole hours are used, so the minutes are discarded: 780 gives "13", and both 0 and
		// 1440, which wraps to hour 0, give "24" through the check below.
		int hour = minutes / 60;
		calendar.set(Calendar.HOUR_OF_DAY, hour);

		Date date = calendar.getTime();
		String time = formatter.format(date);

		if (time.equals("00")) {
			time = "24";
		}

		return time;
	}

	/**
	 * Converts centimetres to inches, then to whole feet. When the remaining inches round up to
	 * 12, the foot count is rounded up so getInch never reports 12. Example: 182 cm is 71.65 in;
	 * floor gives 5 ft and the remaining 11.65 rounds to 12, so this returns 6 and getInch returns
	 * 0. For 170 cm, 66.93 in gives 5 ft and getInch gives 7.
	 */
	public static int getFoot(int cm) {
		int inch = Math.round(cm / CM_TO_INCH
				- ((int) Math.floor(cm / CM_TO_INCH / INCH_TO_FOOT))
				* INCH_TO_FOOT);

		if (inch >= INCH_TO_FOOT) {
			return Math.round(cm / CM_TO_INCH / INCH_TO_FOOT);
		} else {
			return (int) Math.floor(cm / CM_TO_INCH / INCH_TO_FOOT);
		}
	}

	public static int getInch(int cm) {
		// Relies on getFoot's rounding so the result stays within 0 to 11, or rounds to 0 when a
		// slightly negative value such as -0.35 appears.
		return Math.round(cm / CM_TO_INCH - getFoot(cm) * INCH_TO_FOOT);
	}

	public static int getCM(int foot, int inch) {
		// Example: 5 ft 7 in is 67 in, times 2.54 is 170.18, which rounds to 170; it is the rough
		// inverse of getFoot and getInch.
		return Math.round((foot * INCH_TO_FOOT + inch) * CM_TO_INCH);
	}

	public static int getWeightKg(int lb) {
		// Example: 150 lb times 0.45359 is 68.04, which rounds to 68 kg; getWeightLb(68) gives
		// 149.9, which rounds back to 150.
		return Math.round(lb * LB_TO_KG);
	}

	public static int getWeightLb(int kg) {
		return Math.round(kg * KG_TO_LB);
	}

	public static int getWalkCalories(int steps) {
		return getCalories(steps, WALKING_FACTOR);
	}

	public static int getRunCalories(int steps) {
		return getCalories(steps, RUNNING_FACTOR);
	}

	/**
	 * Burns factor times weight in pounds per mile, spread over the steps in a mile, where
	 * 160934.4 is centimetres per mile. Example: a 70 kg, 170 cm user walking 10000 steps gives
	 * 0.57×154=87.78 per mile and a 70.55 cm step. That is about 2281 steps per mile, or 0.03848
	 * per step, and 10000 steps give 385.
	 */
	private static int getCalories(int steps, double factor) {
		double caloriesBurnedPerMile = factor * (mWeight * 2.2);
		double stepLength = mHeight * 0.415;// 步长：身高*0.415
		double stepCountMile = 160934.4 / stepLength;
		double conversionFactor = caloriesBurnedPerMile / stepCountMile;
		return Math.round((float) (steps * conversionFactor));
	}

	// 根据步数计算 距离
	public static String getDistance(int steps) {
		double stepLength = mHeight * 0.415;
		// Step length is in centimetres, so dividing by 100000 gives kilometres. Locale.ENGLISH
		// keeps '.' as the separator on any device locale. Example: 1000 steps at 170 cm is
		// 0.7055, printed as "0.71".
		double distance = steps * stepLength / 100000;
		DecimalFormatSymbols value = new DecimalFormatSymbols(Locale.ENGLISH);
		NumberFormat formatter = new DecimalFormat("#0.00", value);
		return formatter.format(distance);
	}

	/**
	 * 存入int型数据到sharedpreference中,例如：存入userid
	 * 
	 * @param context
	 *            上下文环境
	 */
	public static void saveValueToSharedpreference(Context context,
			String key, int value) {

		SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		// commit writes to disk before returning and blocks the calling thread until done.
		editor.commit();
	}

	/**
	 * 保存Long数据到sharedpreference中，例如：闹钟Long型数据
	 * 
	 * @param context
	 */
	public static void saveValueToSharedpreference(Context context,
			String key, long value) {
		SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * 从sharedpreference中取出String数据，例如 取出userName密码
	 * 
	 * @param context
	 *            上下文环境
	 */
	public static String getValueFromSharedpreference(Context context,
			String key, String defaultValue) {

		SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);

	}

	/**
	 * 从sharedpreference中存入String数据，例如userid的值
	 * 
	 * @param context
	 *            上下文环境
	 */
	public static void saveValueToSharedpreference(Context context,
			String key, String value) {

		SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 从sharedpreference中取出int数据
	 * 
	 * @param context
	 *            上下文环境
	 * @param key
	 *            对应的键值
	 * @param defaultValue
	 *            默认值
	 * @return
	 */
	public static int getValueFromSharedpreference(Context context,
			String key, int defaultValue) {
		// If the key was stored with another type, SharedPreferences throws ClassCastException
		// instead of returning the default.
		SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}

	/**
	 * 从sharedpreference中取long数据类型，例如 取出闹钟时间
	 * 
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static long getValueFromSharedpreference(Context context,
			String key, long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sp.getLong(key, defaultValue);
	}

	public static boolean hasSdcard() {
		// Only a read-write mount counts; a read-only mount reports a different state and gives
		// false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 将Bitmap 转换为圆形
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap, int bitmapwidth,
			int bitmapheight) {
		// Draws a filled circle with diameter min(width, height) at the top-left, then draws the
		// source with SRC_IN so only pixels inside the circle survive. The order matters: with the
		// bitmap drawn first, nothing would be masked. Example: 200x100 gives a 200x100 result
		// with a 100-pixel circle on the left and the rest transparent.
		int diameter;
		/* 取得小值（取得直径） */
		if (bitmapwidth < bitmapheight) {
			diameter = bitmapwidth;
		} else {
			diameter = bitmapheight;
		}
		/* 产生一个和原图一样大小的绘图区域 */
		Bitmap backgroundBm = Bitmap.createBitmap(bitmapwidth, bitmapheight,
				Bitmap.Config.ARGB_8888);
		/* 将背景绘图区域与bitmap的画面给结合在一起 */
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				backgroundBm);
		/* 设定绘图的所需的一些必要物件(比如画笔) */
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setAntiAlias(true);
		/* 要剪裁的部分 */
		android.graphics.RectF rect = new android.graphics.RectF(0, 0, diameter,
				diameter);
		// 画出圆形区域
		canvas.drawRoundRect(rect, diameter / 2, diameter / 2, paint);
		// 设定该位图的格式
		paint.setXfermode(new android.graphics.PorterDuffXfermode(
				android.graphics.PorterDuff.Mode.SRC_IN));
		// 将原位图印在圆形区域上
		canvas.drawBitmap(bitmap, null, rect, paint);
		return backgroundBm;
	}

	// 将byte数组转换成Bitmap
	public static Bitmap getBmp(byte[] data) {
		// decodeByteArray returns null for bytes it can't decode, so callers get null in both that
		// case and the null-input case.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0,
				data.length);
	}

	// 将Bitmap转换成byte数组
	public static byte[] getBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos;
		baos = new ByteArrayOutputStream();
		if (bitmap == null) {
			return null;
		}
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 对Bitmap的byte[]进行BASE64编码
	 */
	public static String getBase64Encode(byte[] data) {

		// DEFAULT inserts line breaks every 76 characters and a trailing newline; encrypt uses
		// NO_WRAP to produce a single-line string instead.
		return Base64.encodeToString(data, Base64.DEFAULT);

	}

	/**
	 * 进行BASE64解码
	 */
	public static byte[] getBase64Decode(String encoded) {

		// Throws IllegalArgumentException when the input is not valid Base64.
		return Base64.decode(encoded, Base64.DEFAULT);

	}

	/** 设置wheelview选项字体 */
	public static void setTextviewSize(String currentItemText,
			WheelItemAdapter adapter, int maxSize, int minSize) {
		// Every view the adapter returns must be a TextView, or the cast throws. Items whose text
		// equals currentItemText get maxSize and the teal colour, and all others get minSize and
		// grey, so duplicate labels are all highlighted.
		ArrayList<View> arrayList = adapter.getTextViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textView = (TextView) arrayList.get(i);
			currentText = textView.getText().toString();
			if (currentItemText.equals(currentText)) {
				textView.setTextSize(maxSize);
				textView.setTextColor(Color.argb(255, 59, 187, 193));
			} else {
				textView.setTextSize(minSize);
				textView.setTextColor(Color.argb(255, 192, 192, 192));
			}
		}
	}

	/** 重置wheelview选项字体 */
	public static void resetTextviewSize(String currentItemText,
			WheelItemAdapter adapter, int minSize) {
		// Unlike setTextviewSize, it leaves the matching item untouched and only greys out the
		// rest.
		ArrayList<View> arrayList = adapter.getTextViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textView = (TextView) arrayList.get(i);
			currentText = textView.getText().toString();
			if (!currentItemText.equals(currentText)) {
				textView.setTextSize(minSize);
				textView.setTextColor(Color.argb(255, 192, 192, 192));
			}
		}
	}

	/** 判断邮箱正确性 */
	public static boolean isEmailValid(EditText edt) {
		boolean isValid = false;
		// The trimmed text is used only for the emptiness check; the matcher runs on the untrimmed
		// field text, so leading or trailing spaces make the address fail.
		String text = edt.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			String strPattern = "^[a-zA-Z0-9_.]+@[a-zA-Z0-9]+\\.[a-zA-Z0-9]+$";
			Pattern pattern = Pattern.compile(strPattern);
			Matcher matcher = pattern.matcher(edt.getText());
			if (matcher.matches()) {
				isValid = true;
			} else {
				isValid = false;
			}
		}
		return isValid;

	}

	public static boolean isPwdValid(EditText edt) {
		String text = edt.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			// Only letters, digits, '_' and '-' are accepted, checked after trimming, so " abc-1 "
			// passes and "abc 1" fails.
			if (text.matches("^[a-zA-Z0-9_-]+$")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 显示软键盘
	 * 
	 * @param edt
	 */
	public static void showSoftInputWindow(final EditText edt) {
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one. The 200 ms delay runs the request later on that thread, after work already
		// queued there.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) edt.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edt, 0);
			}
		}, 200);
	}

	/**
	 * 隐藏输入法
	 * 
	 * @param edt
	 */
	public static void hideSoftInputWindow(EditText edt) {
		InputMethodManager imm = (InputMethodManager) edt.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(edt.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 加密
	 * 
	 * @param data
	 * @return
	 */
	public static String encrypt(String data) {
		// Returns single-line Base64 of the DES ciphertext made with SECRET_KEY, or an empty
		// string on any failure.
		return encrypt(data, SECRET_KEY);
	}

	/**
	 * 加密
	 * 
	 * @param data
	 *            要加密的数据
	 * @param key
	 *            密钥
	 * @return 加密后的数据
	 */
	private static String encrypt(String data, String key) {
		String result = "";
		try {
			// Uses the platform default charset for both the data and the key bytes, so the same
			// input can encrypt differently on devices with different defaults.
			result = Base64.encodeToString(
					encrypt(data.getBytes(), key.getBytes()), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取存储卡的路径
	 * 
	 * @return
	 */
	public static String getSDCardPath() {
		File sdcardDir = null;
		// 判断sdcard是否存在
		boolean sdcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdcardExist) {
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir.toString();
	}

	/**
	 * 
	 * @param data
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		// With the bare "DES" name, the cipher mode and padding are the provider's defaults;
		// DESKeySpec reads the first 8 key bytes.
		SecureRandom sr = new SecureRandom();
		// 从原始密匙数据创建DESKeySpec对象
		DESKeySpec dks = new DESKeySpec(key);
		// 创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES);
		SecretKey securekey = keyFactory.generateSecret(dks);
		// Cipher对象实际完成加密操作
		Cipher cipher = Cipher.getInstance(DES);
		// 用密匙初始化Cipher对象,
		cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
		// 正式执行加密操作
		return cipher.doFinal(data);
	}

	// 建立目录
	private static void makeDir(File file) {
		// Recurses up to the first existing ancestor, then creates each missing level on the way
		// back down; mkdir results are ignored.
		if (!file.getParentFile().exists()) {
			makeDir(file.getParentFile());
			file.mkdir();
		} else {
			file.mkdir();
		}
	}

	/**
	 * 创建文件
	 * 
	 * @param dir
	 * @param fileName
	 * @return
	 */
	public static File createFile(String dir, String fileName) {
		// dir must end with a separator, because the path is plain concatenation. The File is
		// returned even if creation failed; the IOException is only printed.
		String path = dir + fileName;
		File dirFile = new File(dir);
		File file = new File(path);
		try {
			makeDir(dirFile);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * 清除文件，非文件夹
	 * 
	 * @param dir
	 * @param fileName
	 */
	public static void deleteFile(String dir, String fileName) {
		// Same concatenation rule as createFile. File.delete removes a directory only when it is
		// empty, and its result is ignored.
		String path = dir + fileName;
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 跳转到系统安装应用界面，根据文件名称安装，前提是该文件必须存在
	 * 
	 * @param context
	 */
	public static void jumpToInstallUI(final Context context, String fileName) {
		// The APK must already exist under UPGRADE_APP_DIR; otherwise getInstallIntent returns
		// null and startActivity receives null.
		context.startActivity(getInstallIntent(fileName));
	}

	public static void jumpToInstallUI(final Context context) {
		context.startActivity(getInstallIntent("X-Band.apk"));
	}

	/**
	 * Returns null when the file is absent. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
	 * start the installer, and the MIME type makes the package installer handle the file Uri.
	 */
	public static Intent getInstallIntent(String fileName) {
		String path = UPGRADE_APP_DIR + fileName;
		File file = new File(path);
		Intent intent = null;
		if (file.exists()) {
			intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory("android.intent.category.DEFAULT");
			Uri uri = Uri.fromFile(file);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		}

		return intent;
	}

	/**
	 * 初始化下载状态
	 * 
	 * @param request
	 * @param flag
	 */
	public static void initDownloadState(String request, boolean flag) {
		// Only the APK and band check requests have flags; any other request name changes nothing.
		if (request.equals(REQUEST_CHECK_NEW_APK)) {
			mIsAppDownloadOngoing = flag;
		} else if (request.equals(REQUEST_CHECK_NEW_BAND)) {
			mIsBandDownloadOngoing = flag;
		}
	}

	/**
	 * 计算文件的MD5
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getFileMD5(String dir, String fileName) {
		// Returns null when the file is missing or reading fails. Otherwise the digest is streamed
		// in 1 KB chunks and printed as 32 lowercase hex digits.
		String md5 = null;
		String path = dir + fileName;
		File file = new File(path);
		if (file.exists()) {
			MessageDigest digest = null;
			FileInputStream in;
			byte buffer[] = new byte[1024];
			int len;
			try {
				digest = MessageDigest.getInstance("MD5");
				in = new FileInputStream(file);
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				return md5;
			}
			BigInteger bigInt = new BigInteger(1, digest.digest());
			// BigInteger would drop leading zero digits, so %032x pads back to 32; signum 1 keeps
			// a digest with its high bit set from being read as negative.
			md5 = String.format("%032x", bigInt);
		}

		return md5;
	}

	/**
	 * 解压zip文件
	 * 
	 * @param zipFilePath
	 * @param unzipFilePath
	 */
	public static boolean unzip(String zipFilePath, String unzipFilePath) {
		// Returns true only if every entry was extracted. One entry that resolves outside
		// unzipFilePath throws, is caught, and gives false, while entries already written stay on
		// disk. unzipFilePath must end with '/' because directory paths are built by
		// concatenation.
		boolean success = false;
		ZipFile zfile;
		try {
			zfile = new ZipFile(zipFilePath);

			Enumeration zList = zfile.entries();
			ZipEntry ze = null;
			byte[] buf = new byte[1024];
			while (zList.hasMoreElements()) {
				ze = (ZipEntry) zList.nextElement();
				// Runs before anything is written for this entry, so a name like "../x" is
				// rejected before a file is opened.
				if (!isInsideDir(unzipFilePath, ze.getName())) {
					throw new IOException("Zip entry outside target directory: "
							+ ze.getName());
				}
				if (ze.isDirectory()) {
					String dirstr = unzipFilePath + ze.getName();
					File dir = new File(dirstr);
					// mkdir makes only the last level; file entries below get their parents from
					// getRealFileName, so the entry order in the archive doesn't matter.
					dir.mkdir();
					continue;
				}
				OutputStream os = new BufferedOutputStream(new FileOutputStream(
						getRealFileName(unzipFilePath, ze.getName())));
				InputStream is = new BufferedInputStream(
						zfile.getInputStream(ze));
				int readLen = 0;
				while ((readLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, readLen);
				}

				is.close();

				os.close();
			}
			zfile.close();
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Compares canonical paths, which resolves ".." and symlinks. The appended separator stops a
	 * sibling with a shared prefix from matching: with base "/d/up", "/d/upgrade2/x" is rejected
	 * because it doesn't start with "/d/up/".
	 */
	private static boolean isInsideDir(String baseDir, String entryName)
			throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(baseDir, entryName).getCanonicalPath();
		return target.equals(base)
				|| target.startsWith(base.endsWith(File.separator) ? base
						: base + File.separator);
	}

	/**
	 * 删除文件
	 * 
	 * @param path
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/** 删除手环升级包 */
	public static void deleteBandFile() {
		// Clears the two extracted firmware images and the downloaded band zip whose path
		// BtManagerService defines.
		deleteFile("/data/data/com.draletra.smart/upgrade/mband/mband_mcu.bin");
		deleteFile("/data/data/com.draletra.smart/upgrade/mband/mband_bt.bin");
		deleteFile(BtManagerService.MBAND_ZIP_FILE);
	}

	/** 删除apk升级包 */
	public static void deleteApkFile() {
		deleteFile(UPGRADE_APP_DIR + "X-Band.apk");

	}

	/**
	 * Splits the entry name on '/', creates each intermediate directory under baseDir, and returns
	 * a File for the last part. Example: baseDir "/u/" and "mband/a.bin" create "/u/mband/" and
	 * return /u/mband/a.bin. baseDir must end in '/' because segments are appended by
	 * concatenation.
	 */
	public static File getRealFileName(String baseDir, String absFileName) {

		String[] dirs = absFileName.split("/");

		String lastDir = baseDir;

		if (dirs.length > 1) {

			for (int i = 0; i < dirs.length - 1; i++) {

				lastDir += (dirs[i] + "/");

				File dir = new File(lastDir);

				if (!dir.exists()) {

					dir.mkdirs();

				}

			}

			return new File(lastDir, dirs[dirs.length - 1]);

		} else {

			return new File(baseDir, absFileName);

		}

	}

	public static void addDownloadQueue(String request) {
		// The contains check keeps the queue set-like, so repeated adds of one request leave a
		// single entry.
		if (!mDownloadQueue.contains(request)) {
			mDownloadQueue.add(request);
		}
	}

	public static void removeDownloadQueue(String request) {
		if (mDownloadQueue != null) {
			if (mDownloadQueue.contains(request)) {
				mDownloadQueue.remove(request);
			}
		}
	}

	public static String getVersionName(Context context) {
		String versionName = "";

		// Reports this installed app's version name, or an empty string if the lookup fails.
		PackageManager manager = context.getPackageManager();

		try {
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);

			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	public static String getApkFileVersionName(Context context) {
		String versionName = "";
		String path = UPGRADE_APP_DIR + "X-Band.apk";
		File file = new File(path);

		// Reads the downloaded archive's manifest without installing it; getPackageArchiveInfo
		// returns null for an unparseable file, which leaves the result empty.
		if (file.exists()) {
			PackageInfo info = context.getPackageManager()
					.getPackageArchiveInfo(path,
							PackageManager.GET_ACTIVITIES);
			if (info != null) {
				versionName = info.versionName;
			}
		}

		return versionName;
	}

	public static boolean isBandUpgradeExists() {
		boolean exists = false;

		File file = new File(BtManagerService.MBAND_ZIP_FILE);

		if (file.exists()) {
			exists = true;
		}

		return exists;
	}

	/**
	 * 
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();

		return bout.toByteArray();
	}

	/**
	 * 导入事件提醒到本地持久化存储
	 * 
	 * @param context
	 * @param mInfo
	 */
	public static void importEventAlarmInfoToDB(Context context,
			ArrayList<EventAlarmInfo> mInfo) {
		// Replaces every stored event alarm: existing rows are deleted only when the query returns
		// some, and then the whole list is imported. The adapter is opened and closed within this
		// call.
		DBAdapter mDB = new DBAdapter(context);
		mDB.open();
		Cursor cursor = mDB.queryEventAlarmInfo();
		int count = cursor == null ? 0 : cursor.getCount();
		Log.d(TAG, "count: " + count);
		if (count != 0) {
			long result = mDB.deleteEventAlarmInfo();
			Log.d(TAG, "result: " + result);
		}

		mDB.importEventAlarmInfo(mInfo);
		mDB.close();
	}

	/**
	 * 计算最大步数或卡路里
	 * 
	 * @param stepsList
	 * @return
	 */
	public static int computeMaxCalories(List<StepsInfo> stepsList) {
		// Returns 0 for a null or empty list. The maximum is seeded with the first element, so a
		// list of only negative values returns the largest of them, not 0.
		int maxCalories = 0;

		if (stepsList == null || stepsList.isEmpty()) {

		} else {
			int size = stepsList.size();
			StepsInfo info = stepsList.get(0);
			int calories = info.getCalories();
			maxCalories = calories;
			for (int i = 1; i < size; i++) {
				info = stepsList.get(i);
				calories = info.getCalories();
				if (maxCalories < calories) {
					maxCalories = calories;
				}
			}
		}

		return maxCalories;
	}

	/**
	 * 计算最大步数或卡路里
	 * 
	 * @param stepsList
	 * @return
	 */
	public static int computeMonthMaxCalories(List<StepsInfo> stepsList) {
		// Same scan as computeMaxCalories, but over getDayCalories.
		int maxCalories = 0;

		if (stepsList == null || stepsList.isEmpty()) {

		} else {
			int size = stepsList.size();
			StepsInfo info = stepsList.get(0);
			int calories = info.getDayCalories();
			maxCalories = calories;
			for (int i = 1; i < size; i++) {
				info = stepsList.get(i);
				calories = info.getDayCalories();
				if (maxCalories < calories) {
					maxCalories = calories;
				}
			}
		}

		return maxCalories;
	}

	/**
	 * Only walk and run records contribute: the steps go to one bucket and the other stays 0,
	 * which gives 0 calories. Any other sports type gives 0. Example: 10000 walking steps at 70 kg
	 * and 170 cm give 385.
	 */
	public static int getCalories(StepsInfo info) {
		int type = 0;
		int steps = info.getSteps();
		int calories = 0;
		int walkSteps = 0;
		int runSteps = 0;
		type = info.getSportsType();
		if (type == Utils.SPORTS_STEPS_WALK) {
			walkSteps = walkSteps + steps;
		} else if (type == Utils.SPORTS_STEPS_RUN) {
			runSteps = runSteps + steps;
		}
		int walkCalories = Utils.getWalkCalories(walkSteps);
		int runCalories = Utils.getRunCalories(runSteps);
		calories = walkCalories + runCalories;

		return calories;
	}

	public static void setStatusBarStyle(Activity activity, int color) {
		// Tinting applies only on API 19 (KitKat) and later; on older releases this does nothing.
		// Both bars get the same colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);
			tintManager.setNavigationBarTintColor(color);
		}
	}

	public static void setNavigationBarStyle(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(true);
			// Tinting is enabled for both bars, but only the navigation bar's colour is set here.
			tintManager.setNavigationBarTintColor(color);
		}
	}

	public static void setInsets(Activity activity, View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			SystemBarTintManager.SystemBarConfig config = tintManager
					.getConfig();
			// Left padding is set to 0 and the other sides come from the tint manager's inset
			// values, replacing any padding the view had.
			view.setPadding(0, config.getPixelInsetTop(true),
					config.getPixelInsetRight(), config.getPixelInsetBottom());
		}
	}

	public static void setTopInsets(Activity activity, View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			SystemBarTintManager.SystemBarConfig config = tintManager
					.getConfig();
			// Pads by the status bar height above and the bottom inset below, with no right inset,
			// unlike setInsets.
			view.setPadding(0, config.getStatusBarHeight(), 0,
					config.getPixelInsetBottom());
		}
	}

	public static void setBottomInsets(Activity activity, View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			SystemBarTintManager.SystemBarConfig config = tintManager
					.getConfig();
			// The extra 20 is raw pixels, because setPadding takes pixels, so the gap differs in
			// size across screen densities.
			view.setPadding(0, config.getStatusBarHeight() + 20, 0,
					config.getPixelInsetBottom());
		}
	}

	public static boolean checkDeviceHasNavigationBar(Activity activity) {
		boolean hasNavigationBar = false;
		Resources rs = activity.getResources();
		// Starts from the framework boolean resource when it exists; an id of 0 means it is
		// absent, and the result stays false.
		int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			hasNavigationBar = rs.getBoolean(id);
		}
		try {
			Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method getMethod = systemPropertiesClass.getMethod("get", String.class);
			// SystemProperties is a hidden API, so it is reached by reflection, and the class
			// object works as the receiver for a static method. "1" means hardware keys (no
			// navigation bar), "0" forces one, and any other value or a reflection failure keeps
			// the resource result.
			String navBarOverride = (String) getMethod.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
			if ("1".equals(navBarOverride)) {
				hasNavigationBar = false;
			} else if ("0".equals(navBarOverride)) {
				hasNavigationBar = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasNavigationBar;
	}

	public static boolean isTipsPrompt(Context context) {
		boolean isPrompt = false;
		int isNeedTips = getValueFromSharedpreference(context,
				Utils.KEY_IS_TIPS_PROMPT, 0);
		// An absent key reads as the default 0, so tips are shown until a nonzero value is saved.
		if (isNeedTips == 0) {
			isPrompt = true;
		}

		return isPrompt;
	}

	public static String getLocalCountry(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// The country code of the current configuration locale, which is empty when the locale has
		// no country.
		return locale.getCountry();// 返回当前国家代码
	}

	/**
	 * 从配置文件加载本地服务器URL
	 * 
	 * @param context
	 * @return
	 */
	public static String loadLocalServerUrl(Context context) {
		String url = "";
		
		try {
			// Opens another installed package's preferences through a package context and reads
			// its "url" entry. Returns an empty string if that package isn't installed or the key
			// is absent.
			Context localContext = context.createPackageContext(
					"com.wheatek.localserver", Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences sharedPreferences = localContext
					.getSharedPreferences(PREFER_NAME, MODE);
			url = sharedPreferences.getString("url", "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return url;
	}
}
