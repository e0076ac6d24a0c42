/*
 * Assembles one request packet in a fixed-size byte buffer and hands it to a Callbacks object
 * through an Android Handler. Callers reset the buffer with startRequest, append blocks with
 * setRequestProperty, then call sendRequest, which posts the packet and starts a timeout.
 * sendRequestContinue cancels that timeout, sendRequestCompleted cancels it and posts a
 * completion, and if neither comes in time a failure is posted.
 */
package com.draletra.smart.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draletra.smart.bluetooth.spp.library.SppPacket;

public class SmartDeviceRequest {
	
	private static final String TAG = "SmartDeviceRequest";
	private static final boolean DEBUG = true;
	
	/**
	 * Milliseconds after sendRequest before the failure callback is posted, unless the timeout is
	 * cancelled first.
	 */
	private static final int WAIT_COMPLETED_DURATION = 10000;
	
	public interface Callbacks {
		public void sppSendPacket(SppPacket packet);
		public void sppSendPacketFail();
		public void sppSendPacketCompleted();
	}
	
	private Callbacks mCallbacks;

	private byte []mRequestData;
	private int mRequestCount = 0;
	
	/**
	 * Created during construction, so it binds to the constructing thread's Looper, and all
	 * callbacks and timeouts run on that thread.
	 */
	private Handler mHandler = new RequestHandler();
	
	private final class RequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SmartDeviceParam.SPP_SEND_PACKET:
				mCallbacks.sppSendPacket((SppPacket) msg.obj);
				break;
			case SmartDeviceParam.SPP_SEND_PACKET_COMPLETED:
				mCallbacks.sppSendPacketCompleted();
				break;
			case SmartDeviceParam.SPP_SEND_PACKET_FAIL:
				mCallbacks.sppSendPacketFail();
			}
		}
	}
	
	public SmartDeviceRequest(Callbacks callbacks) {
		mCallbacks = callbacks;
		
		mRequestData =  new byte[SmartDeviceParam.ONE_PACKET_SIZE];
	}
	
	private void sppSendPacket(SppPacket packet) {
		// Removing any undelivered send first keeps at most one queued, so a rapid second send
		// replaces the first.
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET, packet).sendToTarget();
		
		if (DEBUG) Log.d(TAG, "[sppSendPacket] data=" + getStringFromBytes(packet.getPayload()));
	}
	
	private void sppSendPacketCompleted() {
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_COMPLETED).sendToTarget();
	}
	
	private void sppSendPacketFail() {
		mHandler.removeMessages(SmartDeviceParam.SPP_SEND_PACKET_FAIL);
		mHandler.obtainMessage(SmartDeviceParam.SPP_SEND_PACKET_FAIL).sendToTarget();
	}
	
	// Reports a failure when no completion arrives within the timeout
	private Runnable mPacketRunnable = new Runnable() {
		
		@Override
		public void run() {
			sppSendPacketFail();
		}
	};
	
	private void waitSppPacketCompleted() {
		mHandler.removeCallbacks(mPacketRunnable);
		mHandler.postDelayed(mPacketRunnable, WAIT_COMPLETED_DURATION);
	}
	
	private void removeWaitSppPacket() {
		mHandler.removeCallbacks(mPacketRunnable);
	}
	
	/**
	 * Call before each new request: it zeroes the buffer and resets the fill count so that earlier
	 * blocks are not resent.
	 */
	public void startRequest() {
		for(int i = 0; i < SmartDeviceParam.ONE_PACKET_SIZE; i++)
			mRequestData[i] = 0;
		
		mRequestCount = 0;
	}
	
	public void setRequestProperty(int src, int mode, byte []data) {
		int reqInfoLen = 4;
		int dataLen = data.length;
		int reqLen = dataLen + reqInfoLen;//Requested Function Body Length
		
		int checksLen = 2;
		
		// A block takes reqLen + 2 bytes and is dropped silently unless it ends before the
		// buffer's last byte; with 3 data bytes reqLen is 7 and the block is 9 bytes, written at
		// count 0 only when 9 < ONE_PACKET_SIZE.
		if ( mRequestCount + reqLen + checksLen < SmartDeviceParam.ONE_PACKET_SIZE ) {
			mRequestData[mRequestCount++] = (byte) src;
			mRequestData[mRequestCount++] = (byte) 0xFF;
			mRequestData[mRequestCount++] = (byte) (reqLen & SmartDeviceParam.INT_1BYTE);//Requested Function Body Length...Low byte
			mRequestData[mRequestCount++] = (byte) ((reqLen & SmartDeviceParam.INT_2BYTE) >> SmartDeviceParam.OFF_SET_1BYTE);//Requested Function Body Length...High byte
			mRequestData[mRequestCount++] = (byte) (mode & SmartDeviceParam.INT_1BYTE);//Protocol Mode...Low byte  
			mRequestData[mRequestCount++] = (byte) ((mode & SmartDeviceParam.INT_2BYTE) >> SmartDeviceParam.OFF_SET_1BYTE);//Protocol Mode...High byte
			System.arraycopy(data, 0, mRequestData, mRequestCount, dataLen);
			mRequestCount += dataLen;
		}
	}
	
	public void sendRequest() {
		SppPacket packet = new SppPacket(mRequestData, mRequestCount);
		sppSendPacket(packet);
		waitSppPacketCompleted();
	}
	
	/**
	 * Cancels the timeout without posting anything, so no failure or completion follows unless
	 * another send restarts it.
	 */
	public void sendRequestContinue() {
		removeWaitSppPacket();
	}
	
	public void sendRequestCompleted() {
		removeWaitSppPacket();
		sppSendPacketCompleted();
	}
	
	private String getStringFromBytes(byte []data) {
		String hex = "";
		if (data == null) {
			hex = "null";
		} else {
			for(byte b : data) {
				// Two lowercase hex digits plus a space per byte, so {0x01, (byte) 0xAB} gives "01
				// ab ".
				hex += String.format("%02x ", b);
			}
		}
		
		return hex;
	}
}
