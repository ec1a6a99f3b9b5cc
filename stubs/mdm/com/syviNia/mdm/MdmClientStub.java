// Stand-in for the MDM client app (package com.syviNia.mdm), which can't be had here. Under the
// Robolectric host it installs that package with a launcher activity, serves the policy rows of a
// JSON file through content://com.syviNia.mdm.MyProvider/eScanKiosk, prints and records each
// com.syviNia.mdm.KIOSK_EVENTS broadcast, and sends com.syviNia.mdm.POLICY_CHANGE.
// license_status is a licence check relayed from the server: its row always says "0", whatever
// the file says; only a test's own call to setLicensed may store a licensed state.
package com.syviNia.mdm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class MdmClientStub {
    public static final String PACKAGE = "com.syviNia.mdm";
    public static final String AUTHORITY = "com.syviNia.mdm.MyProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/eScanKiosk");

    private static final Map<String, String> rows = new LinkedHashMap<>();
    private static String licenseStatus = "0";
    /** Each KIOSK_EVENTS broadcast received, as "code" or "code package". */
    public static final List<String> events = new ArrayList<>();

    /** Installs the client package and its provider, serving the rows of the given policy JSON. */
    public static void install(Context context, String policyJson, int versionCode) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);

        setPolicy(policyJson);
        licenseStatus = "0";
        Robolectric.setupContentProvider(Provider.class, AUTHORITY);
        events.clear();
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String event = intent.getIntExtra("data", 0)
                        + (intent.hasExtra("package_kiosk") ? " " + intent.getStringExtra("package_kiosk") : "");
                System.out.println("MDM client received KIOSK_EVENTS " + event);
                events.add(event);
            }
        }, new IntentFilter("com.syviNia.mdm.KIOSK_EVENTS"));
    }

    public static void install(Context context, String policyJson) throws Exception {
        install(context, policyJson, 17);
    }

    public static String readFile(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Replaces the served rows: each key of the JSON object is a row; an object value is sent as its JSON text. */
    public static void setPolicy(String policyJson) throws Exception {
        JSONObject json = new JSONObject(policyJson);
        rows.clear();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            rows.put(key, json.get(key).toString());
        }
        rows.remove("license_status");
    }

    /** For a test's own call only. */
    public static void setLicensed(boolean licensed) {
        licenseStatus = licensed ? "1" : "0";
    }

    /** Serves new rows, tells the provider's observers and sends POLICY_CHANGE, as the client does after a sync. */
    public static void sendPolicyChange(Context context, String policyJson) throws Exception {
        setPolicy(policyJson);
        context.getContentResolver().notifyChange(CONTENT_URI, null);
        context.sendBroadcast(new Intent("com.syviNia.mdm.POLICY_CHANGE"));
    }

    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"kiosk_key", "kiosk_value"});
            for (Map.Entry<String, String> row : rows.entrySet()) {
                cursor.addRow(new Object[]{row.getKey(), row.getValue()});
            }
            cursor.addRow(new Object[]{"license_status", licenseStatus});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
