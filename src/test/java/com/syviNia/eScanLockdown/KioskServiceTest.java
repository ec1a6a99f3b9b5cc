/*
 * Robolectric tests for KioskService's watch on the foreground app, plus one test of Utilities
 * helpers. Each test sets the kiosk policy in default preferences, posts MOVE_TO_FOREGROUND usage
 * events, and then checks which activity was started, which toasts appeared and whether the
 * service stopped itself. The watch loop runs off the test thread and publishes what it saw
 * through KioskService.Companion's current top package, so front() polls that value before it
 * asserts. After each test, stopWatch must end the loop and join its thread.
 */
package com.syviNia.eScanLockdown;

import static android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
import static com.syviNia.eScanLockdown.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.syviNia.eScanLockdown.controller.eScanKioskLauncher;
import com.syviNia.eScanLockdown.services.KioskService;
import com.syviNia.eScanLockdown.utilities.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KioskServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences the service is configured through, so changing a key
     * mid-test changes what the running loop allows.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<KioskService> service;

    @Before
    public void kioskOn() {
        // The applist entry has the form name:package, so only com.calc is allowed by default, and
        // single-app mode stays off unless a test turns it on.
        prefs.edit().putBoolean("pref_kiosk_mode", true).putBoolean("singleModeEnable", false)
                .putString("applist", "Calc:com.calc").commit();
        // Clears the shared top package so that a value left by an earlier test cannot satisfy
        // front()'s wait at once.
        KioskService.Companion.setCurrentTopPackage("");
    }

    @After
    public void stopWatch() throws Exception { // ends the watch loop and checks its thread is gone
        if (service == null) return;
        // The tests show the loop stops itself once the app's own package is in front; kiosk mode
        // is also switched off so that the next check has no reason to go on.
        front(app.getPackageName());
        prefs.edit().putBoolean("pref_kiosk_mode", false).commit();
        Thread.sleep(700); // a check still under way could set isRunning again
        service.destroy();
        // Any thread with a frame from KioskService or a class named under it counts as the loop
        // and gets up to 10 s to end; the break moves on after that thread's first matching frame.
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith(KioskService.class.getName())) { t.join(10000); assertFalse(t.isAlive()); break; }
    }

    /** Brings pkg to the front and waits until the service's watch loop has seen it. */
    private void front(String pkg) throws InterruptedException {
        // The event is recorded even with no service, so a service started later still finds it as
        // the latest foreground app.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis(), MOVE_TO_FOREGROUND);
        if (service == null) return;
        // Polls at most 200 × 50 ms, about 10 s, so a loop that never sees pkg fails at the assert
        // below.
        for (int i = 0; i < 200 && !pkg.equals(KioskService.Companion.getCurrentTopPackage()); i++) Thread.sleep(50);
        assertEquals(pkg, KioskService.Companion.getCurrentTopPackage());
        idle();
    }

    /** Starts the watch as the kiosk's onStop does: once pkg, not the kiosk, is in front. */
    private void startWatch(String pkg) throws InterruptedException {
        // With service null, the first front() only records the event and returns, because no loop
        // is running yet to wait for.
        service = null;
        front(pkg);
        service = Robolectric.buildService(KioskService.class).create().startCommand(0, 1);
        // This second call waits until the new loop has reported pkg as top, so checks made after
        // startWatch see a settled state.
        front(pkg);
    }

    private Intent lastStarted() {
        List<Intent> all = startedActivities();
        // Returns null when no activity was started, which is what assertNull checks for allowed
        // apps.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void appOutsideThePolicyIsBlockedAndTheKioskComesBack() throws Exception {
        startWatch("com.calc");
        assertNull(lastStarted());
        // com.game is not in the applist, so it is blocked: once the kiosk's own package is back
        // in front, the launcher activity is the last one started and a single toast names the
        // package.
        front("com.game");
        front(app.getPackageName());
        assertEquals(eScanKioskLauncher.class.getName(), lastStarted().getComponent().getClassName());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.game is blocked"));
        // The service stops itself from its watch thread, so the test waits rather than checking
        // once.
        assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
    }

    @Test
    public void singleAppModeRelaunchesTheAppAndFiveShakesLeaveItForTenSeconds() throws Exception {
        prefs.edit().putBoolean("singleModeEnable", true).putString("applist", "Solo:com.solo").commit();
        install("com.solo", null, "1", null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        service = Robolectric.buildService(KioskService.class).create().startCommand(0, 1);
        Thread.sleep(300); // nothing in front yet: the watch keeps looking; the kiosk itself shows and the watch ends
        front(app.getPackageName());
        assertTrue(waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
        assertNull(lastStarted());
        // The accelerometer must be added before the next service is created, so that the new
        // service finds a sensor to listen to.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accel);
        Robolectric.buildService(KioskService.class).create();
        // 20 samples 100 ms apart, each with 20 on the x axis, make five groups of four that each
        // span 0.3 s, which gives the five shakes the test name counts.
        for (int i = 0; i < 20; i++) // four strong samples within 0.3 s make one shake
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[]{20f, 0f, 0f}).setTimestamp(i * 100_000_000L).build());
        // Five shakes turn single-app mode off and bring up the kiosk; after 10 s of main-looper
        // time the mode is on again and com.solo is started.
        assertFalse(prefs.getBoolean("singleModeEnable", true));
        assertEquals(eScanKioskLauncher.class.getName(), lastStarted().getComponent().getClassName());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(prefs.getBoolean("singleModeEnable", false));
        assertEquals("com.solo", lastStarted().getComponent().getPackageName());

        // With single-app mode back on, going from com.game back to the kiosk relaunches com.solo
        // and shows no block toast.
        startWatch("com.game");
        front(app.getPackageName());
        assertEquals("com.solo", lastStarted().getComponent().getPackageName());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void allowRulesLetOnlyListedAppsThrough() throws Exception {
        // The non-launchable list ends with a comma, as splash writes it, and the helper and
        // camera packages are allowed through their own keys.
        prefs.edit().putBoolean("allow_system_app", true).putString("system_non_launchable_app", "com.sys.hidden,")
                .putString("allow_app", "com.helper").putString("system_camara_package", "com.cam").commit();
        startWatch("com.calc");
        for (String pkg : new String[]{"com.sys.hidden", "com.helper", "com.cam", "com.android.packageinstaller",
                "com.calc", "com.android.vending", "com.other", "com.calc"}) front(pkg);
        // Two of the eight packages above are blocked.
        assertEquals(2, ShadowToast.shownToastCount());
        prefs.edit().putBoolean("isPlayStoreEnable", true).putBoolean("allow_system_app", false).commit();
        for (String pkg : new String[]{"com.android.vending", "com.sys.hidden", app.getPackageName()}) front(pkg);
        // Once allow_system_app is false, com.sys.hidden is blocked too, which adds the third
        // toast.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.sys.hidden is blocked"));
    }

    @Test
    public void utilitiesRules() {
        Utilities u = new Utilities(app);
        long k = 1024;
        long[] sizes = {0, k, k + 1, 1536, 5 * k * k, 3 * k * k * k, 2 * k * k * k * k};
        String[] shown = {"0.00B", "1024.00B", "1.00KB", "1.50KB", "5.00MB", "3.00GB", "2.00TB"};
        // A unit is used only when the size is above it: exactly 1024 stays 1024.00B, 1025 shows
        // 1.00KB and 1536 shows 1.50KB.
        for (int i = 0; i < sizes.length; i++) assertEquals(shown[i], u.formatFileSize(sizes[i]));
        int[] dpi = {120, 160, 240, 320, 400, 480, 640, 641};
        int[] icon = {36, 48, 72, 96, 144, 144, 192, 240};
        // 400 and 480 dpi both map to 144, and 641, which is above the 640 entry, maps to 240.
        for (int i = 0; i < dpi.length; i++) assertEquals(icon[i], u.getIconSize(dpi[i]));
        install("com.calc", null, "2.1.3", null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("com.beta", null, "beta", null, false, null);
        // The version name 2.1.3 reads as 213, while a non-numeric name such as beta, or a package
        // that is not installed, gives 0.
        assertEquals(213, u.getVersion("com.calc", app.getPackageManager()));
        assertEquals(0, u.getVersion("com.beta", app.getPackageManager()));
        assertEquals(0, u.getVersion("com.none", app.getPackageManager()));
        // com.calc passes, while com.beta and the uninstalled com.none do not.
        assertTrue(u.checkAppStatus("com.calc"));
        assertFalse(u.checkAppStatus("com.beta"));
        assertFalse(u.checkAppStatus("com.none"));
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(u.appUsagePermission());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertFalse(u.appUsagePermission());
    }
}
