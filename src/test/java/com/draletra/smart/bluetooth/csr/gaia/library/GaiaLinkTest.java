package com.draletra.smart.bluetooth.csr.gaia.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GaiaLinkTest {

	private final List<Message> mMessages = new ArrayList<>();

	/**
	 * Over the band's RFCOMM socket, commands leave as GAIA v1 frames, and frames the band writes
	 * (split across writes, with and without checksum, after stray bytes) arrive as GaiaPackets.
	 */
	@Test
	public void commandsAreFramedAndBandFramesArriveAsPackets() throws Exception {
		ShadowBluetoothDevice.reset();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:02:5B:00:A5:A5");
		GaiaLink link = GaiaLink.getInstance();
		link.setReceiveHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				mMessages.add(Message.obtain(msg));
			}
		});
		link.connect(device, link.getTransport());
		awaitMessages(1);
		assertEquals(GaiaLink.Message.CONNECTED, GaiaLink.Message.valueOf(mMessages.get(0).what));

		// Robolectric hands out one socket per test, whatever the UUID.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		link.sendCommand(Gaia.VENDOR_CSR, Gaia.COMMAND_VM_UPGRADE_CONNECT);
		link.registerNotification(Gaia.EventId.VMU_PACKET);
		byte[] frames = new byte[17];
		int count = 0;
		while (count < frames.length) {
			count += sent.read(frames, count, frames.length - count);
		}
		assertArrayEquals(bytes(0xFF, 0x01, 0x00, 0x00, 0x00, 0x0A, 0x06, 0x40,
				0xFF, 0x01, 0x00, 0x01, 0x00, 0x0A, 0x40, 0x01, 0x12), frames);

		OutputStream band = shadowOf(socket).getInputStreamFeeder();
		band.write(bytes(0x00, 0xFF, 0x01, 0x00, 0x01, 0x00, 0x0A, 0x86)); // junk, then an ACK in two parts
		band.flush();
		band.write(bytes(0x40, 0x00,
				// VMU_PACKET event with a checksum: SYNC_CFM [3]
				0xFF, 0x01, 0x01, 0x05, 0x00, 0x0A, 0x40, 0x03, 0x12, 0x14, 0x00, 0x01, 0x03, 0xB7));
		band.flush();
		awaitMessages(3);

		GaiaPacket ack = (GaiaPacket) mMessages.get(1).obj;
		assertEquals(GaiaLink.Message.PACKET, GaiaLink.Message.valueOf(mMessages.get(1).what));
		assertTrue(ack.isAcknowledgement());
		assertEquals(Gaia.COMMAND_VM_UPGRADE_CONNECT, ack.getCommand());
		assertEquals(Gaia.Status.SUCCESS, ack.getStatus());
		GaiaPacket event = (GaiaPacket) mMessages.get(2).obj;
		assertFalse(event.isAcknowledgement());
		assertEquals(Gaia.COMMAND_EVENT_NOTIFICATION, event.getCommand());
		assertEquals(Gaia.EventId.VMU_PACKET, event.getEvent());
		assertArrayEquals(bytes(0x12, 0x14, 0x00, 0x01, 0x03), event.getPayload());

		link.disconnect();
		assertFalse(link.isConnected());
	}

	private void awaitMessages(int count) throws InterruptedException {
		for (int i = 0; i < 500 && mMessages.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, mMessages.size());
	}

	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}
}
