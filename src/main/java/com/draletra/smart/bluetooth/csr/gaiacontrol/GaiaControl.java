package com.draletra.smart.bluetooth.csr.gaiacontrol;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draletra.smart.bluetooth.BtManagerService;
import com.draletra.smart.bluetooth.csr.gaia.library.Gaia;
import com.draletra.smart.bluetooth.csr.gaia.library.GaiaError;
import com.draletra.smart.bluetooth.csr.gaia.library.GaiaLink;
import com.draletra.smart.bluetooth.csr.gaia.library.GaiaPacket;
import com.draletra.smart.bluetooth.csr.gaiacontrol.implementations.ConnectionRunnable;
import com.draletra.smart.bluetooth.csr.gaiacontrol.utils.Utils;

public class GaiaControl implements VMUpdate.IUpdateVMListener, ConnectionRunnable.IConnectionListener
{
	private static final String TAG = "GaiaControl";

	public static final boolean DEBUG = true;

	/** Vendor id used when sending commands. */
	private static final int VENDOR_ID = Gaia.VENDOR_CSR;

	/** Command ids handled by this class. */
	private static final int VM_UPGRADE_CONNECT = Gaia.COMMAND_VM_UPGRADE_CONNECT;
	private static final int VM_UPGRADE_DISCONNECT = Gaia.COMMAND_VM_UPGRADE_DISCONNECT;
	private static final int VM_UPGRADE_CONTROL = Gaia.COMMAND_VM_UPGRADE_CONTROL;
	private static final int EVENT = Gaia.COMMAND_EVENT_NOTIFICATION;

	/**
	 * Handler() binds to the Looper of the thread that first loads this class. That thread must
	 * have a Looper, and every reconnection attempt runs on it.
	 */
	private static final Handler mHandler = new Handler();

	/**
	 * This is static but replaced by every constructor call, so removeCallbacks and restart only
	 * reach the runnable from the most recent instance.
	 */
	private static ConnectionRunnable mConnectionRunnable;

	private VMUpdate mVM;
	GaiaLink mGaiaLink;

	/** The Enum ControlMessage. */
	public enum ControlMessage
	{
		/** connect successful */
		CONNECTED,

		/** disconnect */
		DISCONNECTED,

		/** remote upgrade transfer complete */
		TRANSFER_COMPLETE,

		/** remote update successful */
		UPGRADE_COMPLETE,

		/** remote update progress */
		UPGRADE_PERCENTAGE;

		/**
		 * Return the ControlMessage according to the value.
		 *
		 * @param what
		 *            the requested value.
		 * @return the corresponding ControlMessage.
		 */
		public static ControlMessage valueOf(int what)
		{
			// This reverses ordinal(), which is what this class puts in msg.what for the callback
			// handler. Negative or out-of-range values give null, and reordering the constants
			// changes what receivers decode.
			return what >= 0 && what < ControlMessage.values().length ? ControlMessage.values()[what] : null;
		}
	}

	/** the bt device */
	private BluetoothDevice mDevice;

	private boolean isDisconnectionFromApp = false;
	/** The handler receiving ControlMessage callbacks. */
	private Handler mCallbackHandler = null;

	/** This parameter is changed according to the "VM Control"'s validation. */
	private boolean mVMControlValidateState = false;

	/** Allow reconnecting */
	private boolean mGaiaReconnect = true;
	/** Flag to indicate connecting */
	private boolean mGaiaConnecting = false;

	/**
	 * Handlers are created here with no explicit Looper, so construct this on a thread that has
	 * one. Gaia and VM messages are then handled on that thread.
	 */
	public GaiaControl()
	{
		init();
	}

	/**
	 * Connection events dereference this handler, so set it before connect() or
	 * startRemoteUpgrade() can produce a callback.
	 */
	public void setCallbackHandler(Handler callback)
	{
		mCallbackHandler = callback;
	}

	@Override
	public void sendPacket(int commandId, int... param)
	{
		mGaiaLink.sendCommand(VENDOR_ID, commandId, param);
	}

	@Override
	public void sendPacket(int commandId, byte[] payload)
	{
		mGaiaLink.sendCommand(VENDOR_ID, commandId, payload);
	}

