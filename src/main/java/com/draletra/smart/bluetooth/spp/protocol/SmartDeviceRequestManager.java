/*
 * Queues requests for a Bluetooth SPP smart device and sends them one at a time through a
 * SmartDeviceRequest. Each public request method writes a [class, attribute] pair into one of two
 * 128-row tables and stores any payload in a field. It may then call continueSend, which takes the
 * next entry (the insert table first) and has handleRequestQueue build that entry's bytes and hand
 * them to SmartDeviceRequest. Payload fields are read when an entry is sent, not when it is
 * queued. SmartDeviceRequest reports back through the callback methods here, which post to a
 * Handler that reaches the outer Callbacks; completion and failure first wipe every queue and
 * payload field.
 */
package com.draletra.smart.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.draletra.smart.bluetooth.spp.library.SppPacket;
import com.draletra.smart.bluetooth.spp.protocol.policy.Alarm;
import com.draletra.smart.bluetooth.spp.protocol.policy.NewMessage;
import com.draletra.smart.bluetooth.spp.protocol.policy.Pedometer;
import com.draletra.smart.bluetooth.spp.protocol.policy.PersonInfo;
import com.draletra.smart.bluetooth.spp.protocol.policy.RtcTime;
import com.draletra.smart.bluetooth.spp.protocol.policy.Weather;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Is both the producer of requests and the SmartDeviceRequest callback target, so packets built by
 * SmartDeviceRequest come back through this object before reaching the owner's Callbacks.
 */
public class SmartDeviceRequestManager implements SmartDeviceRequest.Callbacks {
	/**
	 * Gates only the out-of-range warnings; the log line in requestSetWorkAlarmEx is written
	 * whatever this flag says.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "SmartDeviceRequestManager";

	/**
	 * Implemented by the owner; each method is called from RequestManagerHandler, so it runs on
	 * the thread of the Looper that mHandler was bound to, not on the thread that raised the
	 * event.
	 */
	public interface Callbacks {
		public void sppSendPacket(SppPacket packet);
		public void sppSendPacketCompleted();
		public void sppSendPacketFail();
	}
	
	/*-----------------------------------------------------------------------
						Constructors
	 ------------------------------------------------------------------------*/
	public SmartDeviceRequestManager(Callbacks callbacks) {
		mCallbacks = callbacks;
		// Passing this makes the manager the receiver of SmartDeviceRequest's packet, completion
		// and failure callbacks.
		mSmartDeviceRequest = new SmartDeviceRequest(this);
		// Each row holds [class, attribute]. New int arrays start all zero, and a zero class is
		// what continueSend reads as an empty slot.
		mRequestUnit = new int[128][2];
		mRequestInsertUnit = new int[128][2];
		// Thirty slots match the limit that requestCollectionSport checks before storing a
		// pedometer request.
		mRequestPedometer = new Pedometer[30];
	}
	
