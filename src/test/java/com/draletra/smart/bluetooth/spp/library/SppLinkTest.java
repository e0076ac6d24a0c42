/*
 * Tests SppLink over Robolectric's shadow Bluetooth socket. Connecting posts CONNECTED, and
 * written bytes reach the peer's sink unchanged. Incoming bytes that arrive in pieces are joined
 * into whole frames and posted as PACKET or UPGRADE, and closing the peer's stream posts
 * DISCONNECTED. mHandler records every message on the main looper, and awaitMessages alternates
 * short sleeps with idling that looper, because the link reads on its own thread.
 */
package com.draletra.smart.bluetooth.spp.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class SppLinkTest {
    /**
     * The well-known Serial Port Profile UUID, used to reach the peer side of the shadow socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final List<Message> mMessages = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the Looper recycles the Message once handleMessage returns.
            mMessages.add(Message.obtain(msg));
        }
    };

    @Test
    public void peerFramesArriveWholeAndRouted() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        SppLink link = SppLink.getInstance();
        link.setReceiveHandler(mHandler);
        link.connect(device);
        awaitMessages(1);
        assertEquals(SppLink.LinkMessage.CONNECTED, what(0));

        ShadowBluetoothSocket peer = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID));
        // the app's query for the battery level reaches the band as written
        byte[] query = {0x02, (byte) 0xFF, 0x05, 0x00, 0x07, 0x00, 0x00};
        link.sendSppData(query);
        InputStream sink = peer.getOutputStreamSink();
        byte[] sent = new byte[query.length];
        // InputStream.read may return fewer bytes than asked for, so the loop reads until all 7
        // have arrived.
        for (int n = 0; n < sent.length; ) {
            n += sink.read(sent, n, sent.length - n);
        }
        assertArrayEquals(query, sent);

        // the answer comes in two pieces, the second carrying an upgrade reply behind it
        byte[] answer = {0x02, 0x00, 0x05, 0x00, 0x07, 0x00, 0x55};
        byte[] upgrade = {0x03, 0x00, 0x05, 0x00, 0x02, 0x05, 0x01};
        OutputStream feeder = peer.getInputStreamFeeder();
        // Only 3 of the answer's 7 bytes are sent. After 100 ms and an idle, the list still holds
        // just CONNECTED, so a partial frame is not delivered.
        feeder.write(answer, 0, 3);
        feeder.flush();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mMessages.size());
        // The remaining 4 answer bytes and the 7 upgrade bytes go in one 11-byte write, so one
        // chunk must be split into two frames.
        byte[] rest = new byte[4 + upgrade.length];
        System.arraycopy(answer, 3, rest, 0, 4);
        System.arraycopy(upgrade, 0, rest, 4, upgrade.length);
        feeder.write(rest);
        feeder.flush();
        awaitMessages(3);
        assertEquals(SppLink.LinkMessage.PACKET, what(1));
        assertArrayEquals(answer, ((SppPacket) mMessages.get(1).obj).getPayload());
        assertEquals(SppLink.LinkMessage.UPGRADE, what(2));
        assertArrayEquals(upgrade, ((SppPacket) mMessages.get(2).obj).getPayload());

        // the band going away ends the link
        feeder.close();
        awaitMessages(4);
        assertEquals(SppLink.LinkMessage.DISCONNECTED, what(3));
        assertEquals(false, link.isConnected());
    }

    private SppLink.LinkMessage what(int index) {
        // Maps a recorded message's what value back to its LinkMessage constant.
        return SppLink.LinkMessage.valueOf(mMessages.get(index).what);
    }

    private void awaitMessages(int count) throws InterruptedException {
        // Polls for up to 500 * 10 ms = 5 s, then asserts the exact count, so extra messages fail
        // the test as well as missing ones.
        for (int i = 0; i < 500 && mMessages.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, mMessages.size());
    }
}