	@Override
	public void disconnectDevice()
	{
		Log.d(TAG, "disconnectDevice");
		// The link is closed before the pending reconnection is cancelled. The upgrade failure is
		// reported only if the VM is still updating.
		mGaiaLink.disconnect();
		if (BtManagerService.isGaiaRemoteUpgradeTransferring())
		{
			mHandler.removeCallbacks(mConnectionRunnable);
			mConnectionRunnable.restart();
			if (mVM.isUpdating())
			{
				Log.d(TAG, "[disconnectDevice] Gaia upgrade transfer failed");
				onUpgradeFailed();
			}
		}

	}

	/**
	 * Register for a notification.
	 *
	 * @param event the notification
	 */
	@Override
	public void registerForNotifications(Gaia.EventId event)
	{
		// Try to register for notifications in all cases.
		mGaiaLink.registerNotification(event);
	}

	/**
	 * Unregister for a notification.
	 *
	 * @param event the notification
	 */
	@Override
	public void unregisterForNotifications(Gaia.EventId event)
	{
		if (mGaiaLink.isConnected())
		{
			mGaiaLink.cancelNotification(event);

		}
	}

	/**
	 * Initiate connection to the device.
	 */
	@Override
	public void connect()
	{
		Log.d(TAG, "[connect] Connecting: " + mGaiaConnecting + ", Connected: " + mGaiaLink.isConnected());
		// This guard stops a second attempt while one is pending or the link is already up. Only
		// the connected, failed and disconnected callbacks clear it.
		if (!mGaiaConnecting && !mGaiaLink.isConnected())
		{
			mGaiaConnecting = true;
			mDevice = BtManagerService.getBluetoothDevice();
			if (mDevice != null)
			{
				Log.d(TAG, "Bt addr is: " + mDevice.getAddress());
			}
			else
			{
				Log.d(TAG, "Device is null");
			}
			mGaiaLink.connect(mDevice, mGaiaLink.getTransport());
		}
		else
		{
			Log.d(TAG, "has been connected");
		}
	}

	public boolean isConnected()
	{
		return mGaiaLink.isConnected();
	}

	@Override
	public void connectFailed()
	{
		Log.d(TAG, "connectFailed");
		// This is cleared before notifying, so a callback that calls connect() again is not
		// blocked by the guard.
		mGaiaConnecting = false;
		mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
		if (mVM.isUpdating())
		{
			Log.d(TAG, "[connectFailed] Gaia upgrade failed");
			onUpgradeFailed();
		}
	}

	/**
	 * Initialise GAIA and VM Update libraries.
	 */
	private void init()
	{
		// Create the object to Update the VM.
		mVM = VMUpdate.newInstance();
		mVM.setVMListener(this);
		mVM.setReceiveHandler(getVMHandler());

		// Get the GaiaLink singleton and set the handler to receive messages.
		mGaiaLink = GaiaLink.getInstance();
		mGaiaLink.setReceiveHandler(getGaiaHandler());

		// Create the object to reconnect to the device.
		mConnectionRunnable = new ConnectionRunnable(this);
	}

	/**
	 * Start remote upgrade.
	 */
	public void startRemoteUpgrade()
	{
		if (!mVM.isUpdating())
		{
			// If Gaia remote update is not performing, start Gaia remote update.
			mGaiaReconnect = true;
			mVM.onDeviceConnected();
		}
	}

	/**
	 * Handle errors from the GAIA link.
	 *
	 * @param error
	 *            The error to handle.
	 */
	private void handleError(GaiaError error)
	{
		// Both branches schedule a reconnection 10 s later. An earlier pending one is removed
		// first, so repeated errors keep a single run queued.
		mHandler.removeCallbacks(mConnectionRunnable);
		switch (error.getType())
		{
			case CONNECTION_FAILED:
				Log.w(TAG, "Received error: " + error.getStringException());
				mHandler.postDelayed(mConnectionRunnable, 10 * 1000);
				break;

			default:
				Log.w(TAG, "Received error2: type=" + error.getType() + ", msg=" + error.getStringException());
				mHandler.postDelayed(mConnectionRunnable, 10 * 1000);
				break;
		}
	}

