/*
 * Drives the Refresh Signals tab through Robolectric. Each test fakes which networks are
 * connected, clicks Refresh and checks the stage texts under the arc, the lock flag, the Wi-Fi
 * state and the final message. run() polls the main looper in real time, because the refresh
 * advances over wall-clock time (at least ten seconds, as the tests assert).
 */
package com.raltalix.networkrefresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RefreshSignalsFragmentTest {
    /**
     * These are the expected bottom texts in order; run() records each distinct text once, so a
     * stage shown twice would appear only once.
     */
    private static final List<String> STAGES = Arrays.asList("start", "disconnect..", "initialize..", "reconnect..", "FINISH");

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private Button refresh;
    private ArcProgress arc;
    private TextView instruction;
    // Filled by run(): the bottom texts in the order they appeared, and whether Wi-Fi was seen off.
    private final List<String> bottomTexts = new ArrayList<>();
    private boolean wifiWentOff, wifiOffAtReconnect;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        refresh = activity.findViewById(R.id.btn_refresh);
        View tab = (View) refresh.getParent();
        arc = tab.findViewById(R.id.circularprogressbar2);
        instruction = tab.findViewById(R.id.txtinstruction);
        // Wi-Fi starts enabled in every test, so wifiWentOff can only come from the refresh
        // itself.
        wifi.setWifiEnabled(true);
    }

    /**
     * Registers a fake NetworkInfo for one network type in the shadow ConnectivityManager, without
     * making it the active network.
     */
    private void connect(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
    }

    /** Clicks Refresh and follows the run on the main looper until the button is enabled again. */
    private long run() throws InterruptedException {
        long start = System.currentTimeMillis();
        refresh.performClick();
        // These checks run before any looper idle, so disabling the button, clearing the lock and
        // showing the instruction must happen synchronously in the click handler.
        assertFalse(refresh.isEnabled());
        assertFalse(MainActivity.lock);
        assertEquals(app.getString(R.string.instruction), instruction.getText().toString());
        // Polls every 20 ms for at most 20 seconds, idling the main looper so posted UI updates
        // run; the assertion after the loop fails if the button never becomes enabled again.
        while (!refresh.isEnabled() && System.currentTimeMillis() - start < 20000) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            String text = arc.getBottomText();
            if (text != null && !bottomTexts.contains(text)) {
                bottomTexts.add(text);
                // Notes whether Wi-Fi was off when reconnect.. first appeared; the Wi-Fi test
                // expects it to be back on by then.
                wifiOffAtReconnect |= text.equals("reconnect..") && !wifi.isWifiEnabled();
            }
            wifiWentOff |= !wifi.isWifiEnabled();
        }
        assertTrue(refresh.isEnabled());
        assertEquals(STAGES, bottomTexts);
        assertEquals(0, arc.getProgress());
        assertTrue(MainActivity.lock);
        assertEquals("Network Signal Refreshed Successfully.", instruction.getText().toString());
        assertTrue(shadowOf(instruction).getAnimations().get(0) instanceof ScaleAnimation);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void wifiRefreshSwitchesWifiOffAndOnAgain() throws InterruptedException {
        connect(ConnectivityManager.TYPE_MOBILE, false);
        connect(ConnectivityManager.TYPE_WIFI, true);
        // Mobile is disconnected, so the Wi-Fi path is taken, and the whole run must last at least
        // 10 seconds.
        assertTrue(run() >= 10000);
        assertTrue(wifiWentOff);
        assertFalse(wifiOffAtReconnect);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void mobileRefreshTakesPrecedenceAndLeavesWifiAlone() throws InterruptedException {
        // With both networks connected, mobile wins: the run still takes 10 seconds, but Wi-Fi is
        // never seen off.
        connect(ConnectivityManager.TYPE_MOBILE, true);
        connect(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(run() >= 10000);
        assertFalse(wifiWentOff);
    }

    @Test
    public void refreshWithoutNetworkOnlyToasts() {
        connect(ConnectivityManager.TYPE_MOBILE, false);
        connect(ConnectivityManager.TYPE_WIFI, false);
        // No looper idling follows the click, so the toast, the enabled button and the cleared
        // checkClick must all come from the click handler itself.
        refresh.performClick();
        assertEquals("No Network Found to Refresh", ShadowToast.getTextOfLatestToast());
        assertTrue(refresh.isEnabled());
        assertFalse(Ad_Global.checkClick);
        assertEquals(0, arc.getProgress());
    }
}
