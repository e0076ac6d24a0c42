/*
 * Holds the shared constants of the device protocol and two BCD helpers. Object ids and their
 * _LENGTH partners give each data object's id and payload size in bytes. Order and answer-flag
 * bytes mark a packet's purpose and outcome, and the SPP_ codes are the what values that
 * SmartDeviceManager posts to and switches on in its Handler. The masks and shift amounts split
 * ints into bytes, while number2Bcd and bcd2Number convert between 0 to 99 and packed two-digit
 * BCD bytes.
 */
package com.draletra.smart.bluetooth.spp.protocol;

/**
 * Only static members, with no state, so the class is used by name and never needs an instance.
 */
public class SmartDeviceParam {

	// common constant
	public static final boolean PACKET_CONTINUE_SEND = true;
	public static final boolean PACKET_NOT_CONTINUE_SEND = false;

	public static final String PACKET_NAME = "packet";

	public static final String PACKET_TYPE_ALARM = "alarm";
	public static final String PACKET_TYPE_BRIGHTNESS = "brightness";
	public static final String PACKET_TYPE_FACTORY = "factory";
	public static final String PACKET_TYPE_FLIP = "flip";
	public static final String PACKET_TYPE_PERSON = "person";
	public static final String PACKET_TYPE_SYNC = "sync";
	public static final String PACKET_TYPE_WEATHER = "weather";

	/**
	 * Single-byte on and off values, 1 for enabled and 0 for disabled.
	 */
	public static final byte ORDER_DISABLED = (byte) 0x00;
	public static final byte ORDER_ENABLED = (byte) 0x01;

	/**
	 * Shift amounts pair with the masks below. (v & INT_2BYTE) >> OFF_SET_1BYTE gives the second
	 * byte, so for v = 0x12345678 that is 0x5600 >> 8 = 0x56.
	 */
	public static final int OFF_SET_1BYTE = 8;
	public static final int OFF_SET_2BYTE = 16;
	public static final int OFF_SET_3BYTE = 24;
	public static final int INT_1BYTE = 0xff;
	public static final int INT_2BYTE = 0xff00;
	public static final int INT_3BYTE = 0xff0000;
	/**
	 * As an int literal 0xff000000 is negative, so an arithmetic shift after masking sign-extends.
	 * (v & INT_4BYTE) >> OFF_SET_3BYTE for v = 0x80000000 gives -128, while >>> or a further &
	 * INT_1BYTE gives 128.
	 */
	public static final int INT_4BYTE = 0xff000000;

	// constant in packet
	public static final byte ORDER_AUTO_REPORT = (byte) 0x01;
	/**
	 * The casts make 0xff and 0xfe equal to the signed bytes -1 and -2, so these flags compare
	 * directly with bytes read from a packet without widening.
	 */
	public static final byte ORDER_GET_DATA = (byte) 0x02;
	public static final byte ORDER_SET_DATA = (byte) 0x03;
	public static final byte ANSWER_FLAG_ORDER = (byte) 0xff;
	public static final byte ANSWER_FLAG_OTHER_ERROR = (byte) 0xfe;
	public static final byte ANSWER_FLAG_SUCCESSFUL = (byte) 0x00;
	public static final byte ANSWER_FLAG_PARTIALLY_SUCCESSFUL = (byte) 0x01;
	public static final byte ANSWER_FLAG_NUMBER_ERROR = (byte) 0x03;
	public static final byte ANSWER_FLAG_LENGTH_ERROR = (byte) 0x04;
	public static final byte ANSWER_FLAG_PERMISSION_FAIL = (byte) 0x05;

	//
	public static final int ORDER_TOTAL_PACKAGE = 0x0080;
	public static final int ORDER_OBJECT_OFFSET = 0x1000;

