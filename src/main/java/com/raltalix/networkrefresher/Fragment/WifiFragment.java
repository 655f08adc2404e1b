/*
 * Shows details of the current Wi-Fi connection in a fragment and times a test download. Once the
 * activity is created, the labels are looked up and, if Wi-Fi is connected and
 * ConnectivityReceiver also reports a connection, getData fills them from WifiManager's connection
 * info, DHCP info and scan results. Meanwhile ExternalIpTask fetches the public address in the
 * background. Whatever the Wi-Fi state, InternetSpeedTest downloads an image and logs the rate.
 * onAttach must run first, because every system service lookup goes through the context it stores.
 */
package com.raltalix.networkrefresher.Fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltalix.networkrefresher.Network.ConnectivityReceiver;
import com.raltalix.networkrefresher.Network.HttpHandler;
import com.raltalix.networkrefresher.Network.NetWork;
import com.raltalix.networkrefresher.R;
import com.github.mikephil.charting.charts.LineChart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiFragment extends Fragment {

    /**
     * con is set in onAttach and is the only context the shown methods read.
     */
    Context con, context;
    WifiManager wifiManager;
    private LineChart mChart;

    WifiConfiguration wificon = new WifiConfiguration();

    /**
     * These strings are shared between getData, msk and the tasks; externalip is written on a
     * background thread and read later in onPostExecute on the UI thread.
     */
    String bssid, macad, maskm, internalip, externalip, s_serverAddress, s_leaseDuration, s_dns1, s_dns2, s_gateway, s_ipAddress, s_netmask, frequency, ssid, speed, signal;
    List<ScanResult> wifiList;
    TextView txxtWifi, txtssid, txtDns1, txtDns2, txtgateway, txtnetmask, txtdhcp, txtip, txtmac, txtbssid, txtmaufacture, txtwidth, txtfreq, txtwifispeed, txtwifistrength, txtencryption, txtchannel, txtdist, txtexternalip, txtdhcplease, txthidden;
    DhcpInfo d;
    View view;

    /**
     * Lookup endpoint whose JSON "query" field ExternalIpTask reads as the public address.
     */
    private String ipLookupUrl = "http://ip-api.com/json/";

    public WifiFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field because onActivityCreated finds every label through
        // it.
        view = inflater.inflate(R.layout.tab_fragment_wifi, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // The catch below handles only Resources.NotFoundException, so any other exception in
            // this block, such as a null con, propagates out of the callback.
            wifiManager = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            txtssid = view.findViewById(R.id.txtssid);
            txtbssid = view.findViewById(R.id.txtbssid);
            txtmac = view.findViewById(R.id.txtmac);
            txtmaufacture = view.findViewById(R.id.txtmaufacture);
            txtdist = view.findViewById(R.id.txtdist);
            txtwifispeed = view.findViewById(R.id.txtwifispeed);
            txtwifistrength = view.findViewById(R.id.txtwifistrength);
            txtencryption = view.findViewById(R.id.txtencryption);
            txtchannel = view.findViewById(R.id.txtchannel);

            txtfreq = view.findViewById(R.id.txtfreq);
            txtwidth = view.findViewById(R.id.txtwidth);
            txtip = view.findViewById(R.id.txtip);
            txtnetmask = view.findViewById(R.id.txtnetmask);

            txtgateway = view.findViewById(R.id.txtgateway);
            txtdhcp = view.findViewById(R.id.txtdhcp);
            txtDns1 = view.findViewById(R.id.txtDns1);
            txtDns2 = view.findViewById(R.id.txtDns2);
            txtdhcplease = view.findViewById(R.id.txtdhcplease);
            txtexternalip = view.findViewById(R.id.txtexternalip);

            txthidden = view.findViewById(R.id.txthidden);
            boolean ch = ConnectivityReceiver.isConnected();

            // Both this Wi-Fi check and ch above must be true before getData runs.
            boolean wifiConnected = ((ConnectivityManager) con.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
            if (wifiConnected == true) {
                if (ch == true) {
                    getData();
                }
            } else {
                // Only the SSID label is changed when Wi-Fi is off; the other labels keep their
                // layout text.
                txtssid.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                txtssid.setTextColor(getResources().getColor(R.color.colorPrimary));
                txtssid.setText("WiFi is OFF");
            }
            // Runs on AsyncTask's serial executor on every call, regardless of the Wi-Fi state.
            new InternetSpeedTest().execute("http://www.daycomsolutions.com/Support/BatchImage/HPIM0050w800.JPG");

        }catch (Resources.NotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the labels from several WifiManager calls and starts the public IP lookup; any
     * exception is printed, and the labels already set by then keep their values.
     */
    public void getData() {
        try {
            ExternalIpTask externalIpTask = new ExternalIpTask();
            // The thread pool lets the lookup run alongside the speed test instead of queuing
            // behind it on the serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                externalIpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                externalIpTask.execute();


            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            internalip = Formatter.formatIpAddress(ip);

            // The RSSI in dBm; -55 shows as "-55dBm".
            int rssi = wifiManager.getConnectionInfo().getRssi();
            signal = String.valueOf(rssi + "dBm");

            d = wifiManager.getDhcpInfo();

            s_dns1 = String.valueOf(Formatter.formatIpAddress(d.dns1));
            s_dns2 = String.valueOf(Formatter.formatIpAddress(d.dns2));
            s_gateway = String.valueOf(Formatter.formatIpAddress(d.gateway));
            s_ipAddress = String.valueOf(d.ipAddress);

            // leaseDuration is in seconds; for 5000 the steps give 1 h, 1400 s left, 23 min and 20
            // s, so "01:23:20".
            int duration = d.leaseDuration;
            txtmaufacture.setText("Unknown");

            int myHr = duration / 3600;
            int myMin = duration % 3600 / 60;
            int mySec = (duration % 3600) % 60;
            System.out.printf("%d:%02d:%02d", myHr, myMin, mySec);
            String lease_duration = String.format("%02d:%02d:%02d", myHr, myMin, mySec);
            s_netmask = String.valueOf(d.netmask);
            s_serverAddress = Formatter.formatIpAddress(d.serverAddress);

            ssid = wifiManager.getConnectionInfo().getSSID();
            // Removes one leading and one trailing double quote, turning "\"Home\"" into Home, so
            // the name can match the unquoted ScanResult.SSID below.
            ssid = ssid.replaceAll("^\"|\"$", "");

            // Below Lollipop frequency is not assigned here, so txtfreq gets whatever value the
            // field already holds, null on the first run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                frequency = String.valueOf(wifiManager.getConnectionInfo().getFrequency() + " MHz");
            }
            txtdhcplease.setText(lease_duration + " (hh:mm:ss)");

            int speedMbps = wifiInfo.getLinkSpeed();
            speed = String.valueOf(speedMbps + " Mbps");
            macad = mac();
            maskm = d.netmask != 0 ? Formatter.formatIpAddress(d.netmask) : msk();
            bssid = String.valueOf(wifiManager.getConnectionInfo().getBSSID());

            NetWork.isConnected(con.getApplicationContext());

            txtssid.setText(ssid);
            txtwifistrength.setText(signal);
            txtbssid.setText(bssid);
            txtmac.setText(macad);
            txtwifispeed.setText(speed);
            txtfreq.setText(frequency);
            txtip.setText(internalip);
            txtnetmask.setText(maskm);
            txtgateway.setText(s_gateway);
            txtDns1.setText(s_dns1);
            txtDns2.setText(s_dns2);
            txtdhcp.setText(s_serverAddress);

            // Channel from the frequency: 2.4 GHz (2484 MHz is channel 14), 5 GHz and 6 GHz bands.
            int freqMhz = wifiInfo.getFrequency();
            // Examples: 2437 MHz gives (2437-2407)/5 = 6, 5180 MHz gives 36, 5955 MHz gives 1, and
            // 2484 MHz is mapped to 14 directly.
            String channel = String.valueOf(freqMhz == 2484 ? 14 : freqMhz < 5000 ? (freqMhz - 2407) / 5
                    : freqMhz < 5950 ? (freqMhz - 5000) / 5 : (freqMhz - 5950) / 5);

            txtchannel.setText(channel);

            // Every scan entry whose SSID matches sets both labels, so the last match wins; with
            // no match, or an empty list, the two labels keep their earlier text.
            wifiList = wifiManager.getScanResults();

            for (int in = 0; in < wifiList.size(); in++) {
                if (wifiList.get(in).SSID.equals(ssid)) {
                    txthidden.setText("Network is visible");
                    txtencryption.setText(wifiList.get(in).capabilities);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Guesses a mask from the address class of the first octet of internalip. It returns "" for
     * octets above 254 and null when internalip is null or its first part is not a number.
     */
    public String msk() {
        String mask = "";
        String ipAddr = null;
        try {
            ipAddr = internalip;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int firstoctet = Integer.parseInt(ipAddr.split("\\.")[0]);
            if (firstoctet <= 127) {
                mask = "255.0.0.0";
            } else if (firstoctet >= 128 && firstoctet <= 191) {
                mask = "255.255.0.0";
            } else if (firstoctet >= 192 && firstoctet <= 223) {
                mask = "255.255.255.0";
            } else if (firstoctet >= 224 && firstoctet <= 239) {
                mask = "255.0.0.0";
            } else if (firstoctet >= 240 && firstoctet <= 254) {
                mask = "255.0.0.0";
            }
        }catch (Exception e){
            e.printStackTrace();
            mask = null;
        }
        return mask;
    }

    /**
     * Finds the interface named wlan0 and joins its hardware address bytes as hex with colons. It
     * returns "" when that interface has no hardware address and null when no wlan0 exists or
     * listing fails.
     */
    public String mac() {
        String mac = null;
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : all) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // The mask turns the signed byte into 0..255, so byte -1 becomes "ff"; no zero
                    // padding is added, so 0x0A becomes "a".
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    // Drops the trailing colon left by the loop.
                    res1.deleteCharAt(res1.length() - 1);
                }
                mac = res1.toString();
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mac;
    }

    @Override
    public void onAttach(Context context) {
        // Stored before super so con is ready for onActivityCreated.
        con = context;
        super.onAttach(context);
    }

    /**
     * Fetches the public IP off the UI thread and shows it on txtexternalip when done.
     */
    private class ExternalIpTask extends AsyncTask<Void, Void, Void> {

        String desc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpHandler sh = new HttpHandler();
                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(ipLookupUrl);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // getString throws JSONException when "query" is missing; externalip then
                        // keeps its earlier value, which onPostExecute still shows.
                        externalip = jsonObj.getString("query");
                    } catch (final JSONException e) {
                        Log.e("tag", "Json parsing error: " + e.getMessage());
                    }

                } else {
                    Log.e("TAG", "Couldn't get json from server.");
                }

            }catch (Throwable e){
                // Catching Throwable means even errors from the request end here, and
                // doInBackground still returns normally.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // onPostExecute runs on the UI thread, which is why the label is set here and not
                // in doInBackground.
                txtexternalip.setText(externalip);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the image given as the first argument, times the work and logs an approximate rate
     * in kilobytes per second.
     */
    private class InternetSpeedTest extends AsyncTask<String, Void, String> {
        private long takenTime;
        long startTime;
        long endTime;


        @Override
        protected String doInBackground(String... paramVarArgs) {
            // The measured time spans connecting, downloading, decoding and re-encoding, since
            // endTime is taken only after compress.
            startTime = System.currentTimeMillis();
            String result = null;
            try {
                URL url = new URL(paramVarArgs[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                InputStream is = connection.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                connection.disconnect();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The size measured is that of the re-encoded JPEG at quality 99, not the number
                // of bytes downloaded.
                bmp.compress(Bitmap.CompressFormat.JPEG, 99, stream);
                byte[] imageInByte = stream.toByteArray();
                long lengthbmp = imageInByte.length;

                // If any step above throws, result stays null and onPostExecute logs nothing.
                if (bmp != null) {
                    endTime = System.currentTimeMillis();
                    result=""+lengthbmp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                // Integer division gives whole kilobytes; e.g. 204800 bytes become 200, and over
                // 2500 ms that is 200 / 2.5 = 80.
                long dataSize = Integer.parseInt(result) / 1024;

                takenTime = endTime - startTime;
                double s = takenTime / 1000.0;
                double speed = dataSize / s;

                // "##.##" rounds the rate to at most two decimal places.
                Log.d("ContentValues", "onPostExecute: " + new DecimalFormat("##.##").format(speed) + "kb/second");
            }
        }
    }
}
