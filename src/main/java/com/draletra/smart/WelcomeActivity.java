package com.draletra.smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * The splash shown after log-in: it opens the main screen after a moment and closes.
 */
public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivity";
    private static final long SPLASH_TIME = 1500;

    private Handler mHandler = new Handler();

    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(WelcomeActivity.this, SmartWearMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        mHandler.postDelayed(mStartRunnable, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // backed out of the splash: the main screen is not opened
        mHandler.removeCallbacks(mStartRunnable);
    }
}