	public static final int ORDER_OBJECT_MANUFACTURER = 0x02;
	public static final int ORDER_OBJECT_MANUFACTURER_LENGTH = 0x20;// 32
	public static final int ORDER_OBJECT_CATEGORY = 0x03;
	public static final int ORDER_OBJECT_CATEGORY_LENGTH = 0x01;
	public static final int ORDER_OBJECT_MODEL = 0x04;
	public static final int ORDER_OBJECT_MODEL_LENGTH = 0x20;// 32
	public static final int ORDER_OBJECT_SERIAL_NUMBER = 0x05;
	public static final int ORDER_OBJECT_SERIAL_NUMBER_LENGTH = 0x20;// 32
	public static final int ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER = 0x0E;
	public static final int ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER_LENGTH = 0x20;// 32
	public static final int ORDER_OBJECT_BT_ADDRESS = 0x06;
	public static final int ORDER_OBJECT_BT_ADDRESS_LENGTH = 0x14;// 20
	public static final int ORDER_OBJECT_BATTERY_LEVEL = 0x07;
	public static final int ORDER_OBJECT_BATTERY_LEVEL_LENGTH = 0x01;
	public static final int ORDER_OBJECT_FIRMWARE_VERSION = 0x08;
	public static final int ORDER_OBJECT_FIRMWARE_VERSION_LENGTH = 0x20;// 32
	public static final int ORDER_OBJECT_TOTAL_CAPABILITY = 0x09;
	public static final int ORDER_OBJECT_TOTAL_CAPABILITY_LENGTH = 0x01;
	public static final int ORDER_OBJECT_PROTOCOL_VERSION = 0x0A;
	public static final int ORDER_OBJECT_PROTOCOL_VERSION_LENGTH = 0x14;// 20
	public static final int ORDER_OBJECT_CUSTOM_BAND = 0x0B;
	public static final int ORDER_OBJECT_CUSTOM_BAND_LENGTH = 0x20;// 32
	public static final int ORDER_OBJECT_CUSTOM_MODEL = 0x0C;
	public static final int ORDER_OBJECT_CUSTOM_MODEL_LENGTH = 0x20;// 32
	public static final int ORDER_OBJECT_SALES_STATISTICS = 0x0D;
	public static final int ORDER_OBJECT_SALES_STATISTICS_LENGTH = 0x01;

	/**
	 * Object ids are grouped by their high byte: 0x00xx for the device info objects above, 0x01xx
	 * for alarms, plans, time, personal data and the newer display settings, and 0x05xx for
	 * factory reset and upgrade.
	 */
	public static final int ORDER_OBJECT_PERMISSIONS = 0x0101;
	public static final int ORDER_OBJECT_PERMISSIONS_LENGTH = 0x01;
	public static final int ORDER_OBJECT_PERMISSIONS_CODE = 0x0102;
	public static final int ORDER_OBJECT_PERMISSIONS_CODE_LENGTH = 0x08;
	public static final int ORDER_OBJECT_SEDENTARY_ALARM = 0x0103;
	public static final int ORDER_OBJECT_SEDENTARY_ALARM_LENGTH = 0x07;
	public static final int ORDER_OBJECT_SMART_ALARM = 0x0104;
	public static final int ORDER_OBJECT_SMART_ALARM_LENGTH = 0x05;
	/**
	 * The five work alarm ids are consecutive, 0x0105 to 0x0109, so alarm n from 1 to 5 has id
	 * ORDER_OBJECT_WORK_ALARM + n - 1. All five share the one 36-byte length below.
	 */
	public static final int ORDER_OBJECT_WORK_ALARM = 0x0105;
	public static final int ORDER_OBJECT_WORK_ALARM_2 = 0x0106;
	public static final int ORDER_OBJECT_WORK_ALARM_3 = 0x0107;
	public static final int ORDER_OBJECT_WORK_ALARM_4 = 0x0108;
	public static final int ORDER_OBJECT_WORK_ALARM_5 = 0x0109;
	public static final int ORDER_OBJECT_WORK_ALARM_LENGTH = 0x24;// 36
	public static final int ORDER_OBJECT_DISCONNECT_ALARM = 0x0110;
	public static final int ORDER_OBJECT_DISCONNECT_ALARM_LENGTH = 0x01;
	public static final int ORDER_OBJECT_SPORT_PLAN = 0x0120;
	public static final int ORDER_OBJECT_SPORT_PLAN_LENGTH = 0x02;
	public static final int ORDER_OBJECT_SLEEP_PLAN = 0x0121;
	public static final int ORDER_OBJECT_SLEEP_PLAN_LENGTH = 0x02;
	public static final int ORDER_OBJECT_DATE_TIME = 0x0130;
	public static final int ORDER_OBJECT_DATE_TIME_LENGTH = 0x08;
	public static final int ORDER_OBJECT_PERSONAL_NAME = 0x0140;
	public static final int ORDER_OBJECT_PERSONAL_NAME_LENGTH = 0x20;
	public static final int ORDER_OBJECT_PERSONAL_WEIGHT = 0x0141;
	public static final int ORDER_OBJECT_PERSONAL_WEIGHT_LENGTH = 0x01;
	public static final int ORDER_OBJECT_PERSONAL_HEIGHT = 0x0142;
	public static final int ORDER_OBJECT_PERSONAL_HEIGHT_LENGTH = 0x01;
	public static final int ORDER_OBJECT_SPORT_INFO = 0x0201;
	/**
	 * At 0x66, or 102 bytes, sport info is the largest fixed size here after the 108-byte new
	 * message.
	 */
	public static final int ORDER_OBJECT_SPORT_INFO_LENGTH = 0x66;// 102
	public static final int ORDER_OBJECT_SLEEP_INFO = 0x0202;
	public static final int ORDER_OBJECT_SLEEP_INFO_LENGTH = 0x01;
	//
	public static final int ORDER_OBJECT_QUERY_PHONE = 0x0330;
	public static final int ORDER_OBJECT_QUERY_PHONE_LENGTH = 0x01;
	public static final int ORDER_OBJECT_CAPTURE = 0x0331;
	public static final int ORDER_OBJECT_CAPTURE_LENGTH = 0x01;
	//
	public static final int ORDER_OBJECT_DISCHARGE = 0x0301;
	public static final int ORDER_OBJECT_DISCHARGE_LENGTH = 0x01;
	public static final int ORDER_OBJECT_BATTERY_CHARGING = 0x0302;
	public static final int ORDER_OBJECT_BATTERY_CHARGING_LENGTH = 0x02;
	public static final int ORDER_OBJECT_HEADSET_LEAVE = 0x0320;
	public static final int ORDER_OBJECT_HEADSET_LEAVE_LENGTH = 0x01;
	public static final int ORDER_OBJECT_SPORT_PLAN_FINISH = 0x0310;
	public static final int ORDER_OBJECT_SPORT_PLAN_FINISH_LENGTH = 0x01;

