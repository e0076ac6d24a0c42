package com.draletra.smart.bluetooth.csr.gaiacontrol;

import android.os.Handler;
import android.util.Log;

import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.bluetooth.csr.gaia.library.Gaia;
import com.draletra.smart.bluetooth.csr.gaia.library.GaiaPacket;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The CSR VM upgrade of the band's Bluetooth firmware, run over GAIA.
 *
 * The host opens the VM upgrade with VM_UPGRADE_CONNECT (0x0640) and registers for VMU_PACKET
 * events. Upgrade packets [opcode, length (2, BE), data] then go to the band inside
 * VM_UPGRADE_CONTROL (0x0642) and come back inside VMU_PACKET event notifications (0x4003, payload
 * [event id, opcode, length (2, BE), data]). The exchange:
 *
 * <pre>
 * SYNC_REQ [file id (4)]              SYNC_CFM [resume point, file id (4), version]
 * START_REQ                           START_CFM [status, battery (2)]
 * resume point START:
 *   START_DATA_REQ                    DATA_BYTES_REQ [count (4), skip (4)]
 *   DATA [last, bytes] ... (the next one on each ACK of 0x0642, until count is sent)
 *   after the last byte of the file:
 *   IS_VALIDATION_DONE_REQ            IS_VALIDATION_DONE_CFM [delay ms (2)] (ask again later)
 *                                     or TRANSFER_COMPLETE_IND
 *   TRANSFER_COMPLETE_RES [0]         (the band reboots, the link drops, GaiaControl reconnects)
 * resume point POST_REBOOT or COMMIT, after the reconnection:
 *   IN_PROGRESS_RES [0]               COMMIT_REQ
 *   COMMIT_CFM [0]                    COMPLETE_IND
 *   VM_UPGRADE_DISCONNECT (0x0641), and on its ACK: UPGRADE_COMPLETE
 * </pre>
 *
 * The file id is the last four bytes of the file's MD5. "skip" counts bytes to pass over from the
 * current position in the file. ERROR_WARN_IND [code (2)] is answered with ERROR_WARN_RES [code]
 * and fails the upgrade. Message ordinals are posted as Message.what to the receive handler.
 */
public class VMUpdate
{
	private static final String TAG = "VMUpdate";
	private static final boolean DEBUG = true;

	/** Opcodes of the upgrade packets. */
	private static final int UPGRADE_START_REQ = 0x01;
	private static final int UPGRADE_START_CFM = 0x02;
	private static final int UPGRADE_DATA_BYTES_REQ = 0x03;
	private static final int UPGRADE_DATA = 0x04;
	private static final int UPGRADE_ABORT_REQ = 0x07;
	private static final int UPGRADE_TRANSFER_COMPLETE_IND = 0x0B;
	private static final int UPGRADE_TRANSFER_COMPLETE_RES = 0x0C;
	private static final int UPGRADE_IN_PROGRESS_RES = 0x0E;
	private static final int UPGRADE_COMMIT_REQ = 0x0F;
	private static final int UPGRADE_COMMIT_CFM = 0x10;
	private static final int UPGRADE_ERROR_WARN_IND = 0x11;
	private static final int UPGRADE_COMPLETE_IND = 0x12;
	private static final int UPGRADE_SYNC_REQ = 0x13;
	private static final int UPGRADE_SYNC_CFM = 0x14;
	private static final int UPGRADE_START_DATA_REQ = 0x15;
	private static final int UPGRADE_IS_VALIDATION_DONE_REQ = 0x16;
	private static final int UPGRADE_IS_VALIDATION_DONE_CFM = 0x17;
	private static final int UPGRADE_ERROR_WARN_RES = 0x1F;

	/** Resume points the band reports in SYNC_CFM. */
	private static final int RESUME_START = 0;
	private static final int RESUME_PRE_VALIDATE = 1;
	private static final int RESUME_PRE_REBOOT = 2;
	private static final int RESUME_POST_REBOOT = 3;
	private static final int RESUME_COMMIT = 4;

