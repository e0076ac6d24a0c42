package com.draletra.smart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.draletra.smart.bluetooth.BandTest;
import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.AppInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import standin.StandInBand;

public class NotificationServiceTest extends BandTest {

    @Test
    public void notificationOfAnEnabledAppReachesTheBand() {
        Context context = RuntimeEnvironment.getApplication();
        AppInfo app = new AppInfo();
        app.setPackageName("com.example.chat");
        app.setAppName("Chat");
        // The app's row is written and the database closed before the service is created, so the
        // row is already there when the notification is posted.
        DBAdapter db = new DBAdapter(context);
        db.open();
        db.insertNotification(app);
        db.close();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        Notification notification = new Notification.Builder(context, "chat")
                .setContentTitle("Bob").setContentText("See you at six").build();
        service.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat",
                7, null, 0, 0, notification, Process.myUserHandle(), null, 0));
        // Half a second of main looper time runs any delayed work first; waitFor then keeps idling
        // while the band's threads deliver the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> mBand.getMessages().size() == 1);
        StandInBand.Message message = mBand.getMessages().get(0);
        assertEquals("com.example.chat", message.packageName);
        assertEquals("Bob", message.title);
        assertEquals("See you at six", message.text);
    }

    @Test
    public void messagesWaitWhileTheLinkIsDown() {
        mBand.drop();
        // Pushing only after the link reports not ready means the first two messages are sent
        // while it is down.
        waitFor(() -> !mBtManager.isSppReady());
        mBtManager.socketNewMessagePush("com.example.a", "A", "one");
        mBtManager.socketNewMessagePush("com.example.b", "B", "two");
        mBand.connect();
        waitFor(() -> mBtManager.isSppReady());
        mBtManager.socketNewMessagePush("com.example.c", "C", "three");
        waitFor(() -> mBand.getMessages().size() == 3);
        // The texts are compared as a set, so the test checks that all three arrive but not in
        // what order the held messages and the later one are sent.
        HashSet<String> texts = new HashSet<String>();
        for (StandInBand.Message message : mBand.getMessages()) {
            texts.add(message.text);
        }
        assertEquals(new HashSet<String>(Arrays.asList("one", "two", "three")), texts);
    }
}