	//
	public static final int ORDER_OBJECT_SYSTEM_FACTORY_RESET = 0x0501;
	public static final int ORDER_OBJECT_SYSTEM_FACTORY_RESET_LENGTH = 0x01;
	public static final int ORDER_OBJECT_SYSTEM_UPGRADE = 0x0502;
	public static final int ORDER_OBJECT_SYSTEM_UPGRADE_LENGTH = 0x01;

	//
	public static final int ORDER_OBJECT_CALL_STATE_PUSH = 0x0401;
	/**
	 * Call-state and new-message pushes share the same 33-byte length.
	 */
	public static final int ORDER_OBJECT_CALL_STATE_PUSH_LENGTH = 0x21;// 33
	public static final int ORDER_OBJECT_NEW_MESSAGE_PUSH = 0x0402;
	public static final int ORDER_OBJECT_NEW_MESSAGE_PUSH_LENGTH = 0x21;// 33

	// for new feature
	public static final int ORDER_OBJECT_WEATHER = 0x0160;
	/**
	 * Written in decimal, unlike its neighbours; 35 equals 0x23.
	 */
	public static final int ORDER_OBJECT_WEATHER_LENGTH = 35;
	public static final int ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN = 0x0150;
	public static final int ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN_LENGTH = 0x01;
	public static final int ORDER_OBJECT_BRIGHTNESS_LEVEL = 0x0151;
	public static final int ORDER_OBJECT_BRIGHTNESS_LEVEL_LENGTH = 0x01;
	public static final int ORDER_OBJECT_LANGUAGE = 0x0131;
	public static final int ORDER_OBJECT_LANGUAGE_LENGTH = 0x14;// 20
	public static final int ORDER_OBJECT_DATE_TIME_FORMAT = 0x0162;
	public static final int ORDER_OBJECT_DATE_TIME_FORMAT_LENGTH = 0x0C;// 12
	public static final int ORDER_OBJECT_NEW_MESSAGE = 0x0161;
	/**
	 * 108 = NEW_MESSAGE_PACKAGE_LENGTH 32 + NEW_MESSAGE_TITLE_LENGTH 32 + NEW_MESSAGE_MESSAGE_LENGTH
	 * 44. Keep them in step.
	 */
	public static final int ORDER_OBJECT_NEW_MESSAGE_LENGTH = 0x6C;// 108

