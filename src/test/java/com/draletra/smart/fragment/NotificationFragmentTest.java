/*
 * Checks NotificationFragment's app list against packages registered on the shadow PackageManager,
 * and against the notification rows stored through DBAdapter. open, waitFor and mActivity come
 * from DeviceScreenTest. One test leaves the listener off and expects the switch to lead to the
 * listener settings, with an empty list. The other enables the listener through Settings.Secure
 * and installs three apps. It then checks ordering and filtering, stores one app's switch and
 * reads it back on a reopened screen.
 */
package com.draletra.smart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draletra.smart.R;
import com.draletra.smart.database.DBAdapter;
import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.view.ImageSwitch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotificationFragmentTest extends DeviceScreenTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    /**
     * Registers a package labelled with the given text, so the fragment finds it as an installed
     * app under that name.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /**
     * Opens and closes its own DBAdapter on every call, so waitFor can poll it repeatedly. The
     * result is the number of rows stored for the package: 1 after one switch.
     */
    private int stored(String packageName) {
        DBAdapter db = new DBAdapter(mApp);
        db.open();
        Cursor cursor = db.queryNotification(packageName);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void listenerOffOpensItsSettingsAndListsNoApps() {
        NotificationFragment fragment = open(24);
        ImageSwitch listener = (ImageSwitch) fragment.getView().findViewById(R.id.image_switch);
        assertTrue(!listener.isChecked());
        listener.performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(mActivity).getNextStartedActivity().getAction());
        assertEquals(0, ((ListView) fragment.getView().findViewById(R.id.listview)).getCount());
    }

    @Test
    public void appsAreSortedByLetterAndEachSwitchIsStored() {
        // The value names this app's NotificationService component, which lets the screen find the
        // listener enabled.
        Settings.Secure.putString(mApp.getContentResolver(), "enabled_notification_listeners",
                mApp.getPackageName() + "/com.draletra.smart.NotificationService");
        install("com.example.whatsapp", "WhatsApp");
        install("com.example.mail", "Mail");
        install("com.example.dialer", "Calls");   // phone apps are left out
        NotificationFragment fragment = open(24);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listview);
        waitFor(() -> list.getCount() > 0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.sidebar).getVisibility());

        ListAdapter adapter = list.getAdapter();
        // Starting from the empty string lets the first comparison pass for any letter; after
        // that, each item must not sort before the previous one.
        String last = "";
        int whatsapp = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            AppInfo app = (AppInfo) adapter.getItem(i);
            assertTrue(last.compareTo(app.getSortLetters()) <= 0);
            assertTrue(!app.getPackageName().contains("dialer"));
            last = app.getSortLetters();
            whatsapp = app.getPackageName().equals("com.example.whatsapp") ? i : whatsapp;
        }

        // Building the row view through the adapter yields the catalog header, which for WhatsApp
        // is its sort letter W.
        View row = adapter.getView(whatsapp, null, list);
        assertEquals("W", ((TextView) row.findViewById(R.id.catalog)).getText().toString());
        row.findViewById(R.id.image_switch).performClick();
        waitFor(() -> stored("com.example.whatsapp") == 1);

        // read back: a new screen shows the app switched on
        NotificationFragment reopened = open(24);
        ListView list2 = (ListView) reopened.getView().findViewById(R.id.listview);
        waitFor(() -> list2.getCount() > 0);
        // The same index still works because the reopened list is built from the same installed
        // apps in the same sorted order.
        assertTrue(((AppInfo) list2.getAdapter().getItem(whatsapp)).isNotification());
    }
}
