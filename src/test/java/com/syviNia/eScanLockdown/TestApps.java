/*
 * Static helpers shared by Robolectric tests of the kiosk launcher: they add fake packages through
 * the shadow package manager, run the main looper, collect started-activity intents, and read
 * texts and icon resource ids out of view trees. launcher combines them. It calls
 * CommonGlobalVar.changeComponentState with true, stores a fixed set of preference flags plus an
 * applist of Notes:com.example.notes and the given app_for_update, then builds eScanKioskLauncher.
 * All state lives in the Robolectric application, its default SharedPreferences and its shadows,
 * so each helper sees what earlier helpers installed or started within the same test.
 */
package com.syviNia.eScanLockdown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syviNia.eScanLockdown.controller.eScanKioskLauncher;
import com.syviNia.eScanLockdown.utilities.CommonGlobalVar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers the tests share. */
class TestApps {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app()); }

    /** Installs pkg; when action is given, with an activity pkg.Main that answers action and categories. */
    static void install(String pkg, String label, String version, String sourceDir, boolean system, String action, String... categories) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        // Either FLAG_SYSTEM alone or no flags at all, so code that checks for system apps sees
        // exactly the system argument.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        // With a null action the package exists but has no activity or filter, so intent queries
        // such as a launcher-app lookup will not find it.
        if (action == null) return;
        // The activity is always pkg + ".Main", for example com.example.notes.Main for
        // com.example.notes, which tests can match against the components of started intents.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        for (String c : categories) filter.addCategory(c);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Idles the main looper until cond holds, for at most 10 s; whether it held. */
    static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the 10 s limit. The sleep lets background threads
        // post their results, and each following idle runs them before cond is checked again.
        for (int i = 0; i < 200; i++) {
            idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The activities started since the last call. */
    static List<Intent> startedActivities() {
        List<Intent> out = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // the next call sees only activities started after this one.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) out.add(i);
        return out;
    }

    static eScanKioskLauncher launcher(String appForUpdate) {
        new CommonGlobalVar().changeComponentState(true, app());
        // apply makes the values visible in memory at once, so the activity built on the next line
        // already reads them.
        prefs().edit().putBoolean("all_policies_set", true).putBoolean("pref_kiosk_mode", true).putBoolean("draw_over_other", true)
                .putBoolean("app_usage_stat", true).putString("applist", "Notes:com.example.notes").putString("app_for_update", appForUpdate).apply();
        // setup runs the activity through create, start, resume and making it visible. The idle
        // after it runs whatever those callbacks posted to the main looper.
        eScanKioskLauncher kiosk = Robolectric.buildActivity(eScanKioskLauncher.class).setup().get();
        idle();
        return kiosk;
    }

    static List<String> texts(View v, List<String> out) {
        // Depth-first in child order: groups only recurse, and only non-empty TextViews (Buttons
        // included, as subclasses) add their trimmed text. Visibility is not checked.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        else if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString().trim());
        return out;
    }

    /**
     * i is an index among attached child views, not an adapter position, so it only reaches rows
     * that are currently laid out.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int i) { return list.getChildViewHolder(list.getChildAt(i)); }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    static int icon(View v, int id) {
        // Gives the resource id the Robolectric shadow recorded for the drawable, for comparison
        // with R.drawable ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int icon(Activity a, int id) { return icon(a.getWindow().getDecorView(), id); }
}