	/** Action byte of TRANSFER_COMPLETE_RES, IN_PROGRESS_RES and COMMIT_CFM: go on. */
	private static final int ACTION_CONTINUE = 0;

	/** A GAIA payload holds 254 bytes: 3 of packet header and 1 "last" flag leave 250. */
	private static final int MAX_DATA_SIZE = Gaia.MAX_PAYLOAD - 4;

	private IUpdateVMListener mListener;
	private Handler mReceiveHandler;

	private boolean isUpdating = false;
	/** The band has accepted VM_UPGRADE_CONNECT on this link. */
	private boolean mVMConnected = false;
	/** COMPLETE_IND has arrived; the ACK of VM_UPGRADE_DISCONNECT ends the upgrade. */
	private boolean mCompleted = false;
	private int mResumePoint = RESUME_START;

	private byte[] mFileData;
	private int mOffset = 0;
	/** Bytes of the band's last DATA_BYTES_REQ still to send. */
	private int mBytesToSend = 0;
	private int mPercentage = -1;

	public enum Message
	{
		TRANSFER_COMPLETE, UPGRADE_COMPLETE, UPGRADE_PERCENTAGE;

		public static Message valueOf(int what)
		{
			return what >= 0 && what < values().length ? values()[what] : null;
		}
	}

	/** What the VM upgrade needs of the GAIA link (GaiaControl). */
	public interface IUpdateVMListener
	{
		void sendPacket(int commandId, int... param);

		void sendPacket(int commandId, byte[] payload);

		void registerForNotifications(Gaia.EventId event);

		void unregisterForNotifications(Gaia.EventId event);

		void disconnectDevice();
	}

	private final Runnable mValidationRequest = new Runnable()
	{
		@Override
		public void run()
		{
			sendUpgradePacket(UPGRADE_IS_VALIDATION_DONE_REQ);
		}
	};

	/**
	 * Posted behind the TRANSFER_COMPLETE message, so that the receivers learn the transfer is over
	 * before the band reboots and the link drops.
	 */
	private final Runnable mTransferCompleteResponse = new Runnable()
	{
		@Override
		public void run()
		{
			sendUpgradePacket(UPGRADE_TRANSFER_COMPLETE_RES, ACTION_CONTINUE);
		}
	};

	private VMUpdate()
	{
	}

	public static VMUpdate newInstance()
	{
		return new VMUpdate();
	}

	public void setVMListener(IUpdateVMListener listener)
	{
		mListener = listener;
	}

	public void setReceiveHandler(Handler handler)
	{
		mReceiveHandler = handler;
	}

	public boolean isUpdating()
	{
		return isUpdating;
	}

	/**
	 * Starts the upgrade on a connected link, or takes it up again after the band's reboot.
	 */
	public void onDeviceConnected()
	{
		if (DEBUG) Log.d(TAG, "[onDeviceConnected] updating: " + isUpdating);
		isUpdating = true;
		mCompleted = false;
		mListener.registerForNotifications(Gaia.EventId.VMU_PACKET);
		mListener.sendPacket(Gaia.COMMAND_VM_UPGRADE_CONNECT);
	}

	/** ACK of VM_UPGRADE_CONNECT: synchronise with the band on the file. */
	public void onUpdateActivated()
	{
		if (!isUpdating)
		{
			return;
		}
		mVMConnected = true;
		if (mFileData == null && !readUpgradeFile())
		{
			abort();
			return;
		}
		sendUpgradePacket(UPGRADE_SYNC_REQ, getFileIdentifier());
	}

	public void onUpdateActivatedFailed()
	{
		if (isUpdating)
		{
			Log.w(TAG, "The band refused the VM upgrade connection");
			abort();
		}
	}

	/** ACK of VM_UPGRADE_DISCONNECT. */
	public void onVMDisconnected()
	{
		mVMConnected = false;
		if (mCompleted)
		{
			mCompleted = false;
			mListener.unregisterForNotifications(Gaia.EventId.VMU_PACKET);
			reset();
			mReceiveHandler.obtainMessage(Message.UPGRADE_COMPLETE.ordinal()).sendToTarget();
		}
	}

