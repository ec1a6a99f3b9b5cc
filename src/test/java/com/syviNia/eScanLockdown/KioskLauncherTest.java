/*
 * Robolectric tests of eScanKioskLauncher, driven by the policy in stubs/mdm/policy.json, which is
 * installed through MdmClientStub. They cover the app grid, the drawer's About, MDM info,
 * compliance, settings, exit and sync entries, key handling, policy-change broadcasts and
 * CommonGlobalVar's helpers. setUp marks the setup steps done and enables the launcher component,
 * so each test starts in kiosk mode. MdmClientStub.events records the numeric event codes the app
 * reports, and exits() traps System.exit so exit paths can be asserted inside the test JVM.
 */
package com.syviNia.eScanLockdown;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.syviNia.eScanLockdown.controller.eScanKioskLauncher;
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar;
import com.syviNia.eScanLockdown.utilities.PermissionSetup;
import com.syviNia.eScanLockdown.utilities.PolicySetter;
import com.syviNia.mdm.MdmClientStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.syviNia.eScanLockdown.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KioskLauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The launcher component whose enabled state enabled() reads and which started() matches
     * intents against.
     */
    private final ComponentName home = new ComponentName(app, eScanKioskLauncher.class);
    /**
     * The raw policy JSON read in setUp; the policy-change tests send edited copies of it.
     */
    private String policy;

    @Before
    public void setUp() throws Exception {
        policy = MdmClientStub.readFile("stubs/mdm/policy.json");
        MdmClientStub.install(app, policy);
        MdmClientStub.setLicensed(true);
        // Decoding the installed policy fills the preferences the kiosk reads; afterwards
        // commonGlobalVarRules counts two apps in applist.
        new PolicySetter(app).decodePolicies(true);
        // commit() writes these flags synchronously before any activity is built. Clearing
        // app_usage_stat is what sends the kiosk to PermissionSetup in j9_homeScreenBranches.
        prefs.edit().putBoolean("all_policies_set", true).putBoolean("draw_over_other", true)
                .putBoolean("app_usage_stat", true).commit();
        // Enables the kiosk launcher component; the exit paths are expected to disable it again,
        // which enabled() checks.
        new CommonGlobalVar().changeComponentState(true, app);
    }

    private ActivityController<eScanKioskLauncher> kiosk() {
        // setup() runs the lifecycle through resume, and idle() then runs the work posted to the
        // main looper, so the screen is complete before it is inspected.
        ActivityController<eScanKioskLauncher> c = Robolectric.buildActivity(eScanKioskLauncher.class).setup();
        idle();
        return c;
    }

    private static void nav(eScanKioskLauncher a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static List<View> rows(View rv) {
        // A fixed 2000x2000 px measure and layout makes the list create its child views; only
        // children created by that pass are returned.
        int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 2000, 2000);
        List<View> list = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) rv).getChildCount(); i++) list.add(((ViewGroup) rv).getChildAt(i));
        return list;
    }

    private String str(int id, String value) {
        // Prefixes the value with the text of a string resource, which is how the dialogs build
        // their labelled lines.
        return app.getString(id) + value;
    }

    /** Whether one of the activities started since the last call is the kiosk (or, when null, the system home). */
    private boolean started(ComponentName c) {
        // With null, any HOME-category intent matches, which is how control returns to the system
        // home screen.
        return startedActivities().stream().anyMatch(i -> c == null ? i.hasCategory(Intent.CATEGORY_HOME) : c.equals(i.getComponent()));
    }

    private boolean enabled() {
        return app.getPackageManager().getComponentEnabledSetting(home) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /** The live java.util.Timer threads (the status bar timer of each started kiosk). */
    private static long timers() {
        // java.util.Timer names its threads "Timer-" followed by a number, so counting those names
        // tracks the timers alive.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Runs the block with System.exit trapped; true when it was called. */
    private static boolean exits(Runnable block) {
        SecurityManager old = System.getSecurityManager();
        boolean[] exited = {false};
        // checkPermission does nothing, so only exit is blocked. checkExit records the call and
        // throws, which stops the block at that point; the exception is swallowed below.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { exited[0] = true; throw new SecurityException("exit"); }
        });
        // The earlier security manager is restored in finally whether or not the block exits.
        try { block.run(); } catch (SecurityException ignored) { } finally { System.setSecurityManager(old); }
        return exited[0];
    }

    @Test
    public void j9_homeScreenShowsInstalledPolicyAppsAndLaunchesThem() {
        install("com.example.calculator", "Calculator", null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        eScanKioskLauncher a = kiosk().get();
        // The error text stays hidden because one policy app is installed.
        assertEquals(View.GONE, a.findViewById(R.id.tv_app_error).getVisibility());
        List<View> tiles = rows(a.findViewById(R.id.apps_list));
        // One tile only: of the two policy apps, com.example.notes is not installed.
        assertEquals(1, tiles.size());
        assertEquals("Calculator", text(tiles.get(0), R.id.item_app_label));
        assertNotNull(((ImageView) tiles.get(0).findViewById(R.id.item_app_icon)).getDrawable());
        tiles.get(0).performClick();
        // Clicking the tile starts the installed component of that package.
        assertEquals(new ComponentName("com.example.calculator", "com.example.calculator.Main"),
                shadowOf(a).getNextStartedActivity().getComponent());
        // After a second kiosk start, the recorded events still hold a single "7076".
        kiosk();
        assertEquals(Arrays.asList("7076"), MdmClientStub.events);
    }

    @Test
    public void j9_homeScreenBranches() {
        prefs.edit().putBoolean("app_usage_stat", false).commit();
        // With app_usage_stat false, create alone finishes the kiosk and starts PermissionSetup.
        assertTrue(Robolectric.buildActivity(eScanKioskLauncher.class).create().get().isFinishing());
        assertEquals(PermissionSetup.class.getName(), startedActivities().get(0).getComponent().getClassName());
        prefs.edit().putBoolean("app_usage_stat", true).commit();
        // With no policy app installed in this test, the home screen shows its error text.
        assertEquals(View.VISIBLE, kiosk().get().findViewById(R.id.tv_app_error).getVisibility());
        // license_status "0" replaces the grid with a licence-expired page: apps_list is absent
        // and the first child of the content view carries the message.
        prefs.edit().putString("license_status", "0").commit();
        eScanKioskLauncher expired = kiosk().get();
        assertNull(expired.findViewById(R.id.apps_list));
        ViewGroup page = (ViewGroup) ((ViewGroup) expired.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) page.getChildAt(0)).getText().toString().contains("licence has expired"));
        prefs.edit().putString("license_status", "1").commit();
        ActivityController<eScanKioskLauncher> c = kiosk();
        // Turning pref_kiosk_mode off while paused makes the next resume leave kiosk mode. It
        // starts the system HOME, disables the launcher, clears all_policies_set and calls
        // System.exit, which exits() traps.
        prefs.edit().putBoolean("pref_kiosk_mode", false).commit();
        c.pause();
        assertTrue(exits(c::resume));
        assertTrue(shadowOf(c.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(enabled());
        assertFalse(prefs.getBoolean("all_policies_set", true));
    }

    @Test
    public void j10_drawerAboutAndMdmDetails() {
        eScanKioskLauncher a = kiosk().get();
        nav(a, R.id.nav_about);
        assertEquals("About Us", text(dialog(), R.id.toolbar_title));
        // The install and expiry dates come from the stub policy, and About shows them as two
        // lines.
        String dates = str(R.string.installed_date, "2026-01-01\n") + str(R.string.expired_date, "2027-01-01");
        assertEquals(dates, text(dialog(), R.id.tv_about_License));
        nav(a, R.id.nav_mdm_details);
        View mdm = dialog();
        assertEquals("MDM Info", text(mdm, R.id.toolbar_title));
        // The version line ends with the device name. The other lines show server, dates, last
        // sync time and version, each after its string-resource label.
        assertTrue(text(mdm, R.id.tv_about_version).endsWith(str(R.string.device_name, "kiosk-device-1")));
        assertEquals(str(R.string.server_name, "127.0.0.1"), text(mdm, R.id.tv_about_License));
        assertEquals(dates, text(mdm, R.id.tv_about_developers));
        assertEquals(str(R.string.last_sync_date, "\n2026-12-16 10:00"), text(mdm, R.id.tv_about_help));
        assertEquals(str(R.string.version, "17"), text(mdm, R.id.tv_about_warning));
    }

    @Test
    public void j11_drawerKioskComplianceListsPolicyApps() {
        install("com.example.calculator", "Calculator", null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-xhdpi"); // 1600 x 2560 px at 320 dpi: a 9.4-inch tablet
        nav(kiosk().get(), R.id.nav_kiosk_compliance);
        // At the 1600 px tablet width the compliance dialog is 1040 px wide, which is 65% of the
        // screen width.
        assertEquals(1040, ShadowDialog.getLatestDialog().getWindow().getAttributes().width);
        assertEquals(str(R.string.kiosk_policy_timestamp, "2026-12-16 10:00"), text(dialog(), R.id.tv_policy_timestamp));
        List<View> list = rows(dialog().findViewById(R.id.listview_kioskapp));
        // Both policy apps are listed whether installed or not. The installed Calculator gets the
        // check icon, and the uninstalled notes package gets the error icon and shows its package
        // name.
        assertEquals(2, list.size());
        assertEquals("Calculator", text(list.get(0), R.id.tv_app_name));
        assertEquals("com.example.notes", text(list.get(1), R.id.tv_pkg_name));
        assertEquals(R.drawable.ic_check_primary24dp, icon(list.get(0), R.id.imageview_policy));
        assertEquals(R.drawable.ic_error_outline_24dp, icon(list.get(1), R.id.imageview_policy));
    }

    @Test
    public void j12_drawerSettingsTilesToggleAndCycle() {
        // A stored brightness of 100 starts the brightness tile at "Medium".
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        nav(kiosk().get(), R.id.nav_setting);
        RecyclerView rv = dialog().findViewById(R.id.settingRecyclerView);
        List<View> tiles = rows(rv);
        List<String> labels = new ArrayList<>();
        for (View t : tiles) labels.add(text(t, R.id.item_app_label));
        assertEquals(Arrays.asList("Medium", "Normal", "Bluetooth", "Wifi"), labels);
        List<String> taps = new ArrayList<>();
        // Three taps on the brightness tile cycle Medium, High, Low, Medium. Three on the sound
        // tile cycle Normal, Vibrate, Mute, Normal. Each tile therefore ends where it started.
        for (int i : new int[]{0, 0, 0, 1, 1, 1}) {
            tiles.get(i).findViewById(R.id.item_app_icon).performClick();
            taps.add(text(tiles.get(i), R.id.item_app_label));
        }
        assertEquals(Arrays.asList("High", "Low", "Medium", "Vibrate", "Mute", "Normal"), taps);
        // Back at Medium, the system brightness reads 128 and the dialog window gets 128/255,
        // about 0.502.
        assertEquals(128, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(128 / 255f, ShadowDialog.getLatestDialog().getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, app.getSystemService(AudioManager.class).getRingerMode());
        boolean bt = BluetoothAdapter.getDefaultAdapter().isEnabled();
        tiles.get(2).findViewById(R.id.item_app_icon).performClick();
        assertEquals(!bt, BluetoothAdapter.getDefaultAdapter().isEnabled());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        boolean on = wifi.isWifiEnabled();
        tiles.get(3).findViewById(R.id.item_app_icon).performClick();
        assertEquals(!on, wifi.isWifiEnabled());
        // The wifi icon is read only after the main looper is advanced 6 seconds.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The icon follows the toggled state: if Wi-Fi was on, it is now off and shows the off
        // icon.
        assertEquals(on ? R.drawable.ic_signal_wifi_off_black_48dp : R.drawable.ic_wifi_green_24dp,
                icon(rows(rv).get(3), R.id.item_app_icon));
    }

    @Test
    public void j12_settingsTilesFollowPolicy() {
        // With the wifi policy "0", the Wifi tile is dropped, leaving three tiles with Bluetooth
        // third.
        prefs.edit().putString("wifi", "0").commit();
        eScanKioskLauncher a = kiosk().get();
        nav(a, R.id.nav_setting);
        List<View> tiles = rows(dialog().findViewById(R.id.settingRecyclerView));
        assertEquals(3, tiles.size());
        assertEquals("Bluetooth", text(tiles.get(2), R.id.item_app_label));
        int shown = ShadowDialog.getShownDialogs().size();
        // When all four controls are "0", the drawer entry only shows a toast and opens no dialog,
        // so the shown-dialog count does not change.
        prefs.edit().putString("sound", "0").putString("bluetooth", "0").putString("brightness", "0").commit();
        nav(a, R.id.nav_setting);
        assertEquals("Control Panel disabled by admin", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static String pwd(Dialog d, String s) {
        ((EditText) d.findViewById(R.id.editText_pwd)).setText(s);
        d.findViewById(R.id.bOk).performClick();
        return ((TextView) d.findViewById(R.id.textView_error)).getText().toString();
    }

    @Test
    public void j13_drawerExitAsksAdminPassword() {
        eScanKioskLauncher a = kiosk().get();
        nav(a, R.id.nav_exit);
        Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A blank entry gives the empty-password message, and a wrong one gives the mismatch
        // message.
        assertEquals("Please enter the password", pwd(d, " "));
        assertEquals("Wrong password", pwd(d, "99"));
        MdmClientStub.events.clear();
        // "12" is the value commonGlobalVarRules expects from decoding the stub policy's password.
        // A correct entry reports 7079 then 7077, disables the launcher, finishes the kiosk and
        // clears both mode flags.
        assertTrue(exits(() -> pwd(d, "12")));
        idle();
        assertEquals(Arrays.asList("7079", "7077"), MdmClientStub.events);
        assertFalse(enabled());
        assertTrue(a.isFinishing());
        assertFalse(prefs.getBoolean("pref_kiosk_mode", true) || prefs.getBoolean("all_policies_set", true));
    }

    @Test
    public void j13_exitDialogOpensAfterMoreThanTenVolumeDownPresses() {
        eScanKioskLauncher a = kiosk().get();
        // Ten volume-down presses open no dialog; the eleventh opens the exit dialog.
        for (int i = 0; i < 10; i++) a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Wrong password", pwd(ShadowAlertDialog.getLatestAlertDialog(), "13"));
        assertTrue(exits(() -> pwd(ShadowAlertDialog.getLatestAlertDialog(), "12")));
        assertFalse(prefs.getBoolean("pref_kiosk_mode", true) || prefs.getBoolean("all_policies_set", true));
    }

    @Test
    public void j14_drawerSyncSendsSyncEvent() {
        eScanKioskLauncher a = kiosk().get();
        MdmClientStub.events.clear();
        nav(a, R.id.nav_sync);
        assertEquals(Arrays.asList("7080"), MdmClientStub.events);
    }

    @Test
    public void j17_volumeAndPowerKeyPolicies() throws Exception {
        // Both key policies set to "0" block the volume and power keys.
        prefs.edit().putString("volume_key_status", "0").putString("power_key_status", "0").commit();
        ActivityController<eScanKioskLauncher> c = kiosk();
        eScanKioskLauncher a = c.get();
        long before = timers();
        // Two full pause-to-resume cycles must not leave extra Timer threads. The count has to
        // come back to at most its value before the cycles.
        c.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
        assertTrue(waitFor(() -> timers() <= before));
        int[] reached = {0};
        View decor = a.getWindow().getDecorView();
        // A listener on the focused view shows whether a key event reached the view hierarchy.
        decor.setFocusableInTouchMode(true);
        decor.requestFocus();
        decor.findFocus().setOnKeyListener((v, code, e) -> { reached[0]++; return false; });
        // With volume keys blocked, dispatch reports the key as consumed and the listener never
        // runs. Once volume_key_status is "1", the same key reaches it.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, reached[0]);
        prefs.edit().putString("volume_key_status", "1").commit();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, reached[0]);
        // Losing window focus makes the kiosk broadcast ACTION_CLOSE_SYSTEM_DIALOGS, which is
        // checked as the last broadcast sent.
        a.onWindowFocusChanged(false);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void j18_policyChangeReportsMissingAppsAndReopensKiosk() throws Exception {
        install("com.example.calculator", "Calculator", null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        kiosk().pause().resume();
        MdmClientStub.events.clear();
        while (shadowOf(app).getNextStartedService() != null) ;
        // Adding the uninstalled Maps to the policy applist makes the kiosk report 7081 with each
        // missing package followed by "|". It then restarts the kiosk and clears
        // policy_changed_app_list.
        MdmClientStub.sendPolicyChange(app, policy.replace("\"applist\": [", "\"applist\": [{\"name\": \"Maps\", \"package\": \"com.example.maps\"},"));
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService()); // the kiosk's receiver ran once
        assertEquals("7078", MdmClientStub.events.get(0));
        assertTrue(MdmClientStub.events.contains("7081 com.example.maps|com.example.notes|"));
        assertTrue(started(home));
        assertFalse(prefs.getBoolean("policy_changed_app_list", true));
    }

    @Test
    public void j18_policyChangeBranches() throws Exception {
        kiosk();
        // When unlicensed and with a changed password, license_status becomes "0" and the new
        // password is stored. The kiosk is restarted and policy_changed_password is cleared.
        MdmClientStub.setLicensed(false);
        MdmClientStub.sendPolicyChange(app, policy.replace("AI:3", "AI:4"));
        idle();
        assertEquals("0", prefs.getString("license_status", ""));
        assertTrue(started(home));
        assertEquals("AI:4", prefs.getString("password", ""));
        assertFalse(prefs.getBoolean("policy_changed_password", true));
        MdmClientStub.events.clear();
        assertTrue(exits(() -> {
            try {
                // Changing enable from "1" to "0" leaves kiosk mode: events 7078 and 7077, mode
                // flag off, launcher disabled, HOME started. The checked exception is rethrown
                // unchecked so the block fits Runnable.
                MdmClientStub.sendPolicyChange(app, policy.replace("\"enable\": \"1\"", "\"enable\": \"0\""));
            } catch (Exception e) { throw new RuntimeException(e); }
            idle();
        }));
        assertTrue(MdmClientStub.events.containsAll(Arrays.asList("7078", "7077")));
        assertFalse(prefs.getBoolean("pref_kiosk_mode", true));
        assertFalse(enabled());
        assertTrue(started(null));
    }

    @Test
    public void commonGlobalVarRules() {
        CommonGlobalVar c = new CommonGlobalVar();
        // The expected decodePassword results: "12" for "AI:3", "UNKNOWN" for a blank, and "XYZ"
        // for "xyz".
        assertEquals("12", c.decodePassword("AI:3"));
        assertEquals("UNKNOWN", c.decodePassword(" "));
        assertEquals("XYZ", c.decodePassword("xyz"));
        // isPolicyChange is expected to be false for the "nothing" key. It is true when the new
        // password differs from the stored one and false when they are equal.
        assertFalse(c.isPolicyChange(app, "nothing", "a"));
        assertTrue(c.isPolicyChange(app, "password", "AI:4"));
        assertFalse(c.isPolicyChange(app, "password", "AI:3"));
        // appCount is 2 for the stub policy and 0 once applist is removed.
        assertEquals(2, c.appCount(app));
        prefs.edit().remove("applist").commit();
        assertEquals(0, c.appCount(app));
    }
}
