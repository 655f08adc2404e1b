/*
 * A fragment whose button runs a timed "refresh" of the active connection and shows it on a
 * circular progress arc. On click it checks whether mobile data or Wi-Fi is connected or
 * connecting and starts the matching AsyncTask. With neither, it shows a toast and re-enables the
 * button. Both tasks sleep 100 ms per step from 0 to 100 and update the arc and a stage label on
 * the UI thread; the Wi-Fi task also turns the radio off at step 1 and back on at step 55. When a
 * task ends, the arc is reset, a success message is animated and an interstitial ad is shown if
 * one is loaded.
 */
package com.raltalix.networkrefresher.Fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.raltalix.networkrefresher.Ad_Global;
import com.raltalix.networkrefresher.MainActivity;
import com.raltalix.networkrefresher.R;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class RefreshSignalsFragment extends Fragment {
    /**
     * Set in onAttach; every service lookup, toast and the ad constructor read it, so it is null
     * until the fragment is attached.
     */
    Context con;
    AdRequest interstial_adRequest;
    /**
     * Inflated in onCreateView and read in onActivityCreated, which the fragment lifecycle runs
     * afterwards, so the findViewById calls there search this layout.
     */
    View view;
    ArcProgress progress;
    Button btnRefresh;
    /**
     * Looked up again each time the radio is toggled; nothing carries over between refreshes.
     */
    WifiManager wifimanager;

    private TelephonyManager m_telManager = null;
    private ConnectivityManager m_conManager = null;

    TextView txtinstruction;

    InterstitialAd admob_interstitial;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_fragment_refresh_signals, container, false);


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // An exception anywhere in this setup is printed and swallowed, so the fragment stays on
        // screen with whatever part of the setup had finished.
        try {
            super.onActivityCreated(savedInstanceState);
            progress = view.findViewById(R.id.circularprogressbar2);
            btnRefresh = view.findViewById(R.id.btn_refresh);
            txtinstruction = view.findViewById(R.id.txtinstruction);
            // Creates the interstitial before any click, so BackPressedAd at the end of a task
            // finds it in place.
            LoadAd();

            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ad_Global.checkClick = true;


                    // Disabled for the whole run so a second tap cannot start another task
                    // publishing onto the same arc; onPostExecute or the no-network branch enables
                    // it again.
                    btnRefresh.setEnabled(false);

                    ConnectivityManager connectivityManager = (ConnectivityManager) con.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // A null NetworkInfo for a type counts as not connected, while a link that is
                    // still connecting counts as up.
                    boolean is3g = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
                    boolean iswifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();

                    // Mobile is checked first, so with both links up the mobile task runs and
                    // Wi-Fi is not toggled.
                    if (is3g) {
                        // Cleared for the duration of the run; each task's onPostExecute sets it
                        // back to true.
                        MainActivity.lock = false;
                        txtinstruction.setText(getResources().getString(R.string.instruction));
                        MobileRefreshTask refreshTask = new MobileRefreshTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // The argument 100 is the last step, and the stage labels at 1, 14,
                            // 29, 55 and 84 are placed within that range.
                            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 100);
                        } else {
                            refreshTask.execute(100);
                        }
                    } else if (iswifi) {
                        MainActivity.lock = false;
                        txtinstruction.setText(getResources().getString(R.string.instruction));
                        WifiRefreshTask refreshTask = new WifiRefreshTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // API 11+ runs tasks serially by default, so use the thread pool
                            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 100);
                        } else {
                            refreshTask.execute(100);
                        }
                    } else {
                        // No task will run in this branch, so the click's own state changes are
                        // undone here.
                        btnRefresh.setEnabled(true);
                        Ad_Global.checkClick = false;

                        Toast.makeText(con, "No Network Found to Refresh", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Same stepping as the mobile task, but its progress callback switches the Wi-Fi radio off at
     * step 1 and on again at step 55, about 5.4 s later at 100 ms per step.
     */
    class WifiRefreshTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Counts 0 through params[0] inclusive: with 100 that is 101 steps of 100 ms, about
            // 10.1 s in all. An interrupted sleep is printed and the loop goes on, so that step is
            // published early rather than skipped.
            for (int count = 0; count <= params[0]; count++) {
                try {

                    Thread.sleep(100);
                    publishProgress(count);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the last step; the arc drops back to 0 instead of
            // staying at 100.
            btnRefresh.setEnabled(true);
            progress.setProgress(0);
            MainActivity.lock = true;
            RunAnimation();

            BackPressedAd();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progress.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // Each label fires on one exact step value, so it appears once per run and stays
                // until the next label replaces it; steps 85 to 100 keep FINISH.
                if (values[0] == 1)  {
                    // Runs on the UI thread because onProgressUpdate does.
                    DisableWiFi();
                    progress.setBottomText("start");
                } else if (values[0] == 14) {
                    progress.setBottomText("disconnect..");
                } else if (values[0] == 29) {
                    progress.setBottomText("initialize..");
                } else if (values[0] == 55) {
                    progress.setBottomText("reconnect..");
                    // The radio is enabled only if it is still off, so if Wi-Fi came back on
                    // during the pause no call is made.
                    wifimanager = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    boolean wifiEnable = wifimanager.isWifiEnabled();
                    if (!wifiEnable) {
                        wifimanager.setWifiEnabled(true);
                    }

                } else if (values[0] == 84) {
                    progress.setBottomText("FINISH");
                }

                // With 100 steps, the count goes straight onto the arc as its progress value.
                progress.setProgress(values[0]);
                super.onProgressUpdate(values[0]);

            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * Mobile-data refresh: same timing and labels as WifiRefreshTask, but it only drives the
     * progress display and never touches a radio.
     */
    class MobileRefreshTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Same 101-step, roughly 10 s loop as the Wi-Fi task, so both paths take the same
            // time.
            for (int count = 0; count <= params[0]; count++) {
                try {

                    Thread.sleep(100);
                    publishProgress(count);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {

            btnRefresh.setEnabled(true);
            progress.setProgress(0);
            MainActivity.lock = true;
            RunAnimation();

            BackPressedAd();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progress.setProgress(0);

        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == 1)  {
                progress.setBottomText("start");
            } else if (values[0] == 14) {
                progress.setBottomText("disconnect..");
            } else if (values[0] == 29) {
                progress.setBottomText("initialize..");
            } else if (values[0] == 55) {
                progress.setBottomText("reconnect..");
            } else if (values[0] == 84) {
                progress.setBottomText("FINISH");
            }
            progress.setProgress(values[0]);
            super.onProgressUpdate(values[0]);
        }

    }
    /**
     * Loads the scale animation afresh and clears any animation on the text first, so a later
     * refresh restarts it from the beginning with the success message.
     */
    private void RunAnimation() {

        Animation a = AnimationUtils.loadAnimation(con.getApplicationContext(), R.anim.scale);
        a.reset();

        txtinstruction.clearAnimation();
        txtinstruction.setText("Network Signal Refreshed Successfully.");
        txtinstruction.startAnimation(a);

    }

    /**
     * Called from WifiRefreshTask at step 1; the matching re-enable is done inline there at step
     * 55.
     */
    public void DisableWiFi() {
        wifimanager = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifimanager.setWifiEnabled(false);
    }

    /**
     * Builds a hidden network entry allowing open and WEP settings, turns Wi-Fi on, adds the
     * entry, saves the configuration and then enables the new network with the others disabled,
     * logging each result under one tag.
     */
    void saveWepConfig() {
        try {

            WifiManager wifi = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = "\"SSID_NAME\"";
            wc.hiddenSSID = true;
            wc.status = WifiConfiguration.Status.DISABLED;
            wc.priority = 40;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.wepKeys[0] = "\"aaabbb1234\"";
            wc.wepTxKeyIndex = 0;

            WifiManager mWifi = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifi.setWifiEnabled(true);
            // addNetwork returns the new network id, or -1 on failure, and that id is passed
            // directly to enableNetwork.
            int res = wifi.addNetwork(wc);
            Log.d("WifiPreference", "add Network returned " + res);
            boolean es = wifi.saveConfiguration();
            Log.d("WifiPreference", "saveConfiguration returned " + es);
            boolean b = wifi.enableNetwork(res, true);
            Log.d("WifiPreference", "enableNetwork returned " + b);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stored before onActivityCreated runs, which is why the click handler and LoadAd can use
        // it.
        con=context;
    }


    private void LoadAd(){
        try {
            // If creation throws, the error is printed and admob_interstitial may stay null, a
            // case BackPressedAd checks for.
            admob_interstitial = new InterstitialAd(con.getApplicationContext());
            admob_interstitial.setAdUnitId(Ad_Global.AD_Full);
            interstial_adRequest = new AdRequest.Builder().build();
            admob_interstitial.setAdListener(new InterstitialListener());
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }


    }
    /**
     * Shows the interstitial only when it is loaded; when it is null or not ready the code goes
     * straight to BackScreen, and a shown ad reaches BackScreen through InterstitialListener once
     * it closes.
     */
    private void BackPressedAd()
    {

        if (admob_interstitial == null) {
            BackScreen();
        } else if (admob_interstitial.isLoaded()) {
            admob_interstitial.show();
        } else {
            BackScreen();
        }
    }


    private void BackScreen()
    {

    }


    /**
     * Only the close event does anything: it leads into BackScreen, the same step taken when no ad
     * is shown.
     */
    class InterstitialListener extends AdListener {

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdFailedToLoad(int i) {

        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            BackScreen();
        }
    }

}