	/** ACK of VM_UPGRADE_CONTROL: the band has taken the last packet, so the next data may go. */
	public void onVMControlSucceed()
	{
		if (mBytesToSend > 0)
		{
			sendNextData();
		}
	}

	public void onVMControlFailed()
	{
		if (isUpdating)
		{
			Log.w(TAG, "The band refused an upgrade packet");
			abort();
		}
	}

	/** A VMU_PACKET event: [event id, opcode, length (2, BE), data]. */
	public void handleVMEvent(GaiaPacket packet)
	{
		byte[] payload = packet.getPayload();
		if (!isUpdating || payload.length < 4)
		{
			if (DEBUG) Log.d(TAG, "[handleVMEvent] ignored, updating: " + isUpdating);
			return;
		}
		int opcode = payload[1] & 0xFF;
		int length = Math.min(getUint(payload, 2, 2), payload.length - 4);
		byte[] data = new byte[length];
		System.arraycopy(payload, 4, data, 0, length);
		if (DEBUG) Log.d(TAG, "[handleVMEvent] opcode " + opcode + ", length " + length);

		switch (opcode)
		{
			case UPGRADE_SYNC_CFM:
				mResumePoint = length > 0 ? data[0] : RESUME_START;
				sendUpgradePacket(UPGRADE_START_REQ);
				break;

			case UPGRADE_START_CFM:
				if (length == 0 || data[0] != 0)
				{
					Log.w(TAG, "The band did not start the upgrade");
					abort();
				}
				else
				{
					onUpgradeStarted();
				}
				break;

			case UPGRADE_DATA_BYTES_REQ:
				if (length >= 8)
				{
					mBytesToSend = getUint(data, 0, 4);
					mOffset += getUint(data, 4, 4);
					sendNextData();
				}
				break;

			case UPGRADE_IS_VALIDATION_DONE_CFM:
				mReceiveHandler.postDelayed(mValidationRequest, length >= 2 ? getUint(data, 0, 2) : 0);
				break;

			case UPGRADE_TRANSFER_COMPLETE_IND:
				mResumePoint = RESUME_POST_REBOOT;
				mReceiveHandler.obtainMessage(Message.TRANSFER_COMPLETE.ordinal()).sendToTarget();
				mReceiveHandler.post(mTransferCompleteResponse);
				break;

			case UPGRADE_COMMIT_REQ:
				mResumePoint = RESUME_COMMIT;
				sendUpgradePacket(UPGRADE_COMMIT_CFM, ACTION_CONTINUE);
				break;

			case UPGRADE_COMPLETE_IND:
				mCompleted = true;
				mListener.sendPacket(Gaia.COMMAND_VM_UPGRADE_DISCONNECT);
				break;

			case UPGRADE_ERROR_WARN_IND:
				Log.w(TAG, "The band reports upgrade error " + (length >= 2 ? getUint(data, 0, 2) : -1));
				sendUpgradePacket(UPGRADE_ERROR_WARN_RES, length >= 2 ? new byte[] { data[0], data[1] } : new byte[0]);
				abort();
				break;

			default:
				break;
		}
	}

	/** The link is gone (the band's reboot, or a failure); the upgrade itself stays as it is. */
	public void onDeviceDisconnected()
	{
		mVMConnected = false;
		mBytesToSend = 0;
		if (mReceiveHandler != null)
		{
			mReceiveHandler.removeCallbacks(mValidationRequest);
			mReceiveHandler.removeCallbacks(mTransferCompleteResponse);
		}
	}

	public void onVMUpgradeFailed()
	{
		Log.d(TAG, "[onVMUpgradeFailed]");
		reset();
	}

	private void onUpgradeStarted()
	{
		switch (mResumePoint)
		{
			case RESUME_START:
				mOffset = 0;
				mPercentage = -1;
				sendUpgradePacket(UPGRADE_START_DATA_REQ);
				break;
			case RESUME_PRE_VALIDATE:
			case RESUME_PRE_REBOOT:
				sendUpgradePacket(UPGRADE_IS_VALIDATION_DONE_REQ);
				break;
			default:
				sendUpgradePacket(UPGRADE_IN_PROGRESS_RES, ACTION_CONTINUE);
				break;
		}
	}

