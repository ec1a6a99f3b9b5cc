/*
 * Robolectric tests that walk the first-run setup flow: splash routing, licence form, EULA viewer,
 * MDM policy check, permission screen, default-home screens and PolicySetter.decodePolicies.
 * MdmClientStub installs an MDM client with the JSON read from stubs/mdm/policy.json and sets its
 * licence state, so most tests choose a route by installing it, licensing it or editing its policy
 * text. grant(step) turns the needed permissions on in a fixed order. Each test then reads the
 * next started activity, the text shown or the values stored in default preferences.
 */
package com.syviNia.eScanLockdown;

import static org.junit.Assert.*;
import static com.syviNia.eScanLockdown.TestApps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syviNia.eScanLockdown.controller.*;
import com.syviNia.eScanLockdown.utilities.*;
import com.syviNia.mdm.MdmClientStub;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
    /**
     * A short alias for the preference key getters used throughout.
     */
    private static final CommonGlobalVar.Companion C = CommonGlobalVar.Companion;
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static String policy() throws Exception {
        // The file is read fresh on each call. Tests change the policy by string replace, so those
        // replaces depend on the file's exact layout, such as "enable": "1" and the Notes entry
        // indented by eight spaces after a newline.
        return MdmClientStub.readFile("stubs/mdm/policy.json");
    }

    @Before
    public void freshDevice() {
        // Every test begins with no permission granted, and tests that need more call grant again.
        grant(0);
    }

    private void grant(int step) {
        // Permissions turn on cumulatively as step grows: above 0 overlay, above 1 usage stats,
        // above 2 write settings, above 3 notification policy, above 4 unknown sources, above 5
        // device admin. grant(3), for example, leaves notification policy, unknown sources and
        // admin off.
        ShadowSettings.setCanDrawOverlays(step > 0);
        int uid = app.getApplicationInfo().uid, allowed = AppOpsManager.MODE_ALLOWED, unset = AppOpsManager.MODE_DEFAULT;
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Ops above the current step are set back to MODE_DEFAULT, not MODE_IGNORED.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), step > 1 ? allowed : unset);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), step > 2 ? allowed : unset);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(step > 3);
        shadowOf(pm).setCanRequestPackageInstalls(step > 4);
        // Device admin is only ever added here, never removed, so lowering step later in a test
        // leaves it active.
        if (step > 5) shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new PolicyManager(app).getAdminComponent());
    }

    private static <T extends Activity> T start(Class<T> type) {
        // setup() runs the activity through create, start and resume, so its views and any
        // start-up routing are in place.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static String next(Activity a) {
        // The next started intent is taken off the queue, so calling next twice on one activity
        // reads two different starts.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private String splash() {
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Confirms that the app's launch intent resolves to SplashActivity, so each splash() call
        // tests the real launch path.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Advances the main looper by 2 s so that routing posted with a delay has run before the
        // started activity is read.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        return next(a);
    }

    private MDMSetup mdmSetup() throws Exception {
        MDMSetup m = start(MDMSetup.class);
        // Results are read only after the progress view is gone, which marks the check as
        // finished.
        assertTrue(waitFor(() -> m.findViewById(R.id.progress_view).getVisibility() == View.GONE));
        return m;
    }

    // J1
    @Test
    public void splashSendsNewDeviceToLicenceAndStoresSystemApps() {
        // A system app that answers image capture is recorded as the camera package and is
        // appended, with a trailing comma, to the non-launchable list.
        install("com.sys.camera", null, null, null, true, MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT);
        assertEquals(LicenseForm.class.getName(), splash());
        assertEquals("com.sys.camera", prefs.getString(C.getSYSTEM_CAMERA_PACKAGE(), null));
        assertTrue(prefs.getString(C.getSYSTEM_NON_LAUNCHABLE_APP(), "").contains("com.sys.camera,"));
    }

    @Test
    public void splashRoutesAcceptedDevice() throws Exception {
        // Each splash() call below keeps the state set before it, so the route changes one
        // condition at a time. An unlicensed client goes to MDMSetup and a licensed one to
        // LauncherSetup. With the final policy set it goes to the kiosk launcher, and another home
        // app leads to ClearDefaultHome. An added android home leads back to LauncherSetup, and
        // losing the unknown-sources grant leads back to MDMSetup.
        prefs.edit().putBoolean(C.getIS_EULA_DONE(), true).commit();
        MdmClientStub.install(app, policy());
        grant(6);
        assertEquals(MDMSetup.class.getName(), splash());
        MdmClientStub.setLicensed(true);
        assertEquals(LauncherSetup.class.getName(), splash());
        prefs.edit().putBoolean(C.getFINAL_POLICY_SET(), true).commit();
        assertEquals(eScanKioskLauncher.class.getName(), splash());
        install("com.other.home", null, null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        assertEquals(ClearDefaultHome.class.getName(), splash());
        install("android", null, null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        assertEquals(LauncherSetup.class.getName(), splash());
        shadowOf(pm).setCanRequestPackageInstalls(false);
        assertEquals(MDMSetup.class.getName(), splash());
    }

    // J2
    @Test
    public void licenseFormOpensAgreementAndStoresChoice() {
        LicenseForm form = start(LicenseForm.class);
        assertTrue(text(form, R.id.tvEula).contains(app.getString(R.string.welcome)));
        form.findViewById(R.id.btnOpenAgreement).performClick();
        Intent eula = shadowOf(form).getNextStartedActivity();
        assertEquals(Eula.class.getName(), eula.getComponent().getClassName());
        // The agreement is passed as a raw resource id under RAW_ID; the default 0 in this read
        // marks a missing extra.
        assertEquals(R.raw.eula_kiosk, eula.getIntExtra(C.getRAW_ID(), 0));
        form.findViewById(R.id.bAccept).performClick();
        assertTrue(prefs.getBoolean(C.getIS_EULA_DONE(), false));
        // Accepting stores the EULA flag, opens MDMSetup and finishes the form.
        assertEquals(MDMSetup.class.getName(), next(form));
        assertTrue(form.isFinishing());
        LicenseForm second = start(LicenseForm.class);
        // Rejecting on a fresh form stores false and finishes it.
        second.findViewById(R.id.bReject).performClick();
        assertFalse(prefs.getBoolean(C.getIS_EULA_DONE(), true));
        assertTrue(second.isFinishing());
    }

    // J3
    @Test
    public void eulaShowsAgreementInWebView() throws Exception {
        Eula eula = Robolectric.buildActivity(Eula.class, new Intent(app, Eula.class).putExtra(C.getRAW_ID(), R.raw.eula_kiosk)).setup().get();
        WebView web = eula.findViewById(R.id.eula_WebView);
        // The agreement loads asynchronously, so the test waits for loadDataWithBaseURL before
        // reading its HTML.
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("licensed, not sold"));
        // The test fires onPageFinished itself; only after that is the WebView shown and the
        // progress bar hidden.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, eula.findViewById(R.id.llProgressBar).getVisibility());
    }

    // J4
    @Test
    public void mdmSetupWithClientAndAppsOpensPermissions() throws Exception {
        MdmClientStub.install(app, policy());
        MdmClientStub.setLicensed(true);
        // With the client licensed and both policy apps installed, nothing is missing, so setup
        // stores FINAL_POLICY_SET and moves straight to PermissionSetup.
        install("com.example.calculator", null, null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_DEFAULT);
        install("com.example.notes", null, null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_DEFAULT);
        MDMSetup m = mdmSetup();
        assertEquals(PermissionSetup.class.getName(), next(m));
        assertTrue(prefs.getBoolean(C.getFINAL_POLICY_SET(), false));
    }

    @Test
    public void mdmSetupShowsEachFailure() throws Exception {
        MDMSetup m = mdmSetup();
        // Failures are checked in order: no client, a client installed with 16 as the extra
        // install argument, then the default policy with no licence set. Each case shows its own
        // message in textView_policy.
        assertEquals(app.getString(R.string.mdm_client_not_installed), text(m, R.id.textView_policy));
        m.findViewById(R.id.policy_click).performClick();
        assertTrue(m.isFinishing());
        MdmClientStub.install(app, policy(), 16);
        assertEquals(app.getString(R.string.mdm_version_not_compatible), text(mdmSetup(), R.id.textView_policy));
        MdmClientStub.install(app, policy());
        m = mdmSetup();
        assertEquals(app.getString(R.string.kiosk_disabled_policy), text(m, R.id.textView_policy));
        m.findViewById(R.id.policy_click).performClick();
        idle();
        // Clicking on the last failure reports event "7080" to the client and finishes the screen;
        // the event is checked after idle().
        assertTrue(MdmClientStub.events.contains("7080"));
        assertTrue(m.isFinishing());
    }

    @Test
    public void mdmSetupListsMissingAppsInRedWithProceedRule() throws Exception {
        MdmClientStub.install(app, policy());
        MdmClientStub.setLicensed(true);
        MDMSetup m = mdmSetup();
        Spanned shown = (Spanned) ((TextView) m.findViewById(R.id.textView_policy)).getText();
        // Finds the Notes line by its "Name (package)" text and checks that a span on its first
        // character is opaque red, 0xFFFF0000.
        int at = shown.toString().indexOf("Notes (com.example.notes)");
        ForegroundColorSpan[] red = shown.getSpans(at, at + 1, ForegroundColorSpan.class);
        assertEquals(0xFFFF0000, red[0].getForegroundColor());
        assertTrue(shown.toString().contains("Calculator (com.example.calculator)"));
        // With both policy apps missing, proceed stays hidden. Once only Notes is missing and
        // force_installation is false, it shows; turning force_installation on hides it again.
        assertEquals(View.GONE, m.findViewById(R.id.proceed).getVisibility());
        install("com.example.calculator", null, null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_DEFAULT);
        m = mdmSetup();
        assertFalse(text(m, R.id.textView_policy).contains("Calculator"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.proceed).getVisibility());
        idle();
        // The missing package is reported as "7081 com.example.notes|", with the package followed
        // by a bar.
        assertTrue(MdmClientStub.events.contains("7081 com.example.notes|"));
        MdmClientStub.setPolicy(policy().replace("\"force_installation\": false", "\"force_installation\": true"));
        assertEquals(View.GONE, mdmSetup().findViewById(R.id.proceed).getVisibility());
    }

    // J5
    @Test
    public void forceInstallationDialogGoesBackOrContinues() throws Exception {
        MdmClientStub.install(app, policy());
        MdmClientStub.setLicensed(true);
        install("com.example.calculator", null, null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_DEFAULT);
        MDMSetup m = mdmSetup();
        m.findViewById(R.id.proceed).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Proceeding while an app is missing shows the ForceInstallationFragments dialog. Go back
        // only closes it; Continue stores FINAL_POLICY_SET, opens PermissionSetup and finishes the
        // screen.
        assertTrue(dialog instanceof ForceInstallationFragments && dialog.isShowing());
        dialog.findViewById(R.id.btnGotoBack).performClick();
        assertFalse(dialog.isShowing());
        m.findViewById(R.id.proceed).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue).performClick();
        assertTrue(prefs.getBoolean(C.getFINAL_POLICY_SET(), false));
        assertEquals(PermissionSetup.class.getName(), next(m));
        assertTrue(m.isFinishing());
    }

    // J6
    @Test
    public void permissionCardsOpenSettingsAndProceedRoutesOn() {
        PermissionSetup p = start(PermissionSetup.class);
        // The two arrays line up by index: each permission card must open the settings action at
        // the same position.
        int[] cards = {R.id.deviceAdmin_setting_view, R.id.app_usage_view, R.id.draw_over_view, R.id.write_setting_view,
                R.id.notification_setting_view, R.id.unknownResource_setting_view};
        String[] screens = {DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Settings.ACTION_USAGE_ACCESS_SETTINGS,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES};
        for (int i = 0; i < cards.length; i++) {
            p.findViewById(cards[i]).performClick();
            assertEquals(screens[i], shadowOf(p).getNextStartedActivity().getAction());
        }
        // Usage access is not granted yet, so its card shows the action icon rather than a check.
        assertEquals(R.drawable.ic_permission_action_primary_48dp, icon(p, R.id.app_usage_image));
        p.findViewById(R.id.permission_click).performClick();
        // With nothing granted, the toast is the general one. After grant(6), the same click opens
        // the kiosk launcher and leaves its component enabled.
        assertEquals("Need all permission", ShadowToast.getTextOfLatestToast());
        grant(6);
        p.findViewById(R.id.permission_click).performClick();
        assertEquals(eScanKioskLauncher.class.getName(), next(p));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, eScanKioskLauncher.class)));
    }

    @Test
    public void adminCardShowsCheckOnceAdminActive() {
        ActivityController<PermissionSetup> c = Robolectric.buildActivity(PermissionSetup.class).setup();
        assertEquals(R.drawable.ic_permission_action_primary_48dp, icon(c.get(), R.id.adminAdmin_icon));
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new PolicyManager(app).getAdminComponent());
        // The icon is refreshed on resume, so pausing and resuming picks up the new admin state.
        c.pause().resume();
        assertEquals(R.drawable.ic_check_primary_48dp, icon(c.get(), R.id.adminAdmin_icon));
    }

    @Test
    public void proceedToastNamesFirstMissingPermission() {
        PermissionSetup p = start(PermissionSetup.class);
        // The toasts follow grant order: grant(1) gives only overlay, so usage access is named
        // first, and grant(5) leaves only device admin missing. The loop stops at 5, so all
        // permissions are never granted and no activity starts.
        String[] toasts = {"Need app usage permission",
                "Need Write Setting permission", "Need DND Setting enabled", "Need  unknown app source enabled", "Need  device admin permission required"};
        for (int step = 1; step <= toasts.length; step++) {
            grant(step);
            p.findViewById(R.id.permission_click).performClick();
            assertEquals(toasts[step - 1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void withoutSimSlotDndIsHiddenAndNotNeeded() {
        // With SIM state unknown, the DND card is hidden and every other permission is granted.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_UNKNOWN);
        grant(6);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        PermissionSetup p = start(PermissionSetup.class);
        assertEquals(View.GONE, p.findViewById(R.id.dndPermissionLayout).getVisibility());
        // No click is made: with nothing else missing, the screen opens the kiosk launcher while
        // it starts up.
        assertEquals(eScanKioskLauncher.class.getName(), next(p));
    }

    // J7
    @Test
    public void launcherSetupOpensHomeChooser() {
        LauncherSetup l = start(LauncherSetup.class);
        l.findViewById(R.id.launcher_setup_click).performClick();
        Intent home = shadowOf(l).getNextStartedActivity();
        // The home chooser is opened as a plain MAIN intent with the HOME category.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    // J8
    @Test
    public void clearDefaultHomeOpensDetailsThenHomeChooser() {
        install("com.other.home", null, null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        ClearDefaultHome c = start(ClearDefaultHome.class);
        c.findViewById(R.id.clear_default_click).performClick();
        // The details screen is started for a result and targets the other home package through
        // its package: URI.
        ShadowActivity.IntentForResult details = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals("package:com.other.home", details.intent.getDataString());
        // An android home is installed before the result arrives; on RESULT_CANCELED the screen
        // then opens a HOME intent.
        install("android", null, null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        shadowOf(c).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        Intent home = shadowOf(c).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void decodePoliciesFreshInstall() throws Exception {
        PolicySetter setter = new PolicySetter(app);
        // Without a client, decodePolicies returns false.
        assertFalse(setter.decodePolicies(true));
        MdmClientStub.install(app, policy());
        // An installed but unlicensed client still returns false, yet the policy is stored: the
        // apps as comma-joined Name:package pairs, the allow list, the admin password and licence
        // status "0".
        assertFalse(setter.decodePolicies(true));
        assertEquals("Calculator:com.example.calculator,Notes:com.example.notes", prefs.getString(C.getSET_APPLICATION_LIST(), null));
        assertEquals("com.example.helper", prefs.getString(C.getALLOW_APP(), null));
        assertEquals("AI:3", prefs.getString(C.getADMIN_PASSWORD(), null));
        assertEquals("0", prefs.getString(C.getLICENSE_STATUS(), null));
        MdmClientStub.setLicensed(true);
        // A licensed client on a fresh install returns true and raises no change flags.
        assertTrue(setter.decodePolicies(true));
        assertFalse(prefs.getBoolean(C.getPOLICY_CHANGED_LICENSE(), false) || prefs.getBoolean(C.getPOLICY_CHANGED_APP_LIST(), false));
        // The same policy with kiosk enable set to "0" returns false.
        MdmClientStub.setPolicy(policy().replace("\"enable\": \"1\"", "\"enable\": \"0\""));
        assertFalse(setter.decodePolicies(true));
        // A policy that holds only kiosk enable and a password fills every other key with a
        // default: system apps off, forced installation on, ALLOW_APP "UNKNOWN", an empty app
        // store list and "1" for each of the six device settings.
        MdmClientStub.setPolicy("{\"policy\":{\"kiosk\":{\"enable\":\"1\"}},\"password\":\"x\"}");
        assertFalse(setter.decodePolicies(true));
        assertFalse(prefs.getBoolean(C.getALLOW_SYSTEM_APP(), true));
        assertTrue(prefs.getBoolean(C.getFORECE_INSTALLATION(), false));
        assertEquals("UNKNOWN", prefs.getString(C.getALLOW_APP(), null));
        assertEquals("[]", prefs.getString(C.getKEY_APPSTORE(), null));
        for (String key : new String[]{C.getKEY_POWER_KEY_STATUS(), C.getKEY_VOLUME_KEY_STATUS(), C.getKEY_WIFI(), C.getKEY_BLUETOOTH(), C.getKEY_SOUND(), C.getKEY_BRIGHTNESS()})
            assertEquals("1", prefs.getString(key, null));
    }

    @Test
    public void decodePoliciesUpdateRaisesChangeFlags() throws Exception {
        MdmClientStub.install(app, policy());
        MdmClientStub.setLicensed(true);
        PolicySetter setter = new PolicySetter(app);
        // The first decode, with true, stores the policy. The second, with false, sees the same
        // policy, returns false and raises none of the four flags.
        assertTrue(setter.decodePolicies(true));
        assertFalse(setter.decodePolicies(false));
        String[] flags = {C.getPOLICY_CHANGED_KIOSK(), C.getPOLICY_CHANGED_APP_LIST(), C.getPOLICY_CHANGED_PASSWORD(), C.getPOLICY_CHANGED_LICENSE()};
        for (String flag : flags) assertFalse(prefs.getBoolean(flag, false));
        // Disabling the kiosk, dropping Notes, changing the password and removing the licence each
        // raise their own flag, and the new values replace the stored ones.
        MdmClientStub.setPolicy(policy().replace("\"enable\": \"1\"", "\"enable\": \"0\"")
                .replace(",\n        {\"name\": \"Notes\", \"package\": \"com.example.notes\"}", "").replace("AI:3", "AI:4"));
        MdmClientStub.setLicensed(false);
        assertFalse(setter.decodePolicies(false));
        for (String flag : flags) assertTrue(flag, prefs.getBoolean(flag, false));
        assertEquals("Calculator:com.example.calculator", prefs.getString(C.getSET_APPLICATION_LIST(), null));
        assertEquals("0", prefs.getString(C.getKIOSK_ENABLED(), null));
        assertEquals("AI:4", prefs.getString(C.getADMIN_PASSWORD(), null));
        assertEquals("0", prefs.getString(C.getLICENSE_STATUS(), null));
    }
}
