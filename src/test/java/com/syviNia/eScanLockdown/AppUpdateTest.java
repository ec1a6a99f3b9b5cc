/*
 * Robolectric tests of the update flow. CheckAppUpdateService compares each installed app's APK
 * modification time with the server's updated date and edits app_for_update, a comma-separated
 * list of Label:package entries. The kiosk badge counts those entries and lists them. Boot starts
 * AlarmService, which schedules JobSchedulareAPpUpdate, which starts the check again. All tests
 * share the default preferences and a StubServer on port 10443.
 */
package com.syviNia.eScanLockdown;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.syviNia.eScanLockdown.controller.AppUpdateFragment;
import com.syviNia.eScanLockdown.controller.eScanKioskLauncher;
import com.syviNia.eScanLockdown.model.AppUpdateAdapter;
import com.syviNia.eScanLockdown.services.AlarmService;
import com.syviNia.eScanLockdown.services.CheckAppUpdateService;
import com.syviNia.eScanLockdown.services.JobSchedulareAPpUpdate;
import com.syviNia.eScanLockdown.utilities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static com.syviNia.eScanLockdown.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class AppUpdateTest {
    /**
     * The server release time in epoch milliseconds. Installed APKs are dated 60000 ms before or
     * after it to make one side newer.
     */
    private static final long UPDATED = 1700000000000L;

    private static List<String> startedServices() {
        List<String> out = new ArrayList<>();
        // Pops the shadow's started-service queue until it is empty and returns the class names in
        // start order.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) out.add(i.getComponent().getClassName());
        return out;
    }

    /** Installs pkg, launchable, with an APK file last modified at apkTime. */
    private static void installApk(String pkg, long apkTime) throws Exception {
        File apk = File.createTempFile(pkg, ".apk");
        // setLastModified fixes the APK time that the update check compares with UPDATED.
        apk.setLastModified(apkTime);
        install(pkg, null, "1.0", apk.getPath(), false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Runs CheckAppUpdateService against a StubServer that knows com.example.notes and com.example.maps; waits for
     * its answers (onStartCommand and onHandleIntent each check, one answer per installed app) and returns the new
     * app_for_update.
     */
    private static String check(String applist, String forUpdate, int answers) throws Exception {
        File catalog = File.createTempFile("catalog", ".json");
        // Every catalog entry carries version 2.0 and updated = UPDATED, and com.example.gone has
        // no entry. The server therefore knows only Notes and Maps.
        Files.writeString(catalog.toPath(), "{\"com.example.notes\": {\"version\":\"2.0\",\"title\":\"Notes\",\"description\":\"\",\"appId\":\"com.example.notes\",\"updated\":" + UPDATED + "},"
                + "\"com.example.maps\": {\"version\":\"2.0\",\"title\":\"Maps\",\"description\":\"\",\"appId\":\"com.example.maps\",\"updated\":" + UPDATED + "}}");
        HttpServer server = StubServer.start(10443, catalog, new File("stubs/server/files"));
        AtomicInteger broadcasts = new AtomicInteger();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { broadcasts.incrementAndGet(); }
        };
        // Each answer sends a custom-event-name local broadcast. Counting these shows when the
        // service is done, without a fixed delay.
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter("custom-event-name"));
        try {
            prefs().edit().putString("applist", applist).putString("app_for_update", forUpdate).apply();
            Robolectric.buildService(CheckAppUpdateService.class).create().startCommand(0, 1);
            // answers is twice the number of installed apps in applist: 2 for Notes alone, and 4
            // for Notes and Maps, where Gone is not installed and adds nothing.
            assertTrue(waitFor(() -> broadcasts.get() == answers));
            // The value is trimmed, so spaces around the list do not affect the comparison.
            return prefs().getString("app_for_update", null).trim();
        } finally {
            // Unregistering the receiver and stopping the server in finally lets the next call
            // reuse port 10443 and start counting from zero.
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
            server.stop(0);
        }
    }

    @Test
    public void updateCheckAddsAppWithNewerServerDateAndRemovesAppWhoseApkIsNewer() throws Exception {
        // Notes' APK is a minute newer than the server date, so Notes leaves the list. Maps' APK
        // is a minute older, so Maps joins it.
        installApk("com.example.notes", UPDATED + 60000);
        installApk("com.example.maps", UPDATED - 60000);
        // both answers of one check change app_for_update: the result must not depend on their order
        assertEquals("Maps:com.example.maps", check("Notes:com.example.notes,Maps:com.example.maps,Gone:com.example.gone", "Notes:com.example.notes", 4));
    }

    @Test
    public void updateListAddsToEmptyListAndRemovesFirstOrMiddleEntryKeepingTheRest() throws Exception {
        installApk("com.example.notes", UPDATED - 60000);
        // A blank " " list counts as empty, so the added entry has no leading comma.
        assertEquals("Notes:com.example.notes", check("Notes:com.example.notes", " ", 2));
        // A new entry is appended after the existing ones.
        assertEquals("Old:com.example.old,Notes:com.example.notes", check("Notes:com.example.notes", "Old:com.example.old", 2));
        installApk("com.example.notes", UPDATED + 60000);
        // Removing the first entry keeps the rest with no stray comma. The next assertion removes
        // a middle entry and keeps both neighbours in order.
        assertEquals("Old:com.example.old", check("Notes:com.example.notes", "Notes:com.example.notes,Old:com.example.old", 2));
        assertEquals("Old:com.example.old,Maps:com.example.maps", check("Notes:com.example.notes", "Old:com.example.old,Notes:com.example.notes,Maps:com.example.maps", 2));
    }

    @Test
    public void badgeCountsWaitingUpdatesAndItsClickListsThemAndOpensTheStore() throws Exception {
        eScanKioskLauncher kiosk = launcher("Notes:com.example.notes,Maps:com.example.maps");
        // The badge is refreshed by the same custom-event-name broadcast that the update service
        // sends.
        LocalBroadcastManager.getInstance(kiosk).sendBroadcast(new Intent("custom-event-name"));
        idle();
        TextView badge = kiosk.findViewById(R.id.cart_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Two comma-separated entries give a count of "2".
        assertEquals("2", badge.getText().toString().trim());
        ((View) badge.getParent()).performClick();
        idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_download);
        // Each row shows the label and the package taken from one Label:package entry, in list
        // order.
        assertEquals(List.of("Notes", "com.example.notes", "Update"), texts(row(list, 0).itemView, new ArrayList<>()));
        assertEquals(List.of("Maps", "com.example.maps", "Update"), texts(row(list, 1).itemView, new ArrayList<>()));
        // The result is discarded; the call only consumes earlier starts before the store intent
        // is checked.
        startedActivities();
        ((AppUpdateAdapter.ViewHolder) row(list, 1)).getActionLayout().performClick();
        assertEquals("market://details?id=com.example.maps", startedActivities().get(0).getDataString());
        // Opening the store sets isPlayStoreEnable, and the flag stays true until the return timer
        // fires.
        assertTrue(prefs().getBoolean("isPlayStoreEnable", false));
        // Advancing 7499 ms and then 1 ms shows that the return to the kiosk happens at exactly
        // 7500 ms, and that it clears isPlayStoreEnable.
        ShadowLooper.idleMainLooper(7499, TimeUnit.MILLISECONDS);
        assertTrue(startedActivities().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(eScanKioskLauncher.class.getName(), startedActivities().get(0).getComponent().getClassName());
        assertFalse(prefs().getBoolean("isPlayStoreEnable", true));
        // With no app_for_update key at all, showing the update dialog gives a toast instead.
        prefs().edit().remove("app_for_update").apply();
        new AppUpdateFragment(kiosk).show();
        assertEquals("No app available for update ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootSchedulesUpdateJobAndReopenBroadcastOpensSplash() throws Exception {
        // BOOT_COMPLETED is expected to start AlarmService twice and to open SplashActivity.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(List.of(AlarmService.class.getName(), AlarmService.class.getName()), startedServices());
        assertEquals(SplashActivity.class.getName(), startedActivities().get(0).getComponent().getClassName());
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        // Scheduling is not finished when startCommand returns, so the pending-job list is polled.
        assertTrue(waitFor(() -> !scheduler.getAllPendingJobs().isEmpty()));
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(1001, job.getId());
        assertEquals(JobSchedulareAPpUpdate.class.getName(), job.getService().getClassName());
        // onStartJob is called directly with null parameters and must start CheckAppUpdateService
        // exactly once.
        Robolectric.buildService(JobSchedulareAPpUpdate.class).create().get().onStartJob(null);
        assertEquals(List.of(CheckAppUpdateService.class.getName()), startedServices());
        // The REOPEN_KIOSK broadcast is also expected to open SplashActivity.
        app().sendBroadcast(new Intent("com.syviNia.mdm.REOPEN_KIOSK"));
        idle();
        assertEquals(SplashActivity.class.getName(), startedActivities().get(0).getComponent().getClassName());
    }
}
