package com.draletra.smart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draletra.smart.login.ThirdpartLoginManager;
import com.draletra.smart.net.RequestManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;
import standin.BandServer;
import standin.GoogleUserInfoServer;
import standin.StandInBand;
import standin.WechatServer;

/**
 * Test side of the screens: runs the stand-in servers, waits as the app's main looper runs, and
 * reads a screen as the user sees it.
 */
public class Screens {
    private static AccountServer sAccountServer;

    public static void startServers() throws Exception {
        BandServer.start();
        WechatServer.registerApp(ThirdpartLoginManager.WECHAT_APP_ID, ThirdpartLoginManager.WECHAT_APP_SECRET);
        File log = File.createTempFile("account-server", ".log");
        log.deleteOnExit();
        sAccountServer = new AccountServer(log);
        sAccountServer.start(AccountServer.ADDRESS);
    }

    public static void stopServers() {
        BandServer.stop();
        GoogleUserInfoServer.stop();
        WechatServer.stop();
        sAccountServer.stop();
    }

    /**
     * A new app run: the singletons that keep the last run's context and callbacks are dropped.
     * The HTTPS servers start here, in the test, on the TLS provider that the sandbox installs.
     */
    public static void newRun() throws Exception {
        // the wristband in range
        StandInBand.install();
        GoogleUserInfoServer.start();
        WechatServer.start();
        for (Class<?> c : new Class<?>[] { ThirdpartLoginManager.class, RequestManager.class }) {
            Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper (where the network answers arrive) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the next screen the app opens. */
    public static Intent nextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** The visible views with an id, one a line: the id's name and, for a text view, its text. */
    public static String screen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        print(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void print(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
            sb.append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                sb.append(": \"").append(((TextView) view).getText()).append('"');
            }
            sb.append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("(text): \"").append(((TextView) view).getText()).append("\"\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), sb);
            }
        }
    }
}
