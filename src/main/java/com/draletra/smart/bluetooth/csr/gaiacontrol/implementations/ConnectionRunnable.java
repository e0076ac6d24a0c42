package com.draletra.smart.bluetooth.csr.gaiacontrol.implementations;

/**
 * Posted by GaiaControl after a connection error or a drop during the upgrade. Each run is one
 * reconnection attempt; once MAX_ATTEMPTS runs have been used up the next run reports
 * connectFailed instead. restart() gives the attempts back.
 */
public class ConnectionRunnable implements Runnable
{
	private static final int MAX_ATTEMPTS = 5;

	private final IConnectionListener mListener;
	private int mAttempts = 0;

	public interface IConnectionListener
	{
		void connect();

		void connectFailed();
	}

	public ConnectionRunnable(IConnectionListener listener)
	{
		mListener = listener;
	}

	@Override
	public void run()
	{
		if (mAttempts < MAX_ATTEMPTS)
		{
			mAttempts++;
			mListener.connect();
		}
		else
		{
			mListener.connectFailed();
		}
	}

	public void restart()
	{
		mAttempts = 0;
	}
}
