package com.draletra.smart.task;

import com.draletra.smart.eventinfo.DBEventListener;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: the listener of one task; await() runs the main looper until onTaskResult. */
class TaskResult implements DBEventListener {

    private volatile String mResult;

    @Override
    public void onTaskPrepare() {
    }

    @Override
    public void onTaskResult(String result) {
        mResult = result;
    }

    String await() throws InterruptedException {
        for (int i = 0; mResult == null && i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        return mResult;
    }
}
