/*
 * Tests the System Info tab: device details from Build, the telephony shadow and host files;
 * battery labels driven by ACTION_BATTERY_CHANGED broadcasts; the battery receiver's lifetime; and
 * the usage-access dialog that leads to settings and a restart. openTab keeps the activity
 * controller in a field so a test can destroy it. It also takes the fragment's own view, so id
 * lookups cannot hit views with the same id in other tabs.
 */
package com.raltalix.networkrefresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.lylc.widget.circularprogressbar.CircularProgressBar;
import com.raltalix.networkrefresher.Fragment.SystemInfoFragment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private View tab;

    /** Starts the app and opens the System Info tab. */
    private void openTab() {
        // Unlike setupActivity, buildActivity(...).setup() leaves the controller in hand, which
        // batteryReceiverIsUnregisteredWithTheFragment needs to call destroy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Idling lets the pager create and attach page 2, which is not built at start.
        shadowOf(Looper.getMainLooper()).idle();
        // tab stays null if no SystemInfoFragment is found, and text() then throws
        // NullPointerException.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SystemInfoFragment) {
                tab = fragment.getView();
            }
        }
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /**
     * Sets the usage-stats app-op mode for this app's uid and package on the shadow AppOpsManager.
     */
    private void setUsageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void deviceDetailsFill() throws Exception {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setLine1Number("5550100");
        shadowOf(telephony).setImei("490154203237518");
        shadowOf(telephony).setSubscriberId("310150123456789");
        // Moves the clock so that elapsedRealtime is 90061000 ms; 90061 s is 1 day, 1 hour, 1
        // minute and 1 second, which matches the uptime text below.
        ShadowSystemClock.advanceBy(Duration.ofMillis(90061000 - SystemClock.elapsedRealtime()));
        openTab();

        assertEquals(Build.MANUFACTURER, text(R.id.txtmanu));
        assertEquals(Build.MODEL, text(R.id.txtmodel));
        assertEquals(Build.BRAND, text(R.id.txtbrand));
        assertEquals("5550100", text(R.id.txtphno));
        assertEquals("490154203237518", text(R.id.txtimei));
        assertEquals("310150123456789", text(R.id.txtimsi));
        assertEquals(Build.ID, text(R.id.txtbuildid));
        assertEquals(Build.RADIO, text(R.id.txtserial));
        assertEquals(Build.FINGERPRINT, text(R.id.txtfingerprint));
        assertEquals(Build.BOOTLOADER, text(R.id.txtbootloader));
        assertEquals(Build.CPU_ABI, text(R.id.txtcpu));
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), text(R.id.txtcpuno));
        // The expected text is the third line of the host's /proc/cpuinfo after its first 10
        // characters, so this test needs a host where that file exists.
        assertEquals(Files.readAllLines(Paths.get("/proc/cpuinfo")).get(2).substring(10), text(R.id.txtcpubogo));
        // The version line names sdk 35, so this expects Robolectric to run at that SDK level.
        assertEquals("android : " + Build.VERSION.RELEASE + " : VANILLA_ICE_CREAM : sdk=35", text(R.id.txtandroid));
        assertEquals("1 days 1:1:1 (hh:mm:ss)", text(R.id.txtsysuptime));
        // Only the shape of the frequency text is fixed; \d* also accepts empty numbers, since the
        // host's values vary.
        assertTrue(text(R.id.txtcpufreq).matches("\\(max\\) \\d* MHz\n\\(min\\) \\d* MHz\n\\(current\\) \\d* MHz"));
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        assertEquals(metrics.heightPixels + " points", text(R.id.txtscreenheight));
        assertEquals(metrics.widthPixels + " points", text(R.id.txtscreenwidth));
    }

    /**
     * Builds a battery broadcast with fixed values: level 45 of scale 100, 4123 mV, temperature
     * 312 in tenths of a degree Celsius, charging over USB; present decides whether a battery is
     * reported.
     */
    private static Intent battery(boolean present) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    }

    @Test
    public void batteryBroadcastFillsTheBatteryLabels() {
        openTab();
        app.sendBroadcast(battery(true));
        shadowOf(Looper.getMainLooper()).idle();

        // 312 tenths gives 31.2°C, and 31.2 × 9 / 5 + 32 = 88.16°F.
        assertEquals("31.2\u00B0C (88.16\u00B0F )", text(R.id.txtbatterytemp));
        // The voltage is shown as a float, hence 4123.0.
        assertEquals("4123.0 mV", text(R.id.txtbatteryvoltage));
        assertEquals("Li-ion", text(R.id.txtbatterytech));
        assertEquals("USB Charging", text(R.id.txtbatterystatus));
        // Level 45 of scale 100 gives 45%; the ring below shows the same value with a space before
        // the percent sign.
        assertEquals("45%", text(R.id.txtbatterycap));
        CircularProgressBar bar = tab.findViewById(R.id.circularprogressbar2);
        assertEquals(45, bar.getProgress());
        assertEquals("45 %", bar.getTitle());
    }

    @Test
    public void missingBatteryIsOnlyLogged() {
        openTab();
        app.sendBroadcast(battery(false));
        shadowOf(Looper.getMainLooper()).idle();

        // With EXTRA_PRESENT false the labels stay empty, and only a log line under the
        // ContentValues tag is expected.
        assertEquals("", text(R.id.txtbatterycap));
        assertTrue(ShadowLog.getLogsForTag("ContentValues").stream()
                .anyMatch(log -> log.msg.equals("setBatteryLevelText: Battery not present!!!")));
    }

    private boolean batteryReceiverRegistered() {
        // Counts the receiver as registered if any receiver on the shadow application filters
        // ACTION_BATTERY_CHANGED.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED));
    }

    @Test
    public void batteryReceiverIsUnregisteredWithTheFragment() {
        openTab();
        assertTrue(batteryReceiverRegistered());
        // Destroying the activity also tears down its fragments, and the receiver must be gone
        // afterwards.
        controller.destroy();
        assertFalse(batteryReceiverRegistered());
    }

    @Test
    public void usageAccessDialogLeadsToSettingsAndRestartsTheApp() {
        // Access is denied before the tab opens, so the dialog must appear and the device details
        // stay empty.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        openTab();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable USAGE DATA ACCESS", shadowOf(dialog).getTitle().toString());
        assertEquals("", text(R.id.txtmanu));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Granting access without any further click must, once the looper idles, produce an intent
        // that restarts MainActivity in a new, cleared task; that intent is then launched to show
        // it still builds all three tabs.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(3, ((ViewPager) restarted.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
