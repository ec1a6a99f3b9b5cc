/*
 * Robolectric tests of the in-app store. The catalog JSON saved under the appStore preference is
 * listed in a dialog opened from the kiosk drawer, or in AppDownloadActivity. Each row's action
 * can install, update, open, cancel, or hand off to the store app. Downloads are served by a local
 * StubServer on port 10443, and results that arrive on background threads are polled with waitFor.
 */
package com.syviNia.eScanLockdown;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.syviNia.eScanLockdown.controller.AppDownloadActivity;
import com.syviNia.eScanLockdown.controller.eScanKioskLauncher;
import com.syviNia.eScanLockdown.model.AppDownloadAdapter;
import com.syviNia.eScanLockdown.services.KioskService;
import com.syviNia.eScanLockdown.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

import static com.syviNia.eScanLockdown.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    /**
     * A String.format template for one in-house catalog entry: %d fills the size, the first %s the
     * APK url and the second the version. isPlayStore false marks the entry as in-house.
     */
    static final String NOTES = "{\"name\":\"Notes\",\"pkg\":\"com.example.notes\",\"isPlayStore\":false,\"size\":%d,\"icon\":\"notes.png\",\"url\":\"%s\",\"version\":\"%s\"}";
    /**
     * A store-app entry with isPlayStore true, size 0 and no url; the list shows it as a
     * Play-store row of "0.00B".
     */
    static final String MAPS = "{\"name\":\"Maps\",\"pkg\":\"com.example.maps\",\"isPlayStore\":true,\"size\":0,\"icon\":\"\",\"version\":\"1.0\"}";

    private RecyclerView openStore(String store) {
        // Saves the catalog and the server host, builds the kiosk and opens the store from its
        // drawer. idle() lets the dialog appear before ShadowDialog is asked for its list.
        prefs().edit().putString("appStore", store).putString("server_name", "127.0.0.1").apply();
        eScanKioskLauncher kiosk = launcher("");
        ((NavigationView) kiosk.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_application_control, 0);
        idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv_download);
    }

    @Test
    public void drawerStoreListsPlayStoreAndInHouseEntriesAndEmptyStoreToasts() throws Exception {
        // Rows keep catalog order, so Maps is row 0 and Notes row 1. Notes' declared size of 9
        // shows as "9.00B".
        RecyclerView list = openStore("[" + MAPS + "," + String.format(NOTES, 9, "notes.apk", "1.0") + "]");
        assertEquals(List.of("Maps", "Source: Play-store", "0.00B", "Install"), texts(row(list, 0).itemView, new ArrayList<>()));
        assertEquals(List.of("Notes", "Source: In-house", "9.00B", "Install"), texts(row(list, 1).itemView, new ArrayList<>()));
        // After setHttps(true), rebinding a row must leave the JVM-wide default HostnameVerifier
        // as the same instance. The assertSame check fails if binding replaced it globally.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        ((AppDownloadAdapter) list.getAdapter()).setHttps(true);
        list.getAdapter().bindViewHolder(row(list, 1), 1);
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        ShadowDialog.getLatestDialog().dismiss();
        // An empty catalog array produces a toast instead of rows.
        openStore("[]");
        assertEquals("No app available in app store.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installDownloadsFromServerAndOpensInstallerForTheFile() throws Exception {
        HttpServer server = StubServer.start(10443, new File("stubs/server/catalog.json"), new File("stubs/server/files"));
        try {
            // declared sizes that differ from the file's 12 bytes: larger, and none (0)
            RecyclerView list = openStore("[" + String.format(NOTES, 99, "sample.apk", "1.0") + "," + String.format(NOTES, 0, "sample.apk", "2.0") + "]");
            ((AppDownloadAdapter.ViewHolder) row(list, 0)).getActionLayout().performClick();
            ((AppDownloadAdapter.ViewHolder) row(list, 1)).getActionLayout().performClick();
            // Both rows download the same sample.apk but with different versions. The saved file
            // name is prefixed with "_" plus the version plus "_", so the version 1.0 row is saved
            // as _1.0_sample.apk.
            File file = new File(new Utilities(app()).getRootPath(app()), "_1.0_sample.apk");
            List<Intent> started = new ArrayList<>();
            // The two downloads can finish in either order on background threads. Started
            // activities are therefore collected across polls until two have started, and the 1.0
            // installer is then picked by the suffix of its data URI.
            assertTrue(waitFor(() -> { started.addAll(startedActivities()); return started.size() == 2; }));
            Intent installer = started.get(0).getDataString().endsWith("_1.0_sample.apk") ? started.get(0) : started.get(1);
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The installer gets a content URI under the app's authority, not a file path.
            assertEquals("content://com.syviNia.eScanLockdown.authorityStr/apk/_1.0_sample.apk", installer.getData().toString());
            // The saved bytes must equal the served file exactly, even though the catalog declared
            // 99 bytes for this row.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/sample.apk").toPath()), Files.readAllBytes(file.toPath()));
            // After row 0 is rebound, a second click must start exactly one activity. The count is
            // read right after the click, with no wait.
            list.getAdapter().bindViewHolder(row(list, 0), 0);
            ((AppDownloadAdapter.ViewHolder) row(list, 0)).getActionLayout().performClick();
            assertEquals(1, startedActivities().size());
        } finally {
            // stop(0) frees port 10443 with no delay, so the next test can start its own server on
            // the same port.
            server.stop(0);
        }
    }

    @Test
    public void cancelDuringDownloadStopsItAndShowsInstallAgain() throws Exception {
        // The latch holds the slow handler after its first 8192 bytes, which keeps the download in
        // progress while the test presses Cancel. The handler waits at most 5 seconds for it.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = StubServer.start(10443, new File("stubs/server/catalog.json"), new File("stubs/server/files"));
        server.createContext("/app/slow.apk", ex -> {
            // The declared length is 20000 = 8192 sent at once + 11808 sent after the gate opens,
            // the same as the catalog size.
            ex.sendResponseHeaders(200, 20000);
            ex.getResponseBody().write(new byte[8192]);
            ex.getResponseBody().flush();
            try { gate.await(5, TimeUnit.SECONDS); ex.getResponseBody().write(new byte[11808]); } catch (Exception ignored) { }
            ex.close();
        });
        try {
            AppDownloadAdapter.ViewHolder item = (AppDownloadAdapter.ViewHolder) row(openStore("[" + String.format(NOTES, 20000, "slow.apk", "1.0") + "]"), 0);
            item.getActionLayout().performClick();
            // The button turning to "Cancel" is the sign that the download has started.
            assertTrue(waitFor(() -> item.getButtonInstall().getText().toString().equals("Cancel")));
            item.getActionLayout().performClick();
            // Opening the gate after Cancel lets the handler write its rest and close the
            // exchange.
            gate.countDown();
            assertTrue(waitFor(() -> "Downloading Cancel".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals("Install", item.getButtonInstall().getText().toString().trim());
            assertEquals(View.GONE, item.getProgressBar().getVisibility());
            // After the cancel, no partial _1.0_slow.apk may be left in the root path.
            assertFalse(new File(new Utilities(app()).getRootPath(app()), "_1.0_slow.apk").exists());
        } finally {
            // A second countDown has no effect on an open latch. If an assertion failed before the
            // gate opened, it frees the handler thread.
            gate.countDown();
            server.stop(0);
        }
    }

    @Test
    public void activityListsStoreStartsKioskServiceAndOpenLaunchesInstalledApp() throws Exception {
        // Notes is installed at the catalog's version 1.0, so its row is expected to show "Open"
        // rather than "Install" or "Update".
        install("com.example.notes", null, "1.0", null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        prefs().edit().putString("appStore", "[" + String.format(NOTES, 9, "notes.apk", "1.0") + "]").apply();
        AppDownloadActivity activity = Robolectric.buildActivity(AppDownloadActivity.class).setup().get();
        idle();
        assertEquals("notes.apk", activity.getAppList().get(0).getApkPath());
        // Building AppDownloadActivity is expected to start KioskService as well.
        assertEquals(KioskService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        AppDownloadAdapter.ViewHolder item = (AppDownloadAdapter.ViewHolder) row(activity.findViewById(R.id.re_application_download), 0);
        assertEquals("Open", item.getButtonInstall().getText().toString());
        item.getActionLayout().performClick();
        // "Open" launches the installed package and finishes the store activity.
        assertTrue(activity.isFinishing());
        assertEquals("com.example.notes", startedActivities().get(0).getComponent().getPackageName());
    }

    @Test
    public void olderInstallShowsUpdateFailedDownloadToastsAndPlayStoreEntryOpensStoreUntilKioskReturns() throws Exception {
        // The installed version 1.0 is older than the catalog's 2.0 used below, so the Notes row
        // offers "Update".
        install("com.example.notes", null, "1.0", null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        HttpServer server = StubServer.start(10443, new File("stubs/server/catalog.json"), new File("stubs/server/files"));
        try {
            // The Notes url names missing.apk, and the test expects that download to fail with a
            // toast while the button stays "Update".
            RecyclerView list = openStore("[" + MAPS + "," + String.format(NOTES, 9, "missing.apk", "2.0") + "]");
            AppDownloadAdapter.ViewHolder notes = (AppDownloadAdapter.ViewHolder) row(list, 1);
            assertEquals("Update", notes.getButtonInstall().getText().toString().trim());
            notes.getActionLayout().performClick();
            assertTrue(waitFor(() -> "Something went Wrong ".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals("Update", notes.getButtonInstall().getText().toString().trim());
            // The result is discarded: the call consumes the activities started so far, so the
            // next call sees only the store intent.
            startedActivities();
            ((AppDownloadAdapter.ViewHolder) row(list, 0)).getActionLayout().performClick();
            assertEquals("market://details?id=com.example.maps", startedActivities().get(0).getDataString());
            // After 7500 ms on the main looper, the kiosk launcher is started again.
            ShadowLooper.idleMainLooper(7500, TimeUnit.MILLISECONDS);
            assertEquals(eScanKioskLauncher.class.getName(), startedActivities().get(0).getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }
}