	/**
	 * Handle packet messages from the GAIA device.
	 *
	 * @param msg
	 *            The message to handle.
	 */
	private void handlePacket(Message msg)
	{
		// Cast message into a GaiaPaket.
		GaiaPacket packet = (GaiaPacket) msg.obj;

		switch (packet.getCommand())
		{
			case VM_UPGRADE_CONNECT:
				{
					// Check the status of the packet.
					boolean validate = checkStatus(packet);
					Log.i(TAG, "Received \"VM connection\" packet with a " + validate + " status.");

					if (validate)
					{
						mVM.onUpdateActivated();
					}
					else
					{
						mVM.onUpdateActivatedFailed();
					}
				}
				break;
			case VM_UPGRADE_DISCONNECT:
				{
					// Check the status of the packet.
					boolean validate = checkStatus(packet);
					Log.i(TAG, "Received \"VM disconnection\" packet with a " + validate + " status.");
					mVM.onVMDisconnected();
				}
				break;
			case VM_UPGRADE_CONTROL:
				{
					// Check the status of the packet.
					boolean validate = checkStatus(packet);

					/*
					 * This handler can receive multiple messages to indicate success/error. Therefore the log is
					 * only written if the value differs from the precedent.
					 */
					if (mVMControlValidateState != validate)
					{
						// Validate the state of the "VM Control".
						mVMControlValidateState = validate;
						// The state starts false, so a first failure is not logged. Only a first
						// success and later changes are logged.
						Log.i(TAG, "Received \"VM Control\" packet with a " + validate + " status.");
					}

					if (validate)
					{
						mVM.onVMControlSucceed();
					}
					else
					{
						mVM.onVMControlFailed();
					}
				}
				break;
			case EVENT:
				{
					Log.i(TAG, "Received \"Notification\" packet.");
					handleEvent(packet);
				}
				break;
			default:
				if (packet.isAcknowledgement())
				{
					Log.i(TAG, "ACK - command: " + packet.getCommand() + " - status: " + packet.getStatus());
				}
				// The result is unused. This call is made only for its logging of NOT_SUPPORTED
				// and other non-success statuses.
				checkStatus(packet);
				break;
		}
	}

	/**
	 * Handles Notification packet.
	 *
	 * @param packet
	 *            the Notification packet.
	 */
	private void handleEvent(GaiaPacket packet)
	{
		Gaia.EventId event = packet.getEvent();
		switch (event)
		{
			case VMU_PACKET:
				mVM.handleVMEvent(packet);
				break;

			default:
				Log.i(TAG, "Received event: " + event);
				break;
		}
	}

	/**
	 * Check the status of the packet.
	 */
	private boolean checkStatus(GaiaPacket packet)
	{
		boolean validate = false;

		// Packets that are not acknowledgements, and every status other than SUCCESS, return
		// false.
		if (packet.isAcknowledgement())
		{
			Gaia.Status status = packet.getStatus();

			switch (status)
			{
				case SUCCESS:
					validate = true;
					break;

				case NOT_SUPPORTED:
					receivePacketCommandNotSupported(packet);
					break;
				default:
					Log.i(TAG, "Status " + packet.getStatus().toString()
							+ " with the command " + Utils.getIntToHexadecimal(packet.getCommand()));
					break;
			}
		}

		return validate;
	}

	/**
	 * Message for each packet corresponding to an unsupported command.
	 *
	 * @param packet
	 *            the packet.
	 */
	private void receivePacketCommandNotSupported(GaiaPacket packet)
	{
		switch (packet.getCommand())
		{
			case VM_UPGRADE_CONNECT:
				Log.i(TAG, "Update VM connection not supported.");
				break;

			case VM_UPGRADE_DISCONNECT:
				Log.i(TAG, "Update VM DISconnection not supported.");
				break;

			case VM_UPGRADE_CONTROL:
				Log.i(TAG, "Update VM Control not supported.");
				break;

			default:
				break;
		}
	}

	/**
	 * Attempt to reconnect to the device.
	 */
	private void attemptReconnection()
	{
		// Removing before posting keeps at most one pending attempt, 10 s (10 * 1000 ms) from the
		// last call.
		mHandler.removeCallbacks(mConnectionRunnable);
		mHandler.postDelayed(mConnectionRunnable, 10 * 1000);
	}

