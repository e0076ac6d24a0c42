/*
 * Checks the installed-apps query of DBTaskUtils and its per-app notification switch. Packages are
 * registered with Robolectric's shadow package manager, the query runs, and its result is keyed by
 * package name. The toggle helper flips one app's flag and then reads back the apps marked for
 * notifications. Around each installed-apps query the helper also counts the open SQLite
 * databases.
 */
package com.draletra.smart.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import com.draletra.smart.datainfo.AppInfo;
import com.draletra.smart.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTasksTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final DBTaskUtils mTasks = new DBTaskUtils(mApp);

    /**
     * Registers a package whose label is the given text, set as nonLocalizedLabel so that no
     * string resource is needed.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private Map<String, AppInfo> installedApps() throws Exception {
        List<AppInfo> apps = new ArrayList<AppInfo>();
        TaskResult result = new TaskResult();
        int open = openDatabases();
        mTasks.queryInstallApps(Utils.QUERY_INSTALL_APPS, apps, result);
        assertEquals(Utils.QUERY_INSTALL_APPS, result.await());
        assertEquals(open, openDatabases()); // the task closes the database it opened
        // Keyed by package name so that the checks do not depend on the order the query returns; a
        // repeated package keeps its last entry.
        Map<String, AppInfo> byPackage = new HashMap<String, AppInfo>();
        for (AppInfo app : apps) {
            byPackage.put(app.getPackageName(), app);
        }
        return byPackage;
    }

    private static int openDatabases() {
        // getActiveDatabases is a hidden static method of SQLiteDatabase, reached through
        // ReflectionHelpers; its list holds the databases open at that moment.
        List<SQLiteDatabase> databases = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        return databases.size();
    }

    private String toggle(AppInfo app) throws Exception {
        TaskResult result = new TaskResult();
        mTasks.updateNotification(Utils.DB_UPDATE_NOTIFICATION, app, result);
        result.await();
        List<AppInfo> pushed = new ArrayList<AppInfo>();
        result = new TaskResult();
        mTasks.queryNotifications(Utils.DB_QUERY_NOTIFICATIONS, pushed, result);
        String code = result.await();
        // When no app is marked, the pushed list stays empty and the query's own result string is
        // returned, so one return value carries either outcome.
        return pushed.isEmpty() ? code : pushed.get(0).getPackageName();
    }

    @Test
    public void installedAppsWithSortLettersAndNotificationToggle() throws Exception {
        install("com.example.zebra", "Zebra");
        install("com.tencent.mm", "微信");
        install("com.example.gag", "9gag");
        install("com.android.phone", "Phone");

        Map<String, AppInfo> apps = installedApps();
        assertEquals("Z", apps.get("com.example.zebra").getSortLetters());
        assertEquals("W", apps.get("com.tencent.mm").getSortLetters());
        assertEquals("#", apps.get("com.example.gag").getSortLetters());
        // The phone package is installed like the others, yet it must be missing from the result.
        assertFalse(apps.containsKey("com.android.phone"));
        assertFalse(apps.get("com.tencent.mm").isNotification());

        assertEquals("com.tencent.mm", toggle(apps.get("com.tencent.mm")));
        assertTrue(installedApps().get("com.tencent.mm").isNotification());
        // Toggling the same app again turns it off; with no app marked, the notifications query
        // reports DB_QUERY_NOTIFICATIONS_FAIL rather than its task id.
        assertEquals(Utils.DB_QUERY_NOTIFICATIONS_FAIL, toggle(apps.get("com.tencent.mm")));
    }
}
