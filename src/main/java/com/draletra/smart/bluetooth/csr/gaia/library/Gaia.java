package com.draletra.smart.bluetooth.csr.gaia.library;

/**
 * Constants of the CSR GAIA protocol (version 1) as GaiaLink, GaiaPacket and the VM upgrade use
 * them.
 */
public class Gaia
{
	/** Start of frame. */
	public static final int SOF = 0xFF;

	/** Protocol version carried in every frame. */
	public static final int PROTOCOL_VERSION = 1;

	/** Flag bit: a checksum byte (XOR of all preceding bytes) closes the frame. */
	public static final int FLAG_CHECK = 0x01;

	/** SOF, version, flags, length, vendor id (2), command id (2). */
	public static final int HEADER_LENGTH = 8;

	/** The length field is one byte. */
	public static final int MAX_PAYLOAD = 254;

	/** Vendor id of CSR. */
	public static final int VENDOR_CSR = 0x000A;

	/** Set in the command id of an acknowledgement. */
	public static final int ACKNOWLEDGMENT_MASK = 0x8000;

	/** Notification commands. */
	public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
	public static final int COMMAND_CANCEL_NOTIFICATION = 0x4004;
	public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

	/** VM upgrade commands. */
	public static final int COMMAND_VM_UPGRADE_CONNECT = 0x0640;
	public static final int COMMAND_VM_UPGRADE_DISCONNECT = 0x0641;
	public static final int COMMAND_VM_UPGRADE_CONTROL = 0x0642;

	/** Status byte at the head of an acknowledgement's payload. */
	public enum Status
	{
		SUCCESS, NOT_SUPPORTED, NOT_AUTHENTICATED, INSUFFICIENT_RESOURCES, AUTHENTICATING, INVALID_PARAMETER,
		INCORRECT_STATE, IN_PROGRESS;

		public static Status valueOf(int value)
		{
			return value >= 0 && value < values().length ? values()[value] : null;
		}
	}

	/** Event ids of notifications; the ordinal is the id on the wire. */
	public enum EventId
	{
		START, RSSI_LOW_THRESHOLD, RSSI_HIGH_THRESHOLD, BATTERY_LOW_THRESHOLD, BATTERY_HIGH_THRESHOLD,
		DEVICE_STATE_CHANGED, PIO_CHANGED, DEBUG_MESSAGE, BATTERY_CHARGED, CHARGER_CONNECTION, CAPSENSE_UPDATE,
		USER_ACTION, SPEECH_RECOGNITION, AV_COMMAND, REMOTE_BATTERY_LEVEL, KEY, DFU_STATE, UART_RECEIVED_DATA,
		VMU_PACKET;

		public static EventId valueOf(int value)
		{
			return value >= 0 && value < values().length ? values()[value] : null;
		}
	}
}