	/**
	 * Called when a device is disconnected.
	 */
	private void onDeviceDisconnected()
	{
		Log.d(TAG, "onDeviceDisconnected");
		// This clears the guard in connect() so a later connect() call can start a new attempt.
		mGaiaConnecting = false;
		// A disconnect during the transfer itself is only reported. Reconnection is tried only
		// when the VM is still updating after the transfer and reconnecting is allowed.
		if (BtManagerService.isGaiaRemoteUpgradeTransferring())
		{
			Log.d(TAG, "[onDeviceDisconnected] Gaia upgrade transfer failed");
			mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
		}
		else if (mVM.isUpdating())
		{
			if (mGaiaReconnect)
			{
				Log.d(TAG, "[onDeviceDisconnected] Gaia upgrade completed, now reconnect");
				// Gaia upgrade maybe completed, gaia will disconnect, now attempt to reconnect to the device.
				mVM.onDeviceDisconnected();
				// This runs after the VM is told of the disconnect, so the reconnection finds the
				// VM in its disconnected state.
				attemptReconnection();
			}
			else
			{
				Log.d(TAG, "[onDeviceDisconnected] Gaia upgrade completed, force close bt, upgrade failed");
				mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
			}
		}
		else
		{
			Log.d(TAG, "[onDeviceDisconnected] Gaia disconnected");
			mCallbackHandler.obtainMessage(ControlMessage.DISCONNECTED.ordinal()).sendToTarget();
		}
	}

	public void onUpgradeFailed()
	{
		// Gaia upgrade failed
		mVM.onDeviceDisconnected();
		mVM.onVMUpgradeFailed();
	}

	public void setGaiaReconnect(boolean isReconnect)
	{
		mGaiaReconnect = isReconnect;
		// Disabling reconnection also cancels any attempt already queued, so a later disconnect
		// mid-update reports DISCONNECTED instead of reconnecting.
		if (!mGaiaReconnect)
		{
			mHandler.removeCallbacks(mConnectionRunnable);
			mConnectionRunnable.restart();
		}
	}

	/**
	 * Called when device connected.
	 */
	private void onDeviceConnected()
	{
		Log.d(TAG, "onDeviceConnected");
		mGaiaConnecting = false;
		mCallbackHandler.obtainMessage(ControlMessage.CONNECTED.ordinal()).sendToTarget();
		// Gaia did connect, stop connection runnable.
		mHandler.removeCallbacks(mConnectionRunnable);
		mConnectionRunnable.restart();

		// This only happens after a reconnection mid-update. Restarting lets the VM confirm that
		// the upgrade completed.
		if (mVM.isUpdating())
		{
			Log.d(TAG, "Start bt remote upgrade again, because gaia will check upgrade completed");
			// Gaia remote update is running, start Gaia remote update again to notify Gaia remote update completed.
			mVM.onDeviceConnected();
		}
	}

	protected Handler getGaiaHandler()
	{
		return new GaiaHandler();
	}

	protected Handler getVMHandler()
	{
		return new VMHandler();
	}

	/** The Class GaiaHandler. */
	private class GaiaHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			String handleMessage = "Handle a message from Gaia: ";

			switch (GaiaLink.Message.valueOf(msg.what))
			{
				case ERROR:
					Log.i(TAG, handleMessage + "ERROR");
					GaiaError error = (GaiaError) msg.obj;
					handleError(error);
					break;

				case PACKET:
					handlePacket(msg);
					break;

				case CONNECTED:
					Log.i(TAG, handleMessage + "CONNECTED");
					onDeviceConnected();
					break;

				case DISCONNECTED:
					Log.i(TAG, handleMessage + "DISCONNECTED");
					onDeviceDisconnected();
					break;

				default:

					if (DEBUG)
					{
						Log.d(TAG, handleMessage + "OTHER MESSAGE: " + msg);
					}

					break;
			}
		}
	}

	/** The Class VMHandler. */
	private class VMHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			String handleMessage = "Handle a message from VM: ";

			switch (VMUpdate.Message.valueOf(msg.what))
			{
				case TRANSFER_COMPLETE:
					mCallbackHandler.obtainMessage(ControlMessage.TRANSFER_COMPLETE.ordinal()).sendToTarget();
					break;
				case UPGRADE_COMPLETE:
					mCallbackHandler.obtainMessage(ControlMessage.UPGRADE_COMPLETE.ordinal()).sendToTarget();
					break;
				case UPGRADE_PERCENTAGE:
					// Only the percentage in arg1 is forwarded, and arg2 is always 0.
					mCallbackHandler.obtainMessage(ControlMessage.UPGRADE_PERCENTAGE.ordinal(), msg.arg1, 0)
							.sendToTarget();
					break;

				default:
					// Ignore other messages.
					if (DEBUG)
					{
						Log.d(TAG, handleMessage + "OTHER MESSAGE: " + msg);
					}
					break;
			}
		}
	}
}
