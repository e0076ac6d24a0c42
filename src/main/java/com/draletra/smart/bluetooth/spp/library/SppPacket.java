package com.draletra.smart.bluetooth.spp.library;

/**
 * One SPP frame: [class, flag/status, length low, length high, object low, object high, data...].
 * The payload is a copy of exactly count bytes, since the protocol parser takes the array length
 * as the frame length.
 */
public class SppPacket {
	private final byte[] mPayload;

	public SppPacket(byte[] buf, int count) {
		mPayload = new byte[count];
		System.arraycopy(buf, 0, mPayload, 0, count);
	}

	public byte[] getPayload() {
		return mPayload;
	}
}