	/** Sends one DATA packet of the bytes the band asked for; the last of the file says so. */
	private void sendNextData()
	{
		int size = Math.max(0, Math.min(Math.min(mBytesToSend, MAX_DATA_SIZE), mFileData.length - mOffset));
		boolean last = mOffset + size >= mFileData.length;
		byte[] data = new byte[size + 1];
		data[0] = (byte) (last ? 1 : 0);
		System.arraycopy(mFileData, Math.min(mOffset, mFileData.length), data, 1, size);
		mOffset += size;
		mBytesToSend = last ? 0 : mBytesToSend - size;
		sendUpgradePacket(UPGRADE_DATA, data);
		updatePercentage();
		if (last)
		{
			mResumePoint = RESUME_PRE_VALIDATE;
			sendUpgradePacket(UPGRADE_IS_VALIDATION_DONE_REQ);
		}
	}

	/** Both upgrades share one bar: the MCU file, then this one. */
	private void updatePercentage()
	{
		int mcuSize = BtManagerService.getRemoteUpgradeMcuDataSize();
		int total = BtManagerService.getRemoteUpgradeTotalDataSize();
		if (total <= 0)
		{
			total = mcuSize + mFileData.length;
		}
		int percentage = total > 0 ? (int) ((mcuSize + (long) Math.min(mOffset, mFileData.length)) * 100 / total) : 100;
		if (percentage != mPercentage)
		{
			mPercentage = percentage;
			mReceiveHandler.obtainMessage(Message.UPGRADE_PERCENTAGE.ordinal(), percentage, 0).sendToTarget();
		}
	}

	/** Tells the band (if it listens) and drops the link; GaiaControl reports the failure. */
	private void abort()
	{
		if (mVMConnected)
		{
			sendUpgradePacket(UPGRADE_ABORT_REQ);
		}
		reset();
		mListener.disconnectDevice();
	}

	private void reset()
	{
		isUpdating = false;
		mVMConnected = false;
		mCompleted = false;
		mResumePoint = RESUME_START;
		mFileData = null;
		mOffset = 0;
		mBytesToSend = 0;
		mPercentage = -1;
		onDeviceDisconnected();
	}

	private boolean readUpgradeFile()
	{
		File file = BtManagerService.getBtUpgradeFile();
		if (file == null)
		{
			Log.w(TAG, "No Bluetooth upgrade file");
			return false;
		}
		try
		{
			DataInputStream input = new DataInputStream(new FileInputStream(file));
			try
			{
				byte[] data = new byte[(int) file.length()];
				input.readFully(data);
				mFileData = data;
				return true;
			}
			finally
			{
				input.close();
			}
		}
		catch (IOException e)
		{
			Log.w(TAG, "Cannot read " + file + ": " + e.getMessage());
			return false;
		}
	}

	/** The last four bytes of the file's MD5. */
	private byte[] getFileIdentifier()
	{
		try
		{
			byte[] md5 = MessageDigest.getInstance("MD5").digest(mFileData);
			return new byte[] { md5[12], md5[13], md5[14], md5[15] };
		}
		catch (NoSuchAlgorithmException e)
		{
			return new byte[4];
		}
	}

	private void sendUpgradePacket(int opcode, int... data)
	{
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
		{
			bytes[i] = (byte) data[i];
		}
		sendUpgradePacket(opcode, bytes);
	}

	private void sendUpgradePacket(int opcode, byte[] data)
	{
		byte[] packet = new byte[data.length + 3];
		packet[0] = (byte) opcode;
		packet[1] = (byte) (data.length >> 8);
		packet[2] = (byte) data.length;
		System.arraycopy(data, 0, packet, 3, data.length);
		mListener.sendPacket(Gaia.COMMAND_VM_UPGRADE_CONTROL, packet);
	}

	private static int getUint(byte[] buffer, int offset, int size)
	{
		int value = 0;
		for (int i = 0; i < size; i++)
		{
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		}
		return value;
	}
}