	/**
	 * Moves SmartDeviceRequest events onto the handler thread. The codes SPP_SEND_PACKET,
	 * SPP_SEND_PACKET_COMPLETED and SPP_SEND_PACKET_FAIL are only the message kinds used between
	 * the methods below and this switch.
	 */
	private final class RequestManagerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {			
			// Any other what value matches no case and is dropped without a callback.
			switch(msg.what)
			{
			case SmartDeviceParam.SPP_SEND_PACKET:
				// msg.obj is the packet that sppSendPacket attached when it posted the message.
				mCallbacks.sppSendPacket((SppPacket) msg.obj);
				break;
			case SmartDeviceParam.SPP_SEND_PACKET_COMPLETED:
				mCallbacks.sppSendPacketCompleted();
				break;
			case SmartDeviceParam.SPP_SEND_PACKET_FAIL:
				mCallbacks.sppSendPacketFail();
				break;
			}
		}
	}
	
	/*-----------------------------------------------------------------------
						SmartDeviceRequest Callbacks Methods
	 ------------------------------------------------------------------------*/
	public void sppSendPacket(SppPacket packet) {
		// A packet posted earlier but not yet handled is removed before this one is posted, so
		// only the latest undelivered packet reaches the outer callback.
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET, packet).sendToTarget();
	}
	
	public void sppSendPacketCompleted() {
		// Clearing runs on the calling thread before the post. By the time the outer callback
		// runs, the tables, counters and payload fields are already empty and the next request
		// writes slot 0.
		this.clearAllData();
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED).sendToTarget();
	}
	
	public void sppSendPacketFail() {
		// A failure drops every remaining entry in both tables rather than retrying any of them,
		// then notifies the owner through the handler.
		this.clearAllData();
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_FAIL);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_FAIL).sendToTarget();
	}
	
	/*-----------------------------------------------------------------------
						Setting Methods
	 ------------------------------------------------------------------------*/
	public void setDeviceManager(SmartDeviceManager device) {
		mSmartDeviceManager = device;
	}
	
	/*-----------------------------------------------------------------------
						Queue Methods
	 ------------------------------------------------------------------------*/	
	// Inserted requests are sent before the regular queue.
	public void continueSend() { 		
		// Reads the entry at each table's read offset. Offsets advance only past handled entries
		// and clearAllData zeroes every row, so a zero class means that table has nothing left.
		int   insertClass = mRequestInsertUnit[mRequestInsertUnitOffset][0];
		int   insertAttri = mRequestInsertUnit[mRequestInsertUnitOffset][1];
		int   unitClass = mRequestUnit[mRequestUnitOffset][0];
		int   unitAttri = mRequestUnit[mRequestUnitOffset][1];
		
		boolean hasRequest = false, hasInsertRequest = false;

		// The insert table wins whenever it has an entry. Entries from requestSetWeather,
		// requestSetNewMessage and requestAutoReportQueryPhoneResponse therefore go out before any
		// remaining regular entry, even in the middle of a chain.
		if (insertClass != 0){
		    hasInsertRequest = true;
		}
		else if (unitClass != 0){
		    hasRequest = true;
		}

		if (hasInsertRequest){
		    // The flag tells the insert-table producers that a chain is running, so they only
		    // queue and leave the sending to this method's next call.
		    mHasContinue = true ;
		    // sendRequestContinue is called before handleRequestQueue builds and sends this
		    // entry's payload.
		    mSmartDeviceRequest.sendRequestContinue();
		    handleRequestQueue(insertClass, insertAttri);
		    // The offset advances only after the entry has been handled. Per-entry offsets, such
		    // as the pedometer and work alarm ones, keep their own count inside
		    // handleRequestQueue.
		    mRequestInsertUnitOffset++;
		}
		else if (hasRequest){
		    mHasContinue = true ;
		    mSmartDeviceRequest.sendRequestContinue();
		    // One call sends at most one entry, so the next entry goes out only when continueSend
		    // is called again.
		    handleRequestQueue(unitClass, unitAttri);
		    mRequestUnitOffset++;
		}
		else{
		    // Both tables are exhausted. Clearing the flag lets the next insert-table request
		    // start a new chain itself, and SmartDeviceRequest is told the batch is done.
		    mHasContinue = false ;
		    mSmartDeviceRequest.sendRequestCompleted();
		}	
	}
	
	// Request class: 1 = auto report, 2 = query, 3 = set.
	private void handleRequestQueue(int unitClass, int unitAttri)
	{
		// Dispatches on attribute first and then on class. An attribute with no case, or a class
		// its case does not handle, sends nothing, although continueSend has already called
		// sendRequestContinue and still advances its offset.
		switch(unitAttri)
		{
		case SmartDeviceParam.ORDER_OBJECT_MANUFACTURER:
			// Device-information attributes are read-only here; a set entry for any of them falls
			// through without sending.
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryManufacturerEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_CATEGORY:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryCategoryEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_MODEL:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryModelEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQuerySerialNumberEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryBtAddressEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryBatteryLevelEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryFirmwareVersionEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryTotalCapabilityEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryProtocolVersionEx();
			break;
			
		case SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryCustomBandEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryCustomModelEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQuerySalesStatisticsEx();
			break;
		case SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER:
			if (unitClass == SmartDeviceParam.ORDER_GET_DATA)
				requestQueryCustomerSerialNumberEx();
			break;
			
		case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryPermissionsEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				// Set cases pass the value held in the matching field. Each field holds one value,
				// so if several set entries of one kind are pending, all of them send the latest
				// value stored.
				requestSetPermissionsEx(mRequestPermissionsEnabled);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryPermissionsCodeEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetPermissionsCodeEx(mRequestPermissionsCode);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQuerySedentaryAlarmEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetSedentaryAlarmEx(mRequestSedentaryAlarm);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_SMART_ALARM:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQuerySmartAlarmEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetSmartAlarmEx(mRequestSmartAlarm);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM:
		case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_2:
		case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_3:
		case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_4:
		case SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_5:
		{
			// Maps attributes 261..265 to work alarm indexes 0..4, since ORDER_OBJECT_WORK_ALARM (0x105) is 261.
			int index = unitAttri - SmartDeviceParam.ORDER_OBJECT_WORK_ALARM;
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryWorkAlarmEx(index);
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
		        // The counter counts queued set entries (two for a refresh alarm) and the offset
		        // counts those sent. The offset is raised before the call because
		        // requestSetWorkAlarmEx reads it to choose which refresh packet to build: after
		        // one refresh alarm the counter is 2, and the two dispatches run with offset 1 and
		        // then 2.
		        if (mRequestWorkAlarmCounter != mRequestWorkAlarmOffset)
		        {
		            mRequestWorkAlarmOffset++;
		            // Every set entry sends the single alarm in mRequestWorkAlarm, so a later
		            // requestSetWorkAlarm before dispatch replaces the alarm for entries still
		            // pending.
		            requestSetWorkAlarmEx(mRequestWorkAlarm);
		        }
			}
			break;
		}
		case SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryDisconnectAlarmEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetDisconnectAlarmEx(mRequestDisconnectAlarmEnabled);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQuerySportPlanEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetSportPlanEx(mRequestSportPlan);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQuerySleepPlanEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetSleepPlanEx(mRequestSleepPlan);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_DATE_TIME:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryDateTimeEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				// With no RtcTime stored, as after clearAllData, the phone's clock is used. An
				// RtcTime stored by requestSetDateTime(RtcTime) earlier in the same batch is sent
				// even for entries queued without one.
				if (mRequestRtcTime != null) requestSetDateTimeEx(mRequestRtcTime); else requestSetDateTimeEx();
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_LANGUAGE:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryLanguageEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				// Same rule as date-time: a language stored earlier in the batch is sent,
				// otherwise the default-locale tag is built at dispatch time.
				if (mRequestLanguage != null) requestSetLanguageEx(mRequestLanguage); else requestSetLanguageEx();
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryPersonalNameEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetPersonalNameEx(mRequestPersonalName);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryPersonalWeightEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetPersonalWeightEx(mRequestPersonalWeight);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryPersonalHeightEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetPersonalHeightEx(mRequestPersonalHeight);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryWristTurnOnScreenEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetFlipWristTurnOnScreenEx(mRequestFlip);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryBrightnessLevelEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestBrightnessLevelEx(mRequestBrightnessLevel);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_WEATHER:
			// Weather and new-message entries are set-only; a get entry for them sends nothing.
			if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetWeatherEx(mRequestWeather);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE:
		{
			if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
		        // Messages go out in the order they were stored. The offset is raised first, so
		        // offset - 1 is this entry's slot: with three messages queued, the dispatches send
		        // slots 0, 1 and 2 as the offset goes 1, 2, 3.
		        if (mRequestNewMessageCounter != mRequestNewMessageOffset)
		        {
		            mRequestNewMessageOffset++;
		            requestSetNewMessageEx(mRequestNewMessage[mRequestNewMessageOffset - 1]);
		        }
			}
			break;
		}
		case SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				requestQueryDateTimeFormatEx();
			}else if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestSetDateTimeFormatEx(mRequestDateTimeFormat);
			}
			break;
			
		case SmartDeviceParam.ORDER_OBJECT_SPORT_INFO:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				// Stored pedometer requests are sent in order. Here the offset advances after the
				// call, since nothing reads it during the send. When the counter equals the
				// offset, nothing is sent for this entry.
				if (mRequestPedometerCounter != mRequestPedometerOffset)
				{
					requestCollectionSportEx(mRequestPedometer[mRequestPedometerOffset]);
		            mRequestPedometerOffset++;
				}
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO:
			if(unitClass == SmartDeviceParam.ORDER_GET_DATA){
				// Sleep collection keeps no stored state, so every queued entry sends the same
				// one-byte request.
				requestCollectionSleepEx();
			}
			break;
			
		case SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH:
			if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				// State and number come from the latest requestPushCallState call, read when this
				// entry is dispatched.
				requestPushCallStateEx(mRequestPushCallState, mRequestPushCallNumber);
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH:
			if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				// Count and number come from the latest requestPushNewMessage call, read when this
				// entry is dispatched.
				requestPushNewMessageEx(mRequestPushNewMessageCounter,  mRequestPushNewMessageNumber);
			}
			break;
			
		case SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET:
			if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				// Factory reset and upgrade are set-only commands whose payloads are fixed zeros.
				requestDeviceFactoryResetEx();
			}
			break;
		case SmartDeviceParam.ORDER_OBJECT_SYSTEM_UPGRADE:
			if(unitClass == SmartDeviceParam.ORDER_SET_DATA){
				requestDeviceUpgradeEx();
			}
			break;
			
		case SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE:
			// Only the auto-report class is handled for this attribute. Its single producer,
			// requestAutoReportQueryPhoneResponse, queues into the insert table.
			if(unitClass == SmartDeviceParam.ORDER_AUTO_REPORT){
				requestAutoReportQueryPhoneResponseEx();
			}
			break;
		}
	}
	
	private void clearAllData(){
		// Puts the queue back in its constructed state: both write and read positions go to 0, so
		// the next request writes slot 0 and continueSend reads from slot 0.
		mRequestUnitCounter		= 0;
	    mRequestInsertUnitCounter   = 0;
	    mRequestUnitOffset      = 0;
	    mRequestInsertUnitOffset    = 0;

	    // Zeroing every row is what lets continueSend treat a zero class as the end of a table;
	    // resetting the counters alone would leave stale entries readable past the new ones.
	    for (int i = 0; i < 128; i++)
	    {
	        mRequestUnit[i][0] = 0;
	        mRequestUnit[i][1] = 0;
	        mRequestInsertUnit[i][0] = 0;
	        mRequestInsertUnit[i][1] = 0;
	    }

	    // The per-kind counters and offsets reset together with the tables, so per-entry indexing
	    // into the stored arrays starts again from 0.
	    mRequestPedometerCounter    = 0;
	    mRequestPedometerOffset = 0;

		mRequestPermissionsEnabled = false;
		mRequestPermissionsCode = null;

		mRequestSedentaryAlarm  = null;
		mRequestSmartAlarm   = null;

		mRequestWorkAlarm       = null;
		// Resetting the offset to 0 lets requestSetWorkAlarmEx see offsets 1 and 2 for the next
		// refresh alarm's two packets.
		mRequestWorkAlarmCounter    = 0;
		mRequestWorkAlarmOffset = 0;

		mRequestDisconnectAlarmEnabled = false;

		mRequestSportPlan       = 0;
		mRequestSleepPlan       = 0;
		mRequestRtcTime         = null;
		mRequestLanguage        = null;

		mRequestPersonalName    = null;
		mRequestPersonalWeight  = 0;
		mRequestPersonalHeight  = 0;
		mRequestWeather         = null;
		// The message slots are replaced with a new array rather than nulled in place, unlike the
		// pedometer slots below.
		mRequestNewMessage      = new NewMessage[128];
		mRequestNewMessageCounter   = 0;
		mRequestNewMessageOffset    = 0;
		mRequestFlip            = false;

		for (int i = 0; i < 30; i++)
		{
		    mRequestPedometer[i] = null;
		}

		mRequestPushCallState       = 0;
		mRequestPushCallNumber      = null;
		mRequestPushNewMessageCounter   = 0;
		mRequestPushNewMessageNumber    = null;

		// With the flag cleared, the next insert-table request starts sending on its own instead
		// of waiting for a chain.
		mHasContinue        = false;
	}
	/*-----------------------------------------------------------------------
						Query Methods
	 ------------------------------------------------------------------------*/
	private void requestQueryManufacturer(boolean needContinue) { 		
		// Each private request(boolean) method appends at write position mRequestUnitCounter and
		// then advances it. The public synchronized wrapper passes true so sending starts at once,
		// while the batch methods pass false and start their chain with one continueSend at the
		// end.
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_MANUFACTURER;
		mRequestUnitCounter++;
		// continueSend sends whatever entry is next, which is this one only if no earlier entry is
		// still pending.
		if (needContinue) continueSend();
	}
	/**
	 * requestSyncDeviceInfo queues this as its third entry, after the date-time and language set
	 * entries.
	 */
	public synchronized void requestQueryManufacturer() {
		requestQueryManufacturer(true);
	}
	private void requestQueryManufacturerEx() {
		// A query payload is a zero-filled buffer of the attribute's declared length; only the
		// class and attribute tell the device what is asked.
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_MANUFACTURER_LENGTH];	
		// Each Ex method that sends calls startRequest, setRequestProperty and sendRequest in this
		// order.
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_MANUFACTURER, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryCategory(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_CATEGORY;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Fourth entry of requestSyncDeviceInfo.
	 */
	public synchronized void requestQueryCategory() {
		requestQueryCategory(true);
	}
	private void requestQueryCategoryEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_CATEGORY_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_CATEGORY, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryModel(boolean needContinue) {		
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_MODEL;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Fifth entry of requestSyncDeviceInfo.
	 */
	public synchronized void requestQueryModel() {
		requestQueryModel(true);
	}
	private void requestQueryModelEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_MODEL_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_MODEL, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQuerySerialNumber(boolean needContinue) {	
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Sixth entry of requestSyncDeviceInfo.
	 */
	public synchronized void requestQuerySerialNumber() {
		requestQuerySerialNumber(true);
	}
	private void requestQuerySerialNumberEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_SERIAL_NUMBER, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryCustomerSerialNumber(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * requestSyncDeviceInfo queues this after the brightness query, so it is near the end of the
	 * device queries and before the date-time-format query.
	 */
	public synchronized void requestQueryCustomerSerialNumber() {
		requestQueryCustomerSerialNumber(true);
	}
	private void requestQueryCustomerSerialNumberEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_CUSTOMER_SERIAL_NUMBER, buf);
		mSmartDeviceRequest.sendRequest();
	}

	private void requestQueryBtAddress(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS;
		mRequestUnitCounter++;
		if (needContinue) continueSend();		
	}
	/**
	 * Seventh entry of requestSyncDeviceInfo.
	 */
	public synchronized void requestQueryBtAddress() {
		requestQueryBtAddress(true);
	}
	private void requestQueryBtAddressEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_BT_ADDRESS, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryBatteryLevel(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Eighth entry of requestSyncDeviceInfo.
	 */
	public synchronized void requestQueryBatteryLevel() {
		requestQueryBatteryLevel(true);
	}
	private void requestQueryBatteryLevelEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_BATTERY_LEVEL, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryFirmwareVersion(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Ninth entry of requestSyncDeviceInfo.
	 */
	public synchronized void requestQueryFirmwareVersion() {
		requestQueryFirmwareVersion(true);
	}
	private void requestQueryFirmwareVersionEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_FIRMWARE_VERSION, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryTotalCapability(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Not part of requestSyncDeviceInfo; in this class it is queued only through this public
	 * method.
	 */
	public synchronized void requestQueryTotalCapability() {
		requestQueryTotalCapability(true);
	}
	private void requestQueryTotalCapabilityEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_TOTAL_CAPABILITY, buf);
		mSmartDeviceRequest.sendRequest();	
	}
	
	private void requestQueryProtocolVersion(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Tenth entry of requestSyncDeviceInfo.
	 */
	public synchronized void requestQueryProtocolVersion() {
		requestQueryProtocolVersion(true);
	}
	private void requestQueryProtocolVersionEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_PROTOCOL_VERSION, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryCustomBand(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Eleventh entry of requestSyncDeviceInfo.
	 */
	public synchronized void requestQueryCustomBand() {
		requestQueryCustomBand(true);
	}
	private void requestQueryCustomBandEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_CUSTOM_BAND, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryCustomModel(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Twelfth entry of requestSyncDeviceInfo, the last before the per-index work alarm queries.
	 */
	public synchronized void requestQueryCustomModel() {
		requestQueryCustomModel(true);
	}
	private void requestQueryCustomModelEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_CUSTOM_MODEL, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQuerySalesStatistics(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * requestSyncDeviceInfo queues this last, after every pedometer entry, so it is the final
	 * entry of that batch.
	 */
	public synchronized void requestQuerySalesStatistics() {
		requestQuerySalesStatistics(true);
	}
	private void requestQuerySalesStatisticsEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_SALES_STATISTICS, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryPermissions(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERMISSIONS;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Not part of requestSyncDeviceInfo; queued only through this public method.
	 */
	public synchronized void requestQueryPermissions() {
		requestQueryPermissions(true);
	}
	private void requestQueryPermissionsEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_PERMISSIONS, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryPermissionsCode(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Not part of requestSyncDeviceInfo; queued only through this public method.
	 */
	public synchronized void requestQueryPermissionsCode() {
		requestQueryPermissionsCode(true);
	}
	private void requestQueryPermissionsCodeEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQuerySedentaryAlarm(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Not part of requestSyncDeviceInfo; queued only through this public method.
	 */
	public synchronized void requestQuerySedentaryAlarm() {
		requestQuerySedentaryAlarm(true);
	}
	private void requestQuerySedentaryAlarmEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQuerySmartAlarm(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SMART_ALARM;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Not part of requestSyncDeviceInfo; queued only through this public method.
	 */
	public synchronized void requestQuerySmartAlarm() {
		requestQuerySmartAlarm(true);
	}
	private void requestQuerySmartAlarmEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SMART_ALARM_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_SMART_ALARM, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryWorkAlarm(boolean needContinue, int index) {
		// handleRequestQueue dispatches attributes 261..265, which are indexes 0..4.
		if (index < 0 || index > 4)
		{
			if (DEBUG) Log.w(TAG, "[requestQueryWorkAlarm] out of range: " + index);
			return;
		}
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		// Unlike the set entry, which always records the base attribute, the query entry stores
		// the per-index attribute so that handleRequestQueue can recover the index from it.
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_WORK_ALARM + index;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * requestSyncDeviceInfo queues one such entry for each index below WORK_ALARM_TOTAL_COUNTER; a
	 * rejected index queues nothing and only logs when DEBUG is set.
	 */
	public synchronized void requestQueryWorkAlarm(int index) {
		requestQueryWorkAlarm(true, index);
	}
	private void requestQueryWorkAlarmEx(int index) {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_LENGTH];
		// The same range check guards the send path, so an out-of-range index never reaches
		// SmartDeviceRequest and nothing is sent for that entry.
		if (index < 0 || index > 4)
		{
			if (DEBUG) Log.w(TAG, "[requestQueryWorkAlarmEx] out of range: " + index);
			return;
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, (SmartDeviceParam.ORDER_OBJECT_WORK_ALARM + index), buf);
		mSmartDeviceRequest.sendRequest();
    }
	
	private void requestQueryDisconnectAlarm(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Not part of requestSyncDeviceInfo; queued only through this public method.
	 */
	public synchronized void requestQueryDisconnectAlarm() {
		requestQueryDisconnectAlarm(true);
	}
	private void requestQueryDisconnectAlarmEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQuerySportPlan(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * requestSyncDeviceInfo queues this right after the work alarm queries.
	 */
	public synchronized void requestQuerySportPlan() {
		requestQuerySportPlan(true);
	}
	private void requestQuerySportPlanEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN, buf);
		mSmartDeviceRequest.sendRequest();	
	}
	
	private void requestQuerySleepPlan(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Not part of requestSyncDeviceInfo; queued only through this public method.
	 */
	public synchronized void requestQuerySleepPlan() {
		requestQuerySleepPlan(true);
	}
	private void requestQuerySleepPlanEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN, buf);
		mSmartDeviceRequest.sendRequest();
	}

	private void requestQueryDateTime(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_DATE_TIME;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * requestSyncDeviceInfo sets the date-time instead of reading it, so this query is queued only
	 * through this public method.
	 */
	public synchronized void requestQueryDateTime() {
		requestQueryDateTime(true);
	}
	private void requestQueryDateTimeEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_DATE_TIME_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_DATE_TIME, buf);
		mSmartDeviceRequest.sendRequest();	
	}
	
	private void requestQueryLanguage(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_LANGUAGE;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * requestSyncDeviceInfo sets the language instead of reading it, so this query is queued only
	 * through this public method.
	 */
	public synchronized void requestQueryLanguage() {
		requestQueryLanguage(true);
	}
	private void requestQueryLanguageEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_LANGUAGE_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_LANGUAGE, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestQueryPersonalName(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Queued by requestSyncDeviceInfo right after the sport plan query.
	 */
	public synchronized void requestQueryPersonalName() {
		requestQueryPersonalName(true);
	}
	private void requestQueryPersonalNameEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME, buf);
		mSmartDeviceRequest.sendRequest();	
	}
	
	private void requestQueryPersonalWeight(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Queued by requestSyncDeviceInfo after the name query.
	 */
	public synchronized void requestQueryPersonalWeight() {
		requestQueryPersonalWeight(true);
	}
	private void requestQueryPersonalWeightEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT, buf);
		mSmartDeviceRequest.sendRequest();	
	}
	
	private void requestQueryPersonalHeight(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Queued by requestSyncDeviceInfo after the weight query.
	 */
	public synchronized void requestQueryPersonalHeight() {
		requestQueryPersonalHeight(true);
	}
	private void requestQueryPersonalHeightEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT, buf);
		mSmartDeviceRequest.sendRequest();	
	}
	
	private void requestQueryWristTurnOnScreen(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Queued by requestSyncDeviceInfo after the height query.
	 */
	public synchronized void requestQueryWristTurnOnScreen() {
		requestQueryWristTurnOnScreen(true);
	}
	private void requestQueryWristTurnOnScreenEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN, buf);
		mSmartDeviceRequest.sendRequest();	
	}
	
	private void requestQueryBrightnessLevel(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * Queued by requestSyncDeviceInfo after the flip-wrist query and before the customer serial
	 * number query.
	 */
	public synchronized void requestQueryBrightnessLevel() {
		requestQueryBrightnessLevel(true);
	}
	private void requestQueryBrightnessLevelEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL, buf);
		mSmartDeviceRequest.sendRequest();	
	}
	
	private void requestQueryDateTimeFormat(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	/**
	 * The last device query that requestSyncDeviceInfo queues before its pedometer entries.
	 */
	public synchronized void requestQueryDateTimeFormat() {
		requestQueryDateTimeFormat(true);
	}
	private void requestQueryDateTimeFormatEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT_LENGTH];	
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestAutoReportQueryPhoneResponse(boolean needContinue)	{
        // Goes to the insert table, so continueSend sends it ahead of any regular entries still
        // pending.
        mRequestInsertUnit[mRequestInsertUnitCounter][0] = SmartDeviceParam.ORDER_AUTO_REPORT;
        mRequestInsertUnit[mRequestInsertUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE;
        mRequestInsertUnitCounter++;
        // Starts sending only when no chain is running; during a chain, that chain's next
        // continueSend call picks it up first.
        if (needContinue && !mHasContinue) continueSend();
    }
	public synchronized void requestAutoReportQueryPhoneResponse() {
		requestAutoReportQueryPhoneResponse(true);
	}
	private void requestAutoReportQueryPhoneResponseEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE_LENGTH];	
		buf[0] = 0x01;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_AUTO_REPORT, SmartDeviceParam.ORDER_OBJECT_QUERY_PHONE, buf);
		mSmartDeviceRequest.sendRequest();
	}

	/*-----------------------------------------------------------------------
						Setting Methods
	 ------------------------------------------------------------------------*/
	private void requestSetPermissions(boolean needContinue, boolean enabled) {
		// The value is stored now but read only at dispatch. With several permission sets pending,
		// each one sends the last value stored.
		mRequestPermissionsEnabled = enabled;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERMISSIONS;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetPermissions(boolean enabled) {
		requestSetPermissions(true, enabled);
	}
	private void requestSetPermissionsEx(boolean enabled){
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_LENGTH];
		// One byte, ORDER_ENABLED or ORDER_DISABLED; the disconnect alarm and flip-wrist setters
		// use the same encoding.
		buf[0] = (enabled) ? SmartDeviceParam.ORDER_ENABLED : SmartDeviceParam.ORDER_DISABLED;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_PERMISSIONS, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetPermissionsCode(boolean needContinue, String code) {
		mRequestPermissionsCode = code;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetPermissionsCode(String code) {
		requestSetPermissionsCode(true, code);
	}
	private void requestSetPermissionsCodeEx(String code){
		// The code is sent as ASCII in 8 bytes. Longer input is cut and shorter input is
		// zero-padded.
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE_LENGTH];
		// A null code sends the zero-filled buffer. An encoding failure is only printed, and the
		// zero-filled buffer is still sent.
		if (code != null){
			try {
				byte[] bytes = code.getBytes("US-ASCII");
				System.arraycopy(bytes, 0, buf, 0, (bytes.length <= 8 ? bytes.length : 8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_PERMISSIONS_CODE, buf);
		mSmartDeviceRequest.sendRequest();
	}
	 
	private void requestSetSedentaryAlarm(boolean needContinue, Alarm alarm) {
		// Kept by reference and read at dispatch, so the alarm object must still hold the wanted
		// values when its entry is sent.
		mRequestSedentaryAlarm = alarm;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetSedentaryAlarm(Alarm alarm) {
		requestSetSedentaryAlarm(true, alarm);
	}
	private void requestSetSedentaryAlarmEx(Alarm alarm) {
		// The stored alarm is dereferenced with no null check, so requestSetSedentaryAlarm must
		// have been given a non-null alarm.
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM_LENGTH];
		// Seven one-byte fields in a fixed order; interval and repeat day are raw, the others pass
		// through number2Bcd. Reordering them changes what the device reads.
		buf[i++] = SmartDeviceParam.number2Bcd(alarm.getEnable() ? 1 : 0);
		// A (byte) cast keeps only the low 8 bits, so an interval of 300 would be sent as 44.
		buf[i++] = (byte) alarm.getInterval();
		buf[i++] = SmartDeviceParam.number2Bcd(alarm.getStartHour());
		buf[i++] = SmartDeviceParam.number2Bcd(alarm.getStartMin());
		buf[i++] = SmartDeviceParam.number2Bcd(alarm.getEndHour());
		buf[i++] = SmartDeviceParam.number2Bcd(alarm.getEndMin());
		buf[i++] = (byte) alarm.getRepeatDay();
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_SEDENTARY_ALARM, buf);
		mSmartDeviceRequest.sendRequest();		
	}
	
	private void requestSetSmartAlarm(boolean needContinue, Alarm alarm) {
		mRequestSmartAlarm = alarm;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SMART_ALARM;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetSmartAlarm(Alarm alarm) {
		requestSetSmartAlarm(true, alarm);
	}
	private void requestSetSmartAlarmEx(Alarm alarm) {
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_SMART_ALARM_LENGTH];		
		// Five one-byte fields: enable, hour and minute through number2Bcd, then raw interval and
		// repeat day. The interval comes fourth here but second in the sedentary layout.
		buf[i++] = SmartDeviceParam.number2Bcd(alarm.getEnable() ? 1 : 0);
		buf[i++] = SmartDeviceParam.number2Bcd(alarm.getHour());
		buf[i++] = SmartDeviceParam.number2Bcd(alarm.getMin());
		buf[i++] = (byte) alarm.getInterval();
		buf[i++] = (byte) alarm.getRepeatDay();
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_SMART_ALARM, buf);
		mSmartDeviceRequest.sendRequest();		
	}
	
	// A state-2 alarm takes two packets: the previous time first, then the new one.
	private void requestSetWorkAlarm(boolean needContinue, Alarm alarm) {
		// One alarm is held at a time, and every entry queued here sends it.
		mRequestWorkAlarm = alarm;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_WORK_ALARM;
		mRequestUnitCounter++;
		// The counter rises with each queued set entry so handleRequestQueue can tell when all of
		// them have been sent.
		mRequestWorkAlarmCounter++;
		// A refresh alarm gets a second identical entry; requestSetWorkAlarmEx tells the two apart
		// by mRequestWorkAlarmOffset.
		if (alarm.getState() == SmartDeviceParam.WORK_ALARM_REFRESH)
		{
			mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
			mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_WORK_ALARM;
			mRequestUnitCounter++;
			mRequestWorkAlarmCounter++;
		}
		if (needContinue) continueSend();
	}
	public synchronized void requestSetWorkAlarm(Alarm alarm) {
		requestSetWorkAlarm(true, alarm);
	}
	private void requestSetWorkAlarmEx(Alarm alarm) {
		// Written for every work alarm packet, whatever DEBUG is set to.
		Log.d(TAG, "Alarm state: " + alarm.getState() + ", hour=" + alarm.getHour() + ", min=" + alarm.getMin() + ", title=" + alarm.getTitle());
		
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_WORK_ALARM_LENGTH];
		// Caps the title at 32 bytes placed from byte 4, after the four header bytes;
		// ORDER_OBJECT_WORK_ALARM_LENGTH has to cover those bytes.
		int maxLength = 32;
		int i = 0;

		// Offset 1 is the first refresh packet, with first byte 0 and the previous time. For an
		// alarm moved from 07:30 to 08:15, the packets are 0 with 7 and 30, then 1 with 8 and 15,
		// each time through number2Bcd and each with the same repeat day and title.
		if (alarm.getState() == SmartDeviceParam.WORK_ALARM_REFRESH && mRequestWorkAlarmOffset == 1)
		{
			buf[i++] = (byte) 0;
			buf[i++] = SmartDeviceParam.number2Bcd(alarm.getLastHour());
			buf[i++] = SmartDeviceParam.number2Bcd(alarm.getLastMin());
			buf[i++] = (byte) alarm.getRepeatDay();
		}
		else if (alarm.getState() == SmartDeviceParam.WORK_ALARM_REFRESH && mRequestWorkAlarmOffset == 2)
		{
			buf[i++] = (byte) 1;
			buf[i++] = SmartDeviceParam.number2Bcd(alarm.getHour());
			buf[i++] = SmartDeviceParam.number2Bcd(alarm.getMin());
			buf[i++] = (byte) alarm.getRepeatDay();
		}
		else
		{
			// Every other case sends the state value itself as the first byte, together with the
			// current hour and minute.
			buf[i++] = (byte) alarm.getState();
			buf[i++] = SmartDeviceParam.number2Bcd(alarm.getHour());
			buf[i++] = SmartDeviceParam.number2Bcd(alarm.getMin());
			buf[i++] = (byte) alarm.getRepeatDay();
		}
		if (alarm.getTitle() != null)
		{
			try {
				// UnicodeBigUnmarked is UTF-16 big-endian with no byte-order mark, two bytes for
				// most characters, so a title longer than 16 such characters is cut at 32 bytes.
				byte[] bytes = alarm.getTitle().getBytes("UnicodeBigUnmarked");
				System.arraycopy(bytes, 0, buf, 4, (bytes.length > maxLength ? maxLength : bytes.length));
			} catch (UnsupportedEncodingException e) {
				// On an encoding failure only the four header bytes are filled, and the packet is
				// still sent.
				e.printStackTrace();
			}
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_WORK_ALARM, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetDisconnectAlarm(boolean needContinue, boolean enabled) {
		// Stored for dispatch like the other single-value setters; a later call before dispatch
		// replaces it.
		mRequestDisconnectAlarmEnabled = enabled;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetDisconnectAlarm(boolean enabled) {
		requestSetDisconnectAlarm(true, enabled);
	}
	private void requestSetDisconnectAlarmEx(boolean enabled) {
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM_LENGTH];
		buf[i++] = (enabled) ? SmartDeviceParam.ORDER_ENABLED : SmartDeviceParam.ORDER_DISABLED;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_DISCONNECT_ALARM, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetSportPlan(boolean needContinue, int sportPlan) {
		mRequestSportPlan = sportPlan;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetSportPlan(int sportPlan) {
		requestSetSportPlan(true, sportPlan);
	}
	private void requestSetSportPlanEx(int sportPlan) {
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN_LENGTH];
		// Two bytes, high byte first: 10000 is 0x2710 and is sent as 0x27 then 0x10. Bits above 16
		// are dropped.
		buf[i++] = (byte) (sportPlan >> 8);
		buf[i++] = (byte) (sportPlan & 0xff);
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_SPORT_PLAN, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetSleepPlan(boolean needContinue, int sleepPlan) {
		mRequestSleepPlan = sleepPlan;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetSleepPlan(int sleepPlan) {
		requestSetSleepPlan(true, sleepPlan);
	}
	private void requestSetSleepPlanEx(int sleepPlan) {
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN_LENGTH];
		// Same big-endian 16-bit layout as the sport plan: 480 is 0x01E0 and is sent as 0x01 then
		// 0xE0.
		buf[i++] = (byte) (sleepPlan >> 8);
		buf[i++] = (byte) (sleepPlan & 0xff);
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_SLEEP_PLAN, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetDateTime(boolean needContinue, RtcTime rtcTime) {
		// Stored for dispatch; handleRequestQueue prefers it over the phone clock for every
		// pending date-time set entry.
		mRequestRtcTime = rtcTime;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_DATE_TIME;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetDateTime(RtcTime rtcTime) {
		requestSetDateTime(true, rtcTime);
	}
	private void requestSetDateTimeEx(RtcTime rtcTime) {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_DATE_TIME_LENGTH];
		int year = rtcTime.getYear();
		// The year is split into century and year of century, each through number2Bcd: 2024 gives
		// 20 and 24.
		int yearH = year/100;
		int yearL = year%100;
		buf[0] = SmartDeviceParam.number2Bcd(yearH);
		buf[1] = SmartDeviceParam.number2Bcd(yearL);
		buf[2] = SmartDeviceParam.number2Bcd(rtcTime.getMonth());
		buf[3] = SmartDeviceParam.number2Bcd(rtcTime.getDay());
		buf[4] = SmartDeviceParam.number2Bcd(rtcTime.getHour());
		buf[5] = SmartDeviceParam.number2Bcd(rtcTime.getMin());
		buf[6] = SmartDeviceParam.number2Bcd(rtcTime.getSec());
		// RtcTime fields are sent without conversion, whereas the phone-clock path below converts
		// month and week day.
		buf[7] = SmartDeviceParam.number2Bcd(rtcTime.getWeekDay());
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_DATE_TIME, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetDateTime(boolean needContinue) {
		// Queues the set entry without storing an RtcTime; requestSyncDeviceInfo uses this form.
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_DATE_TIME;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetDateTime() {
		requestSetDateTime(true);
	}
	private void requestSetDateTimeEx() {
		// This path sends the phone's current local time. handleRequestQueue dispatches it for
		// attribute 304 with class 3 when no RtcTime was given.
		Time time = new Time();
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_DATE_TIME_LENGTH];
		// The clock is read at dispatch, so a queued entry sends the time of its own turn, not the
		// time of the request.
		time.setToNow();
		int yearH = time.year/100;
		int yearL = time.year%100;
		buf[0] = SmartDeviceParam.number2Bcd(yearH);
		buf[1] = SmartDeviceParam.number2Bcd(yearL);
		// Time.month runs from 0 to 11, so 1 is added: March, held as 2, is sent as 3.
		buf[2] = SmartDeviceParam.number2Bcd(time.month+1);
		buf[3] = SmartDeviceParam.number2Bcd(time.monthDay);
		buf[4] = SmartDeviceParam.number2Bcd(time.hour);
		buf[5] = SmartDeviceParam.number2Bcd(time.minute);
		buf[6] = SmartDeviceParam.number2Bcd(time.second);
		// Time.weekDay counts Sunday as 0. Mapping it to 7 gives Monday as 1 through Sunday as 7.
		buf[7] = SmartDeviceParam.number2Bcd(time.weekDay == 0 ? 7 : time.weekDay);
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_DATE_TIME, buf);
		mSmartDeviceRequest.sendRequest();
	}

	private void requestSetLanguage(boolean needContinue, String language) {
		// Stored for dispatch; a non-null value here overrides the locale tag for every pending
		// language entry.
		mRequestLanguage = language;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_LANGUAGE;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetLanguage(String language) {
		requestSetLanguage(true, language);
	}
	private void requestSetLanguageEx(String language) {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_LANGUAGE_LENGTH];
		if (language != null){
			// getBytes() uses the platform default charset. At most 20 bytes are copied and the
			// rest of the buffer stays zero.
			byte[] bytes = language.getBytes();
			System.arraycopy(bytes, 0, buf, 0, (bytes.length <= 20 ? bytes.length : 20));
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_LANGUAGE, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetLanguage(boolean needContinue) {
		// Queues the set entry without storing a language; requestSyncDeviceInfo uses this form.
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_LANGUAGE;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetLanguage() {
		requestSetLanguage(true);
	}
	private void requestSetLanguageEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_LANGUAGE_LENGTH];
		// Builds a tag like "en_US": 5 bytes in the 20-byte buffer, with the rest left zero. This
		// is the path dispatched for attribute 305 with class 3 when no language was given.
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		// The country is upper-cased. A locale with no country gives a tag that ends in the
		// underscore, such as "en_".
		String country = locale.getCountry().toUpperCase();
		StringBuilder builder = new StringBuilder();
		builder.append(language).append("_").append(country);
		byte[] bytes = builder.toString().getBytes();
		// The whole tag is copied with no length cap.
		System.arraycopy(bytes, 0, buf, 0, bytes.length);
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_LANGUAGE, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetPersonalName(boolean needContinue, String name) {
		// Stored for dispatch; the name is encoded only when its entry is sent.
		mRequestPersonalName = name;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetPersonalName(String name) {
		requestSetPersonalName(true, name);
	}
	private void requestSetPersonalNameEx(String name) {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME_LENGTH];
		if (name != null){
			try {
				// UTF-16 big-endian with no byte-order mark; the 32-byte cap holds up to 16
				// two-byte characters.
				byte[] bytes = name.getBytes("UnicodeBigUnmarked");
				System.arraycopy(bytes, 0, buf, 0, (bytes.length <= 32 ? bytes.length : 32));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_PERSONAL_NAME, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetPersonalWeight(boolean needContinue, int weight) {
		mRequestPersonalWeight = weight;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetPersonalWeight(int weight) {
		requestSetPersonalWeight(true, weight);
	}
	private void requestSetPersonalWeightEx(int weight) {
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT_LENGTH];
		// One raw byte: 70 is sent as 70, while 300 keeps only its low 8 bits and is sent as 44.
		buf[i++] = (byte) weight;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_PERSONAL_WEIGHT, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetPersonalHeight(boolean needContinue, int height) {
		mRequestPersonalHeight = height;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetPersonalHeight(int height) {
		requestSetPersonalHeight(true, height);
	}
	private void requestSetPersonalHeightEx(int height) {
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT_LENGTH];
		// Same one-byte encoding as weight. 175 fits as bit pattern 0xAF, even though a Java byte
		// reads it as -81.
		buf[i++] = (byte) height;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_PERSONAL_HEIGHT, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetFlipWristTurnOnScreen(boolean needContinue, boolean flip) {
		mRequestFlip = flip;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetFlipWristTurnOnScreen(boolean flip) {
		requestSetFlipWristTurnOnScreen(true, flip);
	}
	private void requestSetFlipWristTurnOnScreenEx(boolean flip) {
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN_LENGTH];
		// A single byte with the same enabled/disabled encoding as permissions.
		buf[i] = (flip) ? SmartDeviceParam.ORDER_ENABLED : SmartDeviceParam.ORDER_DISABLED;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_FLIP_WRIST_TURN_ON_SCREEN, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestBrightnessLevel(boolean needContinue, int level) {
		mRequestBrightnessLevel = level;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestBrightnessLevel(int level) {
		requestBrightnessLevel(true, level);
	}
	private void requestBrightnessLevelEx(int level) {
		int i = 0;
		byte[] buf =new byte[SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL_LENGTH];
		// A single raw byte holding the low 8 bits of the level.
		buf[i] = (byte) (level);
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_BRIGHTNESS_LEVEL, buf);
		mSmartDeviceRequest.sendRequest();
	}
		
	private void requestSetWeather(boolean needContinue, Weather[] weather) {
		// The caller's array is kept by reference, so changes made to it before dispatch are what
		// gets sent.
		mRequestWeather = weather;
		// Weather goes to the insert table, ahead of pending regular entries.
		mRequestInsertUnit[mRequestInsertUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestInsertUnit[mRequestInsertUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_WEATHER;
		mRequestInsertUnitCounter++;
		// Starts sending only when no chain is running, like the other insert-table producers.
		if (needContinue & !mHasContinue) continueSend();
	}
	public synchronized void requestSetWeather(Weather[] weather) {
		requestSetWeather(true, weather);
	}
	private void requestSetWeatherEx(Weather[] weather) {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_WEATHER_LENGTH];
		// Five records of 7 bytes, record i starting at i * 7: record 3 starts at byte 21 and its
		// getHigh value is byte 27. The array must hold at least five non-null entries.
		byte length = 7;
		for (byte i = 0; i < 5; i++) {
			buf[i * length + 0] = weather[i].getYearH();
			buf[i * length + 1] = weather[i].getYearL();
			buf[i * length + 2] = weather[i].getMonth();
			buf[i * length + 3] = weather[i].getDay();
			buf[i * length + 4] = weather[i].getCode();
			buf[i * length + 5] = weather[i].getLow();
			buf[i * length + 6] = weather[i].getHigh();
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_WEATHER, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetNewMessage(boolean needContinue, int count, NewMessage newMessage) {
		// Messages are stored at the write position and sent from the read position in
		// handleRequestQueue, keeping arrival order.
		mRequestNewMessage[mRequestNewMessageCounter] = newMessage;
		mRequestInsertUnit[mRequestInsertUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestInsertUnit[mRequestInsertUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE;
		mRequestInsertUnitCounter++;
		mRequestNewMessageCounter++;
		if (needContinue && !mHasContinue) {
			continueSend();
		}
	}
	public synchronized void requestSetNewMessage(int count, NewMessage newMessage) {
		// Only a count of 0 may start sending, and only if no chain runs. For a batch numbered 0,
		// 1, 2, the first message starts the chain and the others are only queued for it.
		requestSetNewMessage(count == 0, count, newMessage);
	}
	// Layout: package at 0 (32 bytes), title at 32 (32 bytes), message at 64 (44 bytes).
	private void requestSetNewMessageEx(NewMessage newMessage) {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_LENGTH];
		byte[] fieldBytes = newMessage.getPackage().getBytes();
		int maxLength = SmartDeviceParam.NEW_MESSAGE_PACKAGE_LENGTH;
		// copyLength counts the characters of the package string and is capped at
		// NEW_MESSAGE_PACKAGE_LENGTH.
		int copyLength = newMessage.getPackage().length() ;
		copyLength = (copyLength < maxLength ? copyLength : maxLength);
		for (byte j = 0; j < copyLength; j++) {
			buf[j] = fieldBytes[j];
		}
		try {
			// Title and message are UTF-16 little-endian with no byte-order mark, two bytes per
			// character, so a 3-character title fills 6 bytes.
			fieldBytes = newMessage.getTitle().getBytes("UnicodeLittleUnmarked");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		maxLength = SmartDeviceParam.NEW_MESSAGE_TITLE_LENGTH;
		// Character count times two gives the byte count, capped at the field size: a 20-character
		// title gives 40 bytes, then at most NEW_MESSAGE_TITLE_LENGTH are copied.
		copyLength = newMessage.getTitle().length()*2 ;
		copyLength = (copyLength < maxLength ? copyLength : maxLength);
		for (byte j = 0; j < copyLength; j++){
			buf[j + SmartDeviceParam.NEW_MESSAGE_PACKAGE_LENGTH] = fieldBytes[j];
		}		
		try {
			fieldBytes = newMessage.getMessage().getBytes("UnicodeLittleUnmarked");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		maxLength = SmartDeviceParam.NEW_MESSAGE_MESSAGE_LENGTH;
		copyLength = newMessage.getMessage().length()*2 ;
		copyLength = (copyLength < maxLength ? copyLength : maxLength);
		for (byte j = 0; j < copyLength; j++){
			// The message field starts right after the package and title fields. getPackage,
			// getTitle and getMessage are all dereferenced, so none of them may be null.
			buf[j + (SmartDeviceParam.NEW_MESSAGE_PACKAGE_LENGTH + SmartDeviceParam.NEW_MESSAGE_TITLE_LENGTH)] = fieldBytes[j];
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestSetDateTimeFormat(boolean needContinue, String dateTimeFormat) {
		mRequestDateTimeFormat = dateTimeFormat;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestSetDateTimeFormat(String dateTimeFormat) {
		requestSetDateTimeFormat(true, dateTimeFormat);
	}
	private void requestSetDateTimeFormatEx(String dateTimeFormat) {
		// The payload is the string's default-charset bytes, so its length follows the string
		// rather than a fixed attribute length. A null format is dereferenced here.
		byte[] buf = dateTimeFormat.getBytes();			
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_DATE_TIME_FORMAT, buf);			
		mSmartDeviceRequest.sendRequest();
	}
	
	/*-----------------------------------------------------------------------
						Pedometer Methods
	 ------------------------------------------------------------------------*/
	private void requestCollectionSport(boolean needContinue, Pedometer sport) {
		// Pedometer requests are capped at 30, the size of mRequestPedometer. Past that, the
		// request is neither stored nor queued, and it is logged only when DEBUG is set.
		if (mRequestPedometerCounter >= 30)
		{
			if (DEBUG) Log.w(TAG,"[requestCollectionSport] out of range: " + mRequestPedometerCounter);
			return;
		}
		
		// Only walk and run requests are stored, but the queue entry below is added for any type.
		if(sport.getType() == SmartDeviceParam.PEDOMETER_TYPE_WALK){  
			// walking  
			mRequestPedometer[mRequestPedometerCounter] = sport;   
			mRequestPedometerCounter++;  
		}else if(sport.getType() == SmartDeviceParam.PEDOMETER_TYPE_RUN){  
			// running  
			mRequestPedometer[mRequestPedometerCounter] = sport;  
			mRequestPedometerCounter++;  
		}

		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;  
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SPORT_INFO;  
		mRequestUnitCounter++;  		
		
		if (needContinue) continueSend();
	}
	public synchronized void requestCollectionSport(Pedometer sport) {
		requestCollectionSport(true, sport);
	}
	private void requestCollectionSportEx(Pedometer sport) {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SPORT_INFO_LENGTH];
		int index = sport.getIndex();
		int type = sport.getType();
		// Byte 0 is the index and byte 1 the type, each keeping its low 8 bits.
		buf[0] = (byte) index;
		buf[1] = (byte) type;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_SPORT_INFO, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestCollectionSleep(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_GET_DATA;  
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO;
		mRequestUnitCounter++;
		if (needContinue) continueSend();		
	}
	public synchronized void requestCollectionSleep() {
		requestCollectionSleep(true);
	}
	private void requestCollectionSleepEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO_LENGTH];	
		// The single payload byte is written as zero, the same value the buffer already holds.
		buf[0] = 0x00;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_GET_DATA, SmartDeviceParam.ORDER_OBJECT_SLEEP_INFO, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	/*-----------------------------------------------------------------------
						Custom Methods
	 ------------------------------------------------------------------------*/
	private void requestPushCallState(boolean needContinue, int pushCallState, String pushCallNumber) {
		mRequestPushCallState = pushCallState;
		mRequestPushCallNumber = pushCallNumber;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestPushCallState(int pushCallState, String pushCallNumber) {
		requestPushCallState(true, pushCallState, pushCallNumber);
	}
	private void requestPushCallStateEx(int pushCallState, String pushCallNumber) {
		int len = 0;
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH_LENGTH];
		// With a null number the state byte is not written either, so an all-zero buffer is sent.
		// Otherwise byte 0 holds the state and bytes 1 to 32 hold up to 32 bytes of the number in
		// the default charset.
		if (pushCallNumber != null) {
			byte[] numberBytes = pushCallNumber.getBytes();
			len = (numberBytes.length <= 32 ? numberBytes.length : 32);
			buf[0] = (byte) pushCallState;
			System.arraycopy(numberBytes, 0, buf, 1, len);
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_CALL_STATE_PUSH, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestPushNewMessage(boolean needContinue, int pushNewMessageCounter, String pushNewMessageNumber) {
		mRequestPushNewMessageCounter = pushNewMessageCounter;
		mRequestPushNewMessageNumber = pushNewMessageNumber;
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestPushNewMessage(int pushNewMessageCounter, String pushNewMessageNumber) {
		requestPushNewMessage(true, pushNewMessageCounter, pushNewMessageNumber);
	}
	private void requestPushNewMessageEx(int pushNewMessageCounter, String pushNewMessageNumber) {
		int len = 0;
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH_LENGTH];
		// Same layout as the call-state push: byte 0 holds the count and up to 32 number bytes
		// follow, and a null number leaves everything zero.
		if (pushNewMessageNumber != null) {
			byte[] numberBytes = pushNewMessageNumber.getBytes();
			len = (numberBytes.length <= 32 ? numberBytes.length : 32);
			buf[0] = (byte) pushNewMessageCounter;
			System.arraycopy(numberBytes, 0, buf, 1, len);
		}
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_NEW_MESSAGE_PUSH, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestDeviceFactoryReset(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestDeviceFactoryReset() {
		requestDeviceFactoryReset(true);
	}
	private void requestDeviceFactoryResetEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET_LENGTH];	
		// A fixed zero payload; only the class and attribute select the command.
		buf[0] = 0x00;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_SYSTEM_FACTORY_RESET, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	private void requestDeviceUpgrade(boolean needContinue) {
		mRequestUnit[mRequestUnitCounter][0] = SmartDeviceParam.ORDER_SET_DATA;
		mRequestUnit[mRequestUnitCounter][1] = SmartDeviceParam.ORDER_OBJECT_SYSTEM_UPGRADE;
		mRequestUnitCounter++;
		if (needContinue) continueSend();
	}
	public synchronized void requestDeviceUpgrade() {
		requestDeviceUpgrade(true);
	}
	private void requestDeviceUpgradeEx() {
		byte[] buf = new byte[SmartDeviceParam.ORDER_OBJECT_SYSTEM_UPGRADE_LENGTH];	
		// A fixed zero payload, the same as factory reset.
		buf[0] = 0x00;
		mSmartDeviceRequest.startRequest();
		mSmartDeviceRequest.setRequestProperty(SmartDeviceParam.ORDER_SET_DATA, SmartDeviceParam.ORDER_OBJECT_SYSTEM_UPGRADE, buf);
		mSmartDeviceRequest.sendRequest();
	}
	
	/*-----------------------------------------------------------------------
						Basis Methods
	 ------------------------------------------------------------------------*/
	public synchronized void requestSyncDeviceInfo() {
		// Set.
		requestSetDateTime(false);
		// The batch opens with two set entries, date-time and then language. Both use the phone's
		// clock and locale unless a value was stored earlier in the same batch.
		requestSetLanguage(false);
		// Request.
		requestQueryManufacturer(false);
		requestQueryCategory(false);
		requestQueryModel(false);					
        requestQuerySerialNumber(false);
		requestQueryBtAddress(false);
		requestQueryBatteryLevel(false);
		requestQueryFirmwareVersion(false);
		requestQueryProtocolVersion(false);
		requestQueryCustomBand(false);
		requestQueryCustomModel(false);

		// One query per work alarm index; any index above 4 is logged and skipped by
		// requestQueryWorkAlarm.
		for(int i=0;i<SmartDeviceParam.WORK_ALARM_TOTAL_COUNTER;i++){	
			requestQueryWorkAlarm(false, i);
		}
		requestQuerySportPlan(false);
		requestQueryPersonalName(false);
		requestQueryPersonalWeight(false);
		requestQueryPersonalHeight(false);
		requestQueryWristTurnOnScreen(false);
		requestQueryBrightnessLevel(false);
		requestQueryCustomerSerialNumber(false);	
		requestQueryDateTimeFormat(false);

		Pedometer walk;

		// Each index queues a walk entry and then a run entry, and both are stored. Once 30 are
		// stored, requestCollectionSport stores and queues nothing more, which happens from index
		// 15 on.
		for(int i = 0; i<SmartDeviceParam.PEDOMETER_TOTAL_COUNTER; i++){
			walk = new Pedometer();
			walk.setIndex(i);
			walk.setType(SmartDeviceParam.PEDOMETER_TYPE_WALK);
			requestCollectionSport(false,walk);
			Pedometer run = new Pedometer();
			run.setIndex(i);
			run.setType(SmartDeviceParam.PEDOMETER_TYPE_RUN);
			requestCollectionSport(false,run);				

		}
		requestQuerySalesStatistics(false);
		// Every entry above was queued with needContinue false, and this call sends the first
		// pending one. The batch is 21 fixed entries plus one per work alarm index and two per
		// pedometer index; with 5 and 7 that would be 40 of the 128 rows.
		continueSend();		
	}
	
	public synchronized void requestSetPersonalInfo(PersonInfo user) {
		// user must be non-null. Its four values are stored and queued as name, weight, height and
		// sport plan, and one continueSend starts the first of them.
		String name = user.getName();
		int weight = user.getWeight();
		int height = user.getHeight();
		int sportPlan = user.getSportPlan();

		requestSetPersonalName(false,name);
		requestSetPersonalWeight(false,weight);
		requestSetPersonalHeight(false,height);
		requestSetSportPlan(false, sportPlan);
		continueSend();
	}
	
	/*-----------------------------------------------------------------------
						Members
	 ------------------------------------------------------------------------*/
	private SmartDeviceRequest mSmartDeviceRequest;
	private SmartDeviceManager mSmartDeviceManager;
	
	/**
	 * The regular queue. mRequestUnitCounter is the next row to write and mRequestUnitOffset the
	 * next to send, and clearAllData resets both along with the rows. One batch holds at most 128
	 * rows.
	 */
	private int[][]	mRequestUnit;
	/**
	 * The insert queue, with the same layout and counters; continueSend checks it before the
	 * regular one.
	 */
	private int[][] mRequestInsertUnit;
	
	private Callbacks mCallbacks;
	/**
	 * Created in a field initializer, so it binds to the Looper of the thread that constructs the
	 * manager. That thread must have a Looper, since Handler() throws without one.
	 */
	private Handler mHandler = new RequestManagerHandler();
	
	private int		mRequestUnitOffset		= 0;
	private int		mRequestUnitCounter		= 0;
	private int		mRequestInsertUnitCounter   = 0;
	private int 	mRequestInsertUnitOffset    = 0;

	/**
	 * The counter is the number of pedometer requests stored; the offset is the number already
	 * sent by handleRequestQueue.
	 */
	private int		mRequestPedometerCounter    = 0;
	private int		mRequestPedometerOffset = 0;
	private Pedometer[] mRequestPedometer;

	private boolean mRequestPermissionsEnabled = false;
	private String	mRequestPermissionsCode = null;

	private Alarm	mRequestSedentaryAlarm  = null;
	private Alarm	mRequestSmartAlarm   = null;

	private Alarm	mRequestWorkAlarm       = null;
	/**
	 * The counter counts queued work alarm set entries and the offset counts those dispatched;
	 * requestSetWorkAlarmEx reads the offset to pick the refresh packet.
	 */
	private int		mRequestWorkAlarmCounter    = 0;
	private int		mRequestWorkAlarmOffset = 0;
	private boolean mRequestDisconnectAlarmEnabled = false;

	private int		mRequestSportPlan       = 0;
	private int		mRequestSleepPlan       = 0;
	private RtcTime mRequestRtcTime         = null;
	private String	mRequestLanguage        = null;

	private String	mRequestPersonalName    = null;
	private int		mRequestPersonalWeight  = 0;
	private int		mRequestPersonalHeight  = 0;

	/**
	 * Starts as five empty slots, but requestSetWeather replaces it with the caller's array and
	 * clearAllData sets it to null.
	 */
	private Weather[] mRequestWeather		= new Weather[5];
	/**
	 * One slot per queued message, filled in arrival order and read back in the same order;
	 * clearAllData swaps in a fresh array.
	 */
	private NewMessage[] mRequestNewMessage = new NewMessage[128];
	private int		mRequestNewMessageCounter   = 0;
	private int		mRequestNewMessageOffset    = 0;
	private String 	mRequestDateTimeFormat	= null;

	private boolean mRequestFlip            = false;
	private int		mRequestBrightnessLevel         	= 0;

	private int		mRequestPushCallState           = 0;
	private String	mRequestPushCallNumber          = null;
	private int		mRequestPushNewMessageCounter   = 0;
	private String	mRequestPushNewMessageNumber     = null;

	/**
	 * True while continueSend has handed out an entry and not yet reached the end of both tables.
	 * The insert-table producers check it before starting a chain.
	 */
	private boolean mHasContinue        			= false;
}
