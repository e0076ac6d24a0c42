/*
 * Keeps one shared RFCOMM link to the band. connect() starts a ConnectThread; when it succeeds,
 * onConnected stores the socket and output stream under the instance lock, starts a ReadThread and
 * posts CONNECTED. The reader extracts frames and posts them as PACKET. Callers write commands on
 * their own thread. disconnect() clears both thread fields before closing the socket. Each thread
 * compares itself with the current field, so a thread that has been dropped (after a disconnect,
 * for example) posts nothing and closes what it opened.
 */
package com.draletra.smart.bluetooth.csr.gaia.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM link to the band for GAIA. connect() opens the socket on its own thread; a reader
 * thread then finds the GAIA frames in the byte stream (see GaiaPacket) and posts each one as a
 * GaiaPacket. Message ordinals are posted as Message.what to the receive handler.
 */
public class GaiaLink
{
	private static final String TAG = "GaiaLink";
	private static final boolean DEBUG = true;

	/**
	 * Large enough for the longest frame: 8 header bytes, 255 payload bytes and 1 checksum byte
	 * make 264.
	 */
	private static final int BUFFER_SIZE = 1024;

	private static GaiaLink mInstance = null;

	private Handler mReceiveHandler;
	private Transport mTransport = Transport.BT_GAIA;
	private BluetoothSocket mSocket;
	private OutputStream mOutputStream;
	/**
	 * Under the lock at most one of these two is set: connecting, connected, or neither when idle.
	 */
	private ConnectThread mConnectThread;
	private ReadThread mReadThread;

	/** Messages posted to the receive handler. */
	public enum Message
	{
		/** obj is a GaiaError. */
		ERROR,
		/** obj is a GaiaPacket. */
		PACKET,
		CONNECTED,
		DISCONNECTED;

		/**
		 * Maps Message.what back to a constant, and gives null for an unknown value.
		 */
		public static Message valueOf(int what)
		{
			return what >= 0 && what < values().length ? values()[what] : null;
		}
	}

	/** The RFCOMM service the link opens. */
	public enum Transport
	{
		BT_SPP("00001101-0000-1000-8000-00805F9B34FB"),
		BT_GAIA("00001107-D102-11E1-9B23-00025B00A5A5");

		private final UUID mUuid;

		Transport(String uuid)
		{
			mUuid = UUID.fromString(uuid);
		}
	}

	private GaiaLink()
	{
	}

