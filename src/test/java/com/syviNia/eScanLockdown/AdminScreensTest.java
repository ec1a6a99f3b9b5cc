/*
 * Robolectric tests of the admin-facing screens: the setup menu and its three entries, the
 * installed-app picker and its launch-kiosk button, and the exit dialog's starting layout. The
 * picker keeps checked apps in shared preferences. Each test builds its activity through setup()
 * and reads the activities it starts through the activity shadow.
 */
package com.syviNia.eScanLockdown;

import static org.junit.Assert.*;
import static com.syviNia.eScanLockdown.TestApps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syviNia.eScanLockdown.controller.EscanMainActivity;
import com.syviNia.eScanLockdown.controller.InstallAppList;
import com.syviNia.eScanLockdown.controller.eScanKioskLauncher;
import com.syviNia.eScanLockdown.utilities.ExitSingleModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adminMenuHasThreeEntriesAndTheFirstOpensTheAppList() {
        EscanMainActivity menu = Robolectric.buildActivity(EscanMainActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.listView_setup);
        assertEquals(3, list.getAdapter().getCount());
        // performItemClick needs a row view, so the adapter builds one for position 0 with no
        // convertView. The menu is then expected to start InstallAppList and finish itself.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(InstallAppList.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void appListStoresTheCheckedAppAndLaunchKioskOpensTheHomeSettingsOrTheHome() {
        install("com.calc", "Calculator", null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("com.home", "Home", null, null, false, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        InstallAppList screen = Robolectric.buildActivity(InstallAppList.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.app_recyclerView);
        // Without a measure and layout pass, the RecyclerView creates no child rows for the loop
        // below to search, so it is sized to a fixed 1080x1920.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        View row = null;
        // Row order is not fixed, so the Calculator row is found by its package text rather than
        // by its position.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.pkg_name)).getText().toString().equals("com.calc")) row = rows.getChildAt(i);
        assertEquals("Calculator", ((TextView) row.findViewById(R.id.apk_name)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.app_imageView)).getDrawable());
        row.findViewById(R.id.checkBox_app).performClick();
        // Checking the box stores the app label as the key and the package as the value.
        assertEquals("com.calc", prefs().getString("Calculator", null));
        RecyclerView.ViewHolder holder = rows.getChildViewHolder(row);
        // With two apps listed, rebinding the same holder to the other position checks that the
        // checkbox follows the bound item and not the recycled view. Rebinding back with 1 - other
        // restores the Calculator row, and unchecking it then removes the key.
        int other = holder.getAdapterPosition() == 0 ? 1 : 0;
        rows.getAdapter().bindViewHolder(holder, other);
        assertFalse(((CheckBox) row.findViewById(R.id.checkBox_app)).isChecked());
        rows.getAdapter().bindViewHolder(holder, 1 - other);
        row.findViewById(R.id.checkBox_app).performClick();
        assertNull(prefs().getString("Calculator", null));

        screen.findViewById(R.id.appList_button).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        // While another HOME activity is still enabled, the button is expected to open that
        // package's app-details settings page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.home", details.getDataString());

        PackageManager pm = app.getPackageManager();
        // Disabling the other home activity and enabling the kiosk launcher changes the outcome:
        // the same click then starts a HOME intent and finishes the screen.
        pm.setComponentEnabledSetting(new ComponentName("com.home", "com.home.Main"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setComponentEnabledSetting(new ComponentName(app, eScanKioskLauncher.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        screen.findViewById(R.id.appList_button).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void exitSingleModeOpensWithThePasswordLayout() {
        ExitSingleModeActivity screen = Robolectric.buildActivity(ExitSingleModeActivity.class).setup().get();
        // isShown is true only if the view and all its ancestors are visible. So this checks that
        // the password field and OK button are on screen and the error text is hidden at start.
        assertTrue(screen.findViewById(R.id.editText_pwd).isShown());
        assertTrue(screen.findViewById(R.id.bOk).isShown());
        assertFalse(screen.findViewById(R.id.textView_error).isShown());
    }
}