	/**
	 * The per-object length and number fields take two bytes each.
	 */
	public static final int ORDER_OBJECT_LENGTH = 0x02;
	public static final int ORDER_OBJECT_NUMBER_LENGTH = 0x02;
	//
	public static final int SPP_SEND_PACKET = 0x1000;
	/**
	 * Together with SPP_AUTO_REPORT, these are the what codes ManagerHandler in SmartDeviceManager
	 * acts on. They only need to differ from each other within that handler's switch.
	 */
	public static final int SPP_SEND_PACKET_COMPLETED = 0x1001;
	public static final int SPP_SEND_PACKET_FAIL = 0x1002;

	//
	public static final int SPP_AUTO_REPORT = 0x2000;
	//
	public static final int PEDOMETER_TYPE_RUN = 1;
	/**
	 * Pedometer types run from 1 to 4. SmartDeviceManager.getSportCollectionInfo serves only RUN
	 * and WALK and returns null for the others.
	 */
	public static final int PEDOMETER_TYPE_WALK = 2;
	public static final int PEDOMETER_TYPE_STAIRS = 3;
	public static final int PEDOMETER_TYPE_BICYCLE = 4;
	public static final int PEDOMETER_TOTAL_COUNTER = 15;
	public static final int ONE_DAY_STEP_COUNTER = 48;
	//
	public static final int WORK_ALARM_TOTAL_COUNTER = 5;
	/**
	 * WORK_ALARM_TOTAL_COUNTER matches the five WORK_ALARM_ID values 1 to 5 in SmartDeviceManager.
	 * The delete, add and refresh actions are 0, 1 and 2.
	 */
	public static final int WORK_ALARM_DELETE = 0;
	public static final int WORK_ALARM_ADD = 1;
	public static final int WORK_ALARM_REFRESH = 2;
	//
	public static final int ONE_PACKET_SIZE = 128;
	//
	public static final int REMOTE_UPGRADE_IDLE = 0;
	/**
	 * Upgrade states are distinct ints from 0 to 7, with IDLE at 0, FAIL at 6 and COMPLETED at 7.
	 */
	public static final int REMOTE_UPGRADE_START = 1;
	public static final int REMOTE_UPGRADE_CONTINUE = 2;
	public static final int REMOTE_UPGRADE_RESEND = 3;
	public static final int REMOTE_UPGRADE_TRANSFER_COMPLETED = 4;
	public static final int REMOTE_UPGRADE_REBOOT = 5;
	public static final int REMOTE_UPGRADE_FAIL = 6;
	public static final int REMOTE_UPGRADE_COMPLETED = 7;
	//
	// for new
	public static final int NEW_MESSAGE_PACKAGE_LENGTH = 32;
	public static final int NEW_MESSAGE_TITLE_LENGTH = 32;
	public static final int NEW_MESSAGE_MESSAGE_LENGTH = 44;
	// for new weather
	public static final int WEATHER_DATE_LENGTH = 5;

	// static function
	public static byte number2Bcd(int pNumber) {
		// Packs a decimal 0 to 99 into one byte, with tens in the high nibble and units in the
		// low: 45 gives 4 * 16 + 5 = 69, which is 0x45. Anything above 99 returns 0, the same byte
		// as for 0, so the two cannot be told apart afterwards.
		int numberHigh, numberLow;
		byte data;
		if (pNumber > 99) {
			data = 0;
		} else {
			numberHigh = pNumber / 10;
			numberLow = pNumber % 10;
			data = (byte) (numberHigh * 16 + numberLow);
		}
		return data;
	}

	public static int bcd2Number(byte pBcd) {
		int data, dataHigh, dataLow;
		// Masking with 0xff widens the byte unsigned, so 0x99 reads as 153 rather than -103 before
		// the range check.
		data = pBcd & 0xff;
		// 153 is 0x99, the largest two-digit BCD byte; any higher byte returns 0.
		if (data > 153) {
			data = 0;
		} else {
			// High nibble times ten plus low nibble reverses number2Bcd: 0x45 gives 4 * 10 + 5 =
			// 45.
			dataHigh = data >> 4;
			dataLow = data & 0x0f;
			data = dataHigh * 10 + dataLow;
		}
		return data;
	}
}
