/*
 * Shared by every caller through getInstance(), the link's state is held in its two thread fields:
 * a pending ConnectThread, then a ReadThread once the socket is open. Each worker checks under the
 * monitor that it is still the current thread before it publishes a socket or reports a failure or
 * loss, so a worker left behind by disconnect() posts no second DISCONNECTED. Callers set the
 * receive handler, call connect(), wait for CONNECTED, then write with sendSppData() and take
 * PACKET and UPGRADE messages until DISCONNECTED.
 */
package com.draletra.smart.bluetooth.spp.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM link to the band on the Serial Port Profile. connect() opens the socket on its own
 * thread; a reader thread then cuts the byte stream into frames by their length field (bytes 2-3,
 * little endian, counting everything after themselves) and posts each one as an SppPacket.
 * Frames of object 0x0502 go out as UPGRADE, all others as PACKET. LinkMessage ordinals are posted
 * as Message.what to the receive handler.
 */
public class SppLink {
    private static final boolean DEBUG = true;
    private static final String TAG = "SppLink";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int BUFFER_SIZE = 1024;
    private static final int HEADER_SIZE = 4;

    private static SppLink mInstance = null;

    private Handler mReceiveHandler;
    private BluetoothSocket mSocket;
    private OutputStream mOutputStream;
    private ConnectThread mConnectThread;
    private ReadThread mReadThread;

    public enum LinkMessage {
        CONNECTED, DISCONNECTED, PACKET, UPGRADE;

        /**
         * Maps a Message.what back to its value; any number outside the ordinals gives null
         * instead of throwing.
         */
        public static LinkMessage valueOf(int what) {
            return (what < 0 || what >= values().length) ? null : values()[what];
        }
    }

    private SppLink() {
    }

    public static synchronized SppLink getInstance() {
        if (mInstance == null) {
            mInstance = new SppLink();
        }
        return mInstance;
    }

    public void setReceiveHandler(Handler handler) {
        mReceiveHandler = handler;
    }

    /**
     * A null device, or a socket that fails to open, is reported as DISCONNECTED.
     */
    public synchronized void connect(BluetoothDevice device) {
        // Allows one link at a time: a second call while connecting or connected is ignored and
        // posts nothing.
        if (mConnectThread != null || mReadThread != null) {
            if (DEBUG) Log.d(TAG, "[connect] already connecting or connected");
            return;
        }
        if (device == null) {
            Log.w(TAG, "[connect] no device");
            sendMessage(LinkMessage.DISCONNECTED, null);
            return;
        }
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Closes the socket (or abandons a pending connect) and posts DISCONNECTED.
     */
    public void disconnect() {
        if (DEBUG) Log.d(TAG, "[disconnect]");
        synchronized (this) {
            // Clearing both fields before closing makes any running worker stale: a later
            // onConnected() returns false, and neither onConnectFailed() nor onConnectionLost()
            // posts, so the message below is the only DISCONNECTED for this close.
            mConnectThread = null;
            mReadThread = null;
            closeSocket();
        }
        sendMessage(LinkMessage.DISCONNECTED, null);
    }

    public synchronized boolean isConnected() {
        return mReadThread != null;
    }

    /**
     * Writes one already framed request to the band.
     */
    public boolean sendSppData(byte[] data) {
        OutputStream output;
        // The stream is taken under the lock but written outside it, so a blocking write does not
        // hold the monitor that disconnect() and the workers need; if the socket is closed
        // meanwhile the write throws and false is returned.
        synchronized (this) {
            output = mOutputStream;
        }
        if (output == null) {
            Log.w(TAG, "[sendSppData] not connected");
            return false;
        }
        try {
            output.write(data);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "[sendSppData] " + e.getMessage());
            return false;
        }
    }

