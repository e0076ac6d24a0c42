package com.draletra.smart.bluetooth.csr.gaia.library;

/**
 * An error of the GAIA link, posted by GaiaLink as Message.ERROR.
 */
public class GaiaError
{
	public enum TypeException
	{
		/** No device, or the socket could not be opened. */
		CONNECTION_FAILED,
		/** A frame could not be written. */
		SENDING_FAILED
	}

	private final TypeException mType;
	private final Exception mException;

	public GaiaError(TypeException type, Exception exception)
	{
		mType = type;
		mException = exception;
	}

	public TypeException getType()
	{
		return mType;
	}

	public String getStringException()
	{
		return mException == null ? mType.toString() : mException.toString();
	}
}
