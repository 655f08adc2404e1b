/*
 * Tests the WiFi tab using fake connectivity, Wi-Fi and DHCP data set on Robolectric shadows
 * before the activity starts. A local HttpServer, whose port is set as the HTTP proxy port,
 * answers for remote hosts. Requests for ip-api.com get a JSON reply with a public address, and
 * any other host gets a small black JPEG. Asynchronous results are awaited with waitFor, which
 * idles the main looper between polls.
 */
package com.raltalix.networkrefresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer proxy;
    private MainActivity activity;

    /** Answers the app's HTTP calls, which the build sends through a proxy on this machine. */
    @Before
    public void startProxy() throws Exception {
        // A new BufferedImage is all black; its JPEG bytes are encoded once and reused for every
        // response.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // A request sent through a proxy carries the absolute URI, so getHost names the target
            // host.
            byte[] body = exchange.getRequestURI().getHost().equals("ip-api.com")
                    ? "{\"status\":\"success\",\"query\":\"203.0.113.7\"}".getBytes() : jpeg.toByteArray();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // Only http.proxyPort changes here; the proxy host comes from the build, per the comment
        // above.
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    @After
    public void stopProxy() {
        System.setProperty("http.proxyPort", "9");
        proxy.stop(0);
    }

    /**
     * Packs an IPv4 address low byte first, the order DhcpInfo fields use; for example, ip(192,
     * 168, 1, 1) gives 0x0101A8C0.
     */
    private static int ip(int a, int b, int c, int d) {
        return a | b << 8 | c << 16 | d << 24;
    }

    private void startWithWifi(boolean connected) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // The same info is also made the active network, so checks through getActiveNetworkInfo
        // see Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(info);

        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(wifiInfo).setBSSID("a0:b1:c2:d3:e4:f5");
        shadowOf(wifiInfo).setRssi(-55);
        shadowOf(wifiInfo).setLinkSpeed(72);
        shadowOf(wifiInfo).setFrequency(2437);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifiInfo).setNetworkId(3);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ip(192, 168, 1, 1);
        dhcp.dns1 = ip(8, 8, 8, 8);
        dhcp.dns2 = ip(1, 1, 1, 1);
        dhcp.serverAddress = ip(192, 168, 1, 2);
        // 86400 seconds is shown as 24:00:00 in the lease test below.
        dhcp.leaseDuration = 86400;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Neighbour", "00:11:22:33:44:55", "[ESS]", -80, 5180),
                ShadowScanResult.newInstance("HomeNet", "a0:b1:c2:d3:e4:f5", "[WPA2-PSK-CCMP][ESS]", -55, 2437)));

        // Every shadow is set before the activity is set up, so the values are in place when the
        // tab first fills its views.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Makes at most 500 polls of 20 ms, about 10 seconds; after that, the final check fails if
        // the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectedWifiFillsItsDetails() throws Exception {
        startWithWifi(true);
        assertEquals("HomeNet", text(R.id.txtssid));
        assertEquals("a0:b1:c2:d3:e4:f5", text(R.id.txtbssid));
        assertEquals("-55dBm", text(R.id.txtwifistrength));
        assertEquals("72 Mbps", text(R.id.txtwifispeed));
        assertEquals("2437 MHz", text(R.id.txtfreq));
        assertEquals("192.168.1.23", text(R.id.txtip));
        assertEquals("255.255.255.0", text(R.id.txtnetmask));
        assertEquals("192.168.1.1", text(R.id.txtgateway));
        assertEquals("8.8.8.8", text(R.id.txtDns1));
        assertEquals("1.1.1.1", text(R.id.txtDns2));
        assertEquals("192.168.1.2", text(R.id.txtdhcp));
        assertEquals("24:00:00 (hh:mm:ss)", text(R.id.txtdhcplease));
        // 2437 MHz is 2.4 GHz channel 6: (2437 − 2407) / 5 = 6.
        assertEquals("6", text(R.id.txtchannel));
        assertEquals("Unknown", text(R.id.txtmaufacture));
        // The capabilities come from the HomeNet scan result, not from the Neighbour entry listed
        // first.
        assertEquals("[WPA2-PSK-CCMP][ESS]", text(R.id.txtencryption));
        assertEquals("Network is visible", text(R.id.txthidden));
    }

    @Test
    public void publicAddressComesFromTheJsonService() throws Exception {
        startWithWifi(true);
        // The address is the query field of the JSON reply served by the proxy above.
        waitFor(() -> text(R.id.txtexternalip).equals("203.0.113.7"));
    }

    @Test
    public void speedTestLogsTheRate() throws Exception {
        startWithWifi(true);
        // Passes once a log line under ContentValues reports a rate in kb/second; the value itself
        // is not checked.
        waitFor(() -> ShadowLog.getLogsForTag("ContentValues").stream()
                .anyMatch(log -> log.msg.matches("onPostExecute: [\\d.,]+ ?kb/second")));
    }

    @Test
    public void wifiOffIsShownInTheSsidField() throws Exception {
        // With Wi-Fi disconnected, the SSID field shows a centred notice in colorPrimary instead
        // of network details.
        startWithWifi(false);
        TextView ssid = activity.findViewById(R.id.txtssid);
        assertEquals("WiFi is OFF", ssid.getText().toString());
        assertEquals(app.getColor(R.color.colorPrimary), ssid.getCurrentTextColor());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, ssid.getGravity());
    }
}