    private void sendMessage(LinkMessage message, Object obj) {
        if (mReceiveHandler != null) {
            mReceiveHandler.obtainMessage(message.ordinal(), obj).sendToTarget();
        }
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "[closeSocket] " + e.getMessage());
            }
        }
        // The fields are cleared even when close() throws, so the link reads as closed afterwards.
        mSocket = null;
        mOutputStream = null;
    }

    private synchronized boolean onConnected(ConnectThread thread, BluetoothSocket socket,
            InputStream input, OutputStream output) {
        // A thread made stale by disconnect(), even with a newer connect() started since, gets
        // false and closes its own socket.
        if (mConnectThread != thread) {
            return false;
        }
        mConnectThread = null;
        mSocket = socket;
        // The stream is set before the reader starts and CONNECTED is posted, so a write made on
        // CONNECTED finds it.
        mOutputStream = output;
        mReadThread = new ReadThread(input);
        mReadThread.start();
        sendMessage(LinkMessage.CONNECTED, null);
        return true;
    }

    private synchronized void onConnectFailed(ConnectThread thread) {
        if (mConnectThread == thread) {
            mConnectThread = null;
            sendMessage(LinkMessage.DISCONNECTED, null);
        }
    }

    private synchronized void onConnectionLost(ReadThread thread) {
        if (mReadThread == thread) {
            mReadThread = null;
            closeSocket();
            sendMessage(LinkMessage.DISCONNECTED, null);
        }
    }

    private synchronized boolean isReading(ReadThread thread) {
        return mReadThread == thread;
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;

        ConnectThread(BluetoothDevice device) {
            super("SppLinkConnect");
            mDevice = device;
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            try {
                socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                if (onConnected(this, socket, socket.getInputStream(), socket.getOutputStream())) {
                    if (DEBUG) Log.d(TAG, "connected to " + mDevice.getAddress());
                    return;
                }
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "[connect] failed: " + e.getMessage());
                onConnectFailed(this);
            }
            // Reached after a failure or when onConnected() refused a stale thread; a successful
            // hand-over returned above and leaves the socket to closeSocket().
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "[connect] close: " + e.getMessage());
                }
            }
        }
    }

    private class ReadThread extends Thread {
        private final InputStream mInput;
        private final byte[] mBuffer = new byte[BUFFER_SIZE];
        private int mCount = 0;

        ReadThread(InputStream input) {
            super("SppLinkRead");
            mInput = input;
        }

        @Override
        public void run() {
            try {
                while (isReading(this)) {
                    // Appends after the bytes kept from the last pass; splitFrames() never returns
                    // with the buffer full, so the length asked for here is at least one.
                    int read = mInput.read(mBuffer, mCount, BUFFER_SIZE - mCount);
                    if (read < 0) {
                        break;
                    }
                    mCount += read;
                    splitFrames();
                }
            } catch (IOException e) {
                if (DEBUG) Log.d(TAG, "[read] " + e.getMessage());
            }
            // Reached on end of stream, a read error or a failed isReading() check; DISCONNECTED
            // is posted only if this thread is still current.
            onConnectionLost(this);
        }

        /**
         * Posts every complete frame in the buffer and keeps the rest for the next read. Bytes that
         * do not open with a frame class (1, 2 or 3), such as AT text, or a frame that can never
         * fit the buffer, are passed on as they are.
         */
        private void splitFrames() {
            while (mCount > 0) {
                int size;
                int type = mBuffer[0];
                if (type < 1 || type > 3) {
                    size = mCount;
                } else if (mCount < HEADER_SIZE) {
                    return;
                } else {
                    // Declared length plus 2: length bytes 0x0A 0x00 give a 12-byte frame.
                    size = ((mBuffer[2] & 0xFF) | ((mBuffer[3] & 0xFF) << 8)) + 2;
                    // A length field of 0 or 1 (size 2 or 3), or over 1022 (size past
                    // BUFFER_SIZE), cannot be framed, so everything buffered goes out as one raw
                    // packet.
                    if (size < HEADER_SIZE || size > BUFFER_SIZE) {
                        size = mCount;
                    } else if (size > mCount) {
                        // Waits for the rest of the frame; size is at most BUFFER_SIZE here, so
                        // the buffer has room for it.
                        return;
                    }
                }
                // Copied out before the buffer is shifted, so the posted bytes do not change with
                // later reads.
                SppPacket packet = new SppPacket(mBuffer, size);
                // Bytes 4 and 5 hold the object number, low byte first.
                boolean upgrade = size >= 6 && mBuffer[4] == 0x02 && mBuffer[5] == 0x05;
                sendMessage(upgrade ? LinkMessage.UPGRADE : LinkMessage.PACKET, packet);
                mCount -= size;
                System.arraycopy(mBuffer, size, mBuffer, 0, mCount);
            }
        }
    }
}
