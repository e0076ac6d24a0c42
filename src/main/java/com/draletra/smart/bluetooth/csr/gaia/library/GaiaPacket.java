package com.draletra.smart.bluetooth.csr.gaia.library;

/**
 * One GAIA v1 frame:
 *
 * <pre>
 * SOF(0xFF) VERSION(1) FLAGS LENGTH VENDOR(2, BE) COMMAND(2, BE) PAYLOAD(LENGTH) [CHECKSUM]
 * </pre>
 *
 * The checksum is present when FLAGS has FLAG_CHECK and is the XOR of every byte before it. An
 * acknowledgement carries the command id with ACKNOWLEDGMENT_MASK set and a status byte at the head
 * of its payload; an event notification carries the event id there.
 */
public class GaiaPacket
{
	private final int mVendorId;
	private final int mCommandId;
	private final byte[] mPayload;

	public GaiaPacket(int vendorId, int commandId, byte[] payload)
	{
		mVendorId = vendorId;
		mCommandId = commandId;
		mPayload = payload == null ? new byte[0] : payload;
	}

	/**
	 * Reads the frame of the given size at offset; the caller has checked SOF, length and
	 * checksum.
	 */
	public static GaiaPacket fromFrame(byte[] buffer, int offset)
	{
		int length = buffer[offset + 3] & 0xFF;
		byte[] payload = new byte[length];
		System.arraycopy(buffer, offset + Gaia.HEADER_LENGTH, payload, 0, length);
		return new GaiaPacket(getUint16(buffer, offset + 4), getUint16(buffer, offset + 6), payload);
	}

	/** The frame to write, without a checksum. */
	public byte[] getBytes()
	{
		if (mPayload.length > Gaia.MAX_PAYLOAD)
		{
			throw new IllegalArgumentException("GAIA payload too long: " + mPayload.length);
		}
		byte[] frame = new byte[Gaia.HEADER_LENGTH + mPayload.length];
		frame[0] = (byte) Gaia.SOF;
		frame[1] = Gaia.PROTOCOL_VERSION;
		frame[2] = 0;
		frame[3] = (byte) mPayload.length;
		frame[4] = (byte) (mVendorId >> 8);
		frame[5] = (byte) mVendorId;
		frame[6] = (byte) (mCommandId >> 8);
		frame[7] = (byte) mCommandId;
		System.arraycopy(mPayload, 0, frame, Gaia.HEADER_LENGTH, mPayload.length);
		return frame;
	}

	public int getVendorId()
	{
		return mVendorId;
	}

	/** The command id without the acknowledgement bit. */
	public int getCommand()
	{
		return mCommandId & ~Gaia.ACKNOWLEDGMENT_MASK;
	}

	public boolean isAcknowledgement()
	{
		return (mCommandId & Gaia.ACKNOWLEDGMENT_MASK) != 0;
	}

	public byte[] getPayload()
	{
		return mPayload;
	}

	/** The status of an acknowledgement, null when there is none. */
	public Gaia.Status getStatus()
	{
		return isAcknowledgement() && mPayload.length > 0 ? Gaia.Status.valueOf(mPayload[0] & 0xFF) : null;
	}

	/** The event of a notification, null when there is none. */
	public Gaia.EventId getEvent()
	{
		return getCommand() == Gaia.COMMAND_EVENT_NOTIFICATION && mPayload.length > 0
				? Gaia.EventId.valueOf(mPayload[0] & 0xFF) : null;
	}

	private static int getUint16(byte[] buffer, int offset)
	{
		return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
	}
}