	/**
	 * Synchronized so that two threads calling at once cannot create two links.
	 */
	public static synchronized GaiaLink getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new GaiaLink();
		}
		return mInstance;
	}

	public void setReceiveHandler(Handler handler)
	{
		mReceiveHandler = handler;
	}

	public Transport getTransport()
	{
		return mTransport;
	}

	/**
	 * A null device, or a socket that fails to open, is reported as ERROR (CONNECTION_FAILED) and
	 * then DISCONNECTED.
	 */
	public synchronized void connect(BluetoothDevice device, Transport transport)
	{
		// A second connect while one is pending or open is ignored, and no message is posted for
		// it.
		if (mConnectThread != null || mReadThread != null)
		{
			if (DEBUG) Log.d(TAG, "[connect] already connecting or connected");
			return;
		}
		if (device == null)
		{
			onConnectFailed(null, null);
			return;
		}
		// The transport is recorded before the socket opens, so getTransport() reports it even if
		// the connection then fails.
		mTransport = transport;
		mConnectThread = new ConnectThread(device, transport);
		mConnectThread.start();
	}

	/** Closes the socket (or abandons a pending connect) and posts DISCONNECTED. */
	public void disconnect()
	{
		if (DEBUG) Log.d(TAG, "[disconnect]");
		// The threads are cleared first. A blocked read then fails on the closed socket, and its
		// onConnectionLost finds itself stale, so only the DISCONNECTED below is posted.
		// DISCONNECTED is posted even when the link was already idle.
		synchronized (this)
		{
			mConnectThread = null;
			mReadThread = null;
			closeSocket();
		}
		sendMessage(Message.DISCONNECTED, null);
	}

	public synchronized boolean isConnected()
	{
		return mReadThread != null;
	}

	/** Sends a command whose parameters are one byte each. */
	public void sendCommand(int vendor, int command, int... params)
	{
		// A null array gives an empty payload. Each parameter keeps only its low byte, so 0x1FF is
		// sent as 0xFF.
		byte[] payload = new byte[params == null ? 0 : params.length];
		for (int i = 0; i < payload.length; i++)
		{
			payload[i] = (byte) params[i];
		}
		sendCommand(vendor, command, payload);
	}

	public void sendCommand(int vendor, int command, byte[] payload)
	{
		OutputStream output;
		synchronized (this)
		{
			// The stream is taken under the lock but written outside it. A disconnect during the
			// write therefore ends in the IOException branch and is reported as SENDING_FAILED.
			output = mOutputStream;
		}
		if (output == null)
		{
			Log.w(TAG, "[sendCommand] not connected: " + Integer.toHexString(command));
			return;
		}
		try
		{
			// getBytes throws IllegalArgumentException for a payload over 254 bytes; it is caught
			// below and reported like a write failure.
			output.write(new GaiaPacket(vendor, command, payload).getBytes());
			output.flush();
		}
		catch (IOException | IllegalArgumentException e)
		{
			Log.e(TAG, "[sendCommand] " + e.getMessage());
			sendMessage(Message.ERROR, new GaiaError(GaiaError.TypeException.SENDING_FAILED, e));
		}
	}

	public void registerNotification(Gaia.EventId event)
	{
		// The event's ordinal is the single parameter byte, so VMU_PACKET (ordinal 18) is sent as
		// payload 0x12.
		sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_REGISTER_NOTIFICATION, event.ordinal());
	}

	public void cancelNotification(Gaia.EventId event)
	{
		sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_CANCEL_NOTIFICATION, event.ordinal());
	}

	private void sendMessage(Message message, Object obj)
	{
		if (mReceiveHandler != null)
		{
			// This may run on the connect or read thread; the message is delivered on the
			// handler's own thread.
			mReceiveHandler.obtainMessage(message.ordinal(), obj).sendToTarget();
		}
	}

	private void closeSocket()
	{
		if (mSocket != null)
		{
			try
			{
				mSocket.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "[closeSocket] " + e.getMessage());
			}
		}
		mSocket = null;
		// Clearing the stream makes later sendCommand calls log and return without writing.
		mOutputStream = null;
	}

	private synchronized boolean onConnected(ConnectThread thread, BluetoothSocket socket, InputStream input,
			OutputStream output)
	{
		// A connect thread that was dropped gets false here, and it closes its own socket.
		if (mConnectThread != thread)
		{
			return false;
		}
		mConnectThread = null;
		mSocket = socket;
		mOutputStream = output;
		// The read thread is started only after mReadThread is set, so its first isReading(this)
		// check succeeds.
		mReadThread = new ReadThread(input);
		mReadThread.start();
		sendMessage(Message.CONNECTED, null);
		return true;
	}

	private synchronized void onConnectFailed(ConnectThread thread, Exception e)
	{
		// connect(null) passes null while mConnectThread is null, so that case matches here too.
		if (mConnectThread == thread)
		{
			Log.w(TAG, "[connect] failed: " + (e == null ? "no device" : e.getMessage()));
			mConnectThread = null;
			sendMessage(Message.ERROR, new GaiaError(GaiaError.TypeException.CONNECTION_FAILED, e));
			sendMessage(Message.DISCONNECTED, null);
		}
	}

	private synchronized void onConnectionLost(ReadThread thread)
	{
		if (mReadThread == thread)
		{
			mReadThread = null;
			closeSocket();
			sendMessage(Message.DISCONNECTED, null);
		}
	}

	private synchronized boolean isReading(ReadThread thread)
	{
		return mReadThread == thread;
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothDevice mDevice;
		private final Transport mConnectTransport;

		ConnectThread(BluetoothDevice device, Transport transport)
		{
			super("GaiaLinkConnect");
			mDevice = device;
			mConnectTransport = transport;
		}

		@Override
		public void run()
		{
			BluetoothSocket socket = null;
			try
			{
				// The socket is found by looking up the transport's UUID on the device. A missing
				// Bluetooth permission shows up as SecurityException.
				socket = mDevice.createRfcommSocketToServiceRecord(mConnectTransport.mUuid);
				socket.connect();
				if (onConnected(this, socket, socket.getInputStream(), socket.getOutputStream()))
				{
					if (DEBUG) Log.d(TAG, "connected to " + mDevice.getAddress());
					return;
				}
			}
			catch (IOException | SecurityException e)
			{
				onConnectFailed(this, e);
			}
			// This is reached after a failure or after onConnected refused the socket, so the
			// socket is closed here and never stored.
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "[connect] close: " + e.getMessage());
				}
			}
		}
	}

	private class ReadThread extends Thread
	{
		private final InputStream mInput;
		private final byte[] mBuffer = new byte[BUFFER_SIZE];
		/**
		 * mCount is the number of unparsed bytes held from mBuffer[0].
		 */
		private int mCount = 0;

		ReadThread(InputStream input)
		{
			super("GaiaLinkRead");
			mInput = input;
		}

		@Override
		public void run()
		{
			try
			{
				while (isReading(this))
				{
					// New bytes are appended after the bytes still held from the previous read.
					int read = mInput.read(mBuffer, mCount, BUFFER_SIZE - mCount);
					if (read < 0)
					{
						// End of stream counts as a lost connection, the same as an IOException.
						break;
					}
					mCount += read;
					readFrames();
				}
			}
			catch (IOException e)
			{
				if (DEBUG) Log.d(TAG, "[read] " + e.getMessage());
			}
			onConnectionLost(this);
		}

		/**
		 * Posts every complete frame in the buffer and keeps an incomplete one for the next read.
		 * Bytes before a start of frame, and frames with a wrong version or checksum, are dropped.
		 */
		private void readFrames()
		{
			int start = 0;
			while (start < mCount)
			{
				if ((mBuffer[start] & 0xFF) != Gaia.SOF)
				{
					start++;
					continue;
				}
				if (mCount - start < Gaia.HEADER_LENGTH)
				{
					// Fewer than 8 bytes from the SOF: the bytes are kept from start so that the
					// next read can complete the header.
					break;
				}
				if (mBuffer[start + 1] != Gaia.PROTOCOL_VERSION)
				{
					start++;
					continue;
				}
				boolean check = (mBuffer[start + 2] & Gaia.FLAG_CHECK) != 0;
				// A 3-byte payload with the check flag set makes 8 + 3 + 1 = 12 bytes.
				int size = Gaia.HEADER_LENGTH + (mBuffer[start + 3] & 0xFF) + (check ? 1 : 0);
				if (mCount - start < size)
				{
					break;
				}
				// The XOR covers every byte of the frame except the checksum itself.
				if (check && checksum(start, size - 1) != mBuffer[start + size - 1])
				{
					Log.w(TAG, "[read] checksum mismatch, frame dropped");
				}
				else
				{
					onFrame(GaiaPacket.fromFrame(mBuffer, start));
				}
				start += size;
			}
			// The held bytes are moved to the front. With 20 bytes held and start at 12, the 8
			// remaining bytes move to index 0.
			mCount -= start;
			System.arraycopy(mBuffer, start, mBuffer, 0, mCount);
		}

		private byte checksum(int offset, int length)
		{
			byte sum = 0;
			for (int i = 0; i < length; i++)
			{
				sum ^= mBuffer[offset + i];
			}
			return sum;
		}

		/** GaiaControl switches on status and event, so frames without a known one are dropped. */
		private void onFrame(GaiaPacket packet)
		{
			// An acknowledgement needs a known status, and an event notification needs a known
			// event id. Other commands pass unchecked.
			if (packet.isAcknowledgement() ? packet.getStatus() == null
					: packet.getCommand() == Gaia.COMMAND_EVENT_NOTIFICATION && packet.getEvent() == null)
			{
				Log.w(TAG, "[read] unknown status or event, command " + Integer.toHexString(packet.getCommand()));
				return;
			}
			sendMessage(Message.PACKET, packet);
		}
	}
}
