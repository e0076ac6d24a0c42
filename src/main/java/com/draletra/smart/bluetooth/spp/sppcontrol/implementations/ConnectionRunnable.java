package com.draletra.smart.bluetooth.spp.sppcontrol.implementations;

/**
 * Posted by SppControl after a link drop. Each run is one reconnection attempt; once
 * MAX_ATTEMPTS runs have been used up the next run reports connectFailed instead. restart() gives
 * the attempts back, and is called whenever the link comes up or is closed on purpose.
 */
public class ConnectionRunnable implements Runnable {
    private static final int MAX_ATTEMPTS = 5;

    private final IConnectionListener mListener;
    private int mAttempts = 0;

    public interface IConnectionListener {
        void connect();

        void connectFailed();
    }

    public ConnectionRunnable(IConnectionListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        if (mAttempts < MAX_ATTEMPTS) {
            mAttempts++;
            mListener.connect();
        } else {
            mListener.connectFailed();
        }
    }

    public void restart() {
        mAttempts = 0;
    }
}
