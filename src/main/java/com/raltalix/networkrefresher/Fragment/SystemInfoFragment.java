/*
 * Shows device details on a tab: build and telephony identifiers, Android version, CPU data from
 * /proc and /sys, screen size, uptime and live battery state. onAttach stores the Context in con,
 * which later steps use. onActivityCreated registers a battery receiver and binds the views. It
 * then either calls getData or, without usage access, shows a dialog that opens Settings and
 * watches for the grant. getData fills the static fields once, while the receiver refreshes the
 * battery views on each ACTION_BATTERY_CHANGED broadcast until onDestroy unregisters it and stops
 * any pending watcher.
 */
package com.raltalix.networkrefresher.Fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.raltalix.networkrefresher.MainActivity;
import com.raltalix.networkrefresher.R;
import com.lylc.widget.circularprogressbar.CircularProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;

import static android.content.ContentValues.TAG;

public class SystemInfoFragment extends Fragment {

    Process process;
    ProcessBuilder processBuilder;
    InputStream inputStream;
    /**
     * Set in onAttach, which runs before onCreateView and onActivityCreated, so those callbacks
     * and everything they call can use it.
     */
    Context con;
    String Holder = "";
    String[] DATA = {"/system/bin/cat", "/proc/cpuinfo"};
    byte[] byteArry;

    TextView txtmanu, txtphno, txtbrand, txtmodel, txtimei, txtwifiupload, txtwifidownload, txtscreenheight, txtscreenwidth, txtsysuptime, txtcpu;
    TextView txtimsi,
            txtandroid, txtbootloader, txtbuildid, txtserial, txtfingerprint, txtdevsoft, txtcpuno, txtcpufreq, txtcpubogo, txtmobiledown, txtmobileupload, txtbatterytemp;
    CircularProgressBar circularprogressbar2;
    TextView txtbatteryvoltage, txtbatterytech, txtbatterystatus, txtbatterycap;

    /**
     * Battery percentage last computed by the receiver; 0 until the first broadcast arrives.
     */
    private int mProgressStatus = 0;
    /**
     * Kept so onDestroy can stop the usage-access watcher if the grant never arrived.
     */
    AppOpsManager.OnOpChangedListener opChangedListener;

    View view;
    /**
     * Runs on every ACTION_BATTERY_CHANGED broadcast, including the sticky one delivered right
     * after registration, and rewrites the battery views from the Intent extras.
     */
    private BroadcastReceiver battery_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int level = -1;
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                //For the battery level (percentage)
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                if (present) {
                    // The extra is in tenths of a degree, so 315 gives 31.5°C, shown as "31.5°C
                    // (88.7°F )".
                    float temp = ((float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10f;
                    txtbatterytemp.setText(String.valueOf(temp) + "\u00B0C (" + convertCelciusToFahrenheit(temp) + "\u00B0F )");

                    DecimalFormat df = new DecimalFormat("#.#");
                    // For example, level 45 and scale 100 give 0.45, so 45%; if both extras are
                    // missing, -1 / -1 gives 100%.
                    float percents = (float) level / (float) scale;
                    mProgressStatus = (int) ((percents) * 100);
                    txtbatterycap.setText(mProgressStatus + "%");
                    circularprogressbar2.setProgress(mProgressStatus);
                    circularprogressbar2.setTitle(mProgressStatus + " %");
                    circularprogressbar2.setTitleSize(50);
                    // Formatting the int voltage with #.# and parsing it back turns 4012 into
                    // 4012.0, shown as "4012.0 mV".
                    double c = Double.valueOf(df.format(voltage));
                    txtbatteryvoltage.setText(String.valueOf(c) + " " + "mV");

                    txtbatterytech.setText(technology);

                    // Produces text such as "USB Charging" from the two lookup helpers below.
                    txtbatterystatus.setText(getPlugTypeString(plugType) + " " + getStatusString(status));
                } else {
                    // Without a battery the views are left unchanged and the text only goes to the
                    // log.
                    setBatteryLevelText("Battery not present!!!");
                }


            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in view because onActivityCreated looks up every child widget through it.
        view = inflater.inflate(R.layout.tab_fragment_system_info, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // The receiver is dispatched on the main thread, which is busy running this method, so
            // its first onReceive comes only after the views below are bound.
            registerBatteryLevelReceiver();

            txtmanu = view.findViewById(R.id.txtmanu);
            txtphno = view.findViewById(R.id.txtphno);
            txtbrand = view.findViewById(R.id.txtbrand);
            txtmodel = view.findViewById(R.id.txtmodel);
            txtimei = view.findViewById(R.id.txtimei);
            txtimsi = view.findViewById(R.id.txtimsi);
            txtandroid = view.findViewById(R.id.txtandroid);
            txtbootloader = view.findViewById(R.id.txtbootloader);
            txtbuildid = view.findViewById(R.id.txtbuildid);
            txtserial = view.findViewById(R.id.txtserial);
            txtfingerprint = view.findViewById(R.id.txtfingerprint);
            txtdevsoft = view.findViewById(R.id.txtdevsoft);
            txtcpu = view.findViewById(R.id.txtcpu);
            txtcpuno = view.findViewById(R.id.txtcpuno);
            txtcpufreq = view.findViewById(R.id.txtcpufreq);
            txtcpubogo = view.findViewById(R.id.txtcpubogo);
            txtscreenwidth = view.findViewById(R.id.txtscreenwidth);
            txtscreenheight = view.findViewById(R.id.txtscreenheight);
            txtsysuptime = view.findViewById(R.id.txtsysuptime);
            //NETWORK
            txtmobiledown = view.findViewById(R.id.txtmobiledown);
            txtmobileupload = view.findViewById(R.id.txtmobileupload);
            txtwifidownload = view.findViewById(R.id.txtwifidownload);
            txtwifiupload = view.findViewById(R.id.txtwifiupload);


            txtbatterytemp = view.findViewById(R.id.txtbatterytemp);
            txtbatteryvoltage = view.findViewById(R.id.txtbatteryvoltage);
            txtbatterytech = view.findViewById(R.id.txtbatterytech);
            txtbatterystatus = view.findViewById(R.id.txtbatterystatus);
            txtbatterycap = view.findViewById(R.id.txtbatterycap);
            circularprogressbar2 = view.findViewById(R.id.circularprogressbar2);

            // getData runs only when usage access is already granted, which is always the case
            // below Android M. Otherwise the info fields keep their layout text, and only the
            // battery views get filled.
            if (!hasPermissionToReadNetworkHistory()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Enable Apps with usage access (You are helping us as an independent developer by sharing app usage data for search.\nThis is a completely anonymised process in agreement with national privacy policies and Google Play Store guidelines.)")
                        .setCancelable(false)
                        .setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                            @Override
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    final AppOpsManager appOps = (AppOpsManager) con.getSystemService(Context.APP_OPS_SERVICE);
                                    // Watches for the user granting usage access in Settings. Once
                                    // it is allowed, the watcher removes itself so it fires once,
                                    // then restarts MainActivity in a fresh task; onDestroy removes it
                                    // if access was not granted.
                                    appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                            con.getApplicationContext().getPackageName(), opChangedListener = new AppOpsManager.OnOpChangedListener() {
                                                @TargetApi(Build.VERSION_CODES.M)
                                                @Override
                                                public void onOpChanged(String op, String packageName) {
                                                    // The callback can fire for any mode change of the
                                                    // op, so the mode is rechecked; a denial leaves the
                                                    // watcher registered.
                                                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                                            android.os.Process.myUid(), con.getPackageName());
                                                    if (mode == AppOpsManager.MODE_ALLOWED) {
                                                        appOps.stopWatchingMode(this);
                                                        Intent intent = new Intent(con, MainActivity.class);
                                                        // Copies the current Activity's extras onto the new
                                                        // Intent when there are any.
                                                        if (getActivity() != null && getActivity().getIntent().getExtras() != null) {
                                                            intent.putExtras(getActivity().getIntent().getExtras());
                                                        }
                                                        // NEW_TASK is needed because the start goes through
                                                        // the application context; CLEAR_TASK removes the
                                                        // existing task so MainActivity starts fresh.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        con.getApplicationContext().startActivity(intent);
                                                    }
                                                }
                                            });
                                    // The watcher is registered before Settings opens, so a grant
                                    // made there is not missed.
                                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.setTitle("Enable USAGE DATA ACCESS");
                alert.show();
            } else {
                getData();

            }
        } catch (Exception e) {
            // Any failure during setup, including the view lookups, is only printed; the screen
            // keeps whatever was set before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Fills the static fields in three separate try blocks: first identifiers, version and CPU
     * info, then CPU frequencies, then screen size. A failure in the first block returns at once,
     * skipping the other two. Failures in the later blocks only leave their own fields unset.
     */
    @SuppressLint("SetTextI18n")
    public void getData() {
        try {

            long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            long days = bootTime / (1000 * 60 * 60 * 24);
            int weekDay = (int) ((bootTime / (1000 * 60 * 60 * 24)) % 7);
            int weeks = (int) ((bootTime / (1000 * 60 * 60 * 24 * 7)));
            String deviceName = Build.MODEL;
            String deviceMan = Build.MANUFACTURER;
            String bootloader = Build.BOOTLOADER;
            String buildType = Build.TYPE;
            String brand = Build.BRAND;

            // Any exception from the telephony getters below, such as a SecurityException, lands
            // in the outer catch and skips the rest of getData.
            TelephonyManager tMgr = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
            String mPhoneNumber = tMgr.getLine1Number();

            String imei;

            // getImei exists from Android O on; earlier versions use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = tMgr.getImei();
            } else {
                imei = tMgr.getDeviceId();
            }

            String imsi = null;
            // Wrapped on its own so that an exception, including a null subscriber id hitting
            // toString, leaves imsi null instead of ending getData.
            try {
                imsi = tMgr.getSubscriberId().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String buildid = Build.ID;
            String radio = Build.RADIO;
            String fingerprint = Build.FINGERPRINT;
            String cpu = Build.CPU_ABI;

            txtserial.setText(radio);
            txtfingerprint.setText(fingerprint);
            txtbuildid.setText(buildid);
            txtimei.setText(imei);
            txtmanu.setText(deviceMan);
            txtmodel.setText(deviceName);
            txtbootloader.setText(bootloader);
            txtbrand.setText(brand);
            txtphno.setText(mPhoneNumber);
            txtimsi.setText(imsi);
            txtcpu.setText(cpu);

            String s = "";
            s = ("android : " + Build.VERSION.RELEASE);

            // Get the Android codename name and version
            Field[] fields = Build.VERSION_CODES.class.getFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                int fieldValue = -1;

                try {
                    // The fields are static, so the object passed to getInt is ignored; a field
                    // that cannot be read keeps -1 and never matches.
                    fieldValue = field.getInt(new Object());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // On a device with release 9 and SDK 28, s becomes "android : 9 : P : sdk=28".
                if (fieldValue == Build.VERSION.SDK_INT) {
                    s += (" : " + fieldName + " : " + "sdk=" + fieldValue);
                }
            }
            ArrayList<String> cpuinfo = getInfo();
            String cpubogo = null;
            // Each pass reads the same third line of /proc/cpuinfo from character 10 on. With an
            // empty list the loop never runs and cpubogo stays null. Fewer than three lines, or a
            // line shorter than 10 characters, throws and ends getData in the catch below.
            for (int i = 0; i < cpuinfo.size(); i++) {
                cpubogo = cpuinfo.get(2).substring(10);
            }
            // The processor count comes from the Java runtime, not from /proc/cpuinfo.
            String cpuCount = String.valueOf(Runtime.getRuntime().availableProcessors());

            txtcpuno.setText(cpuCount);
            txtcpubogo.setText(cpubogo);
            txtandroid.setText(s);
            String uptime = elpTime();
            txtsysuptime.setText(uptime);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {

            String cpuvalFreqMax = "";
            String cpuvalFreqMin = "";
            String cpuvalFreqNow = "";
            // The readers close when the block ends, also when a later file cannot be opened.
            try (RandomAccessFile reader = new RandomAccessFile(
                        "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",
                        "r");
                 RandomAccessFile reader1 = new RandomAccessFile(
                        "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq",
                        "r");
                 RandomAccessFile reader2 = new RandomAccessFile(
                        "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq",
                        "r")) {
                // The sysfs values are in kHz, and integer division gives MHz, so 1804800 becomes
                // 1804. If a file cannot be opened, all three strings stay empty and the text
                // shows bare " MHz" entries.
                cpuvalFreqMax = reader.readLine();
                cpuvalFreqMin = reader1.readLine();
                cpuvalFreqNow = reader2.readLine();
                int valFreq = Integer.parseInt(cpuvalFreqMax);
                cpuvalFreqMax = String.valueOf(valFreq / 1000);
                int valFreq2 = Integer.parseInt(cpuvalFreqMin);
                cpuvalFreqMin = String.valueOf(valFreq2 / 1000);
                int valFreq3 = Integer.parseInt(cpuvalFreqNow);
                cpuvalFreqNow = String.valueOf(valFreq3 / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            txtcpufreq.setText("(max) " + cpuvalFreqMax + " MHz" + "\n(min) " + cpuvalFreqMin + " MHz" + "\n(current) " + cpuvalFreqNow + " MHz");


        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Taken from the deprecated Display getters, which report pixels.
            int height = display.getHeight();
            int width = display.getWidth();
            txtscreenheight.setText(height + " points");
            txtscreenwidth.setText(width + " points");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below Android M access counts as granted. From M on, the app-op mode for this uid and
     * package must be exactly MODE_ALLOWED, so MODE_DEFAULT also counts as not granted.
     */
    public boolean hasPermissionToReadNetworkHistory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final AppOpsManager appOps = (AppOpsManager) con.getSystemService(Context.APP_OPS_SERVICE);
            final int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), con.getPackageName());
            if (mode != AppOpsManager.MODE_ALLOWED) {
                return false;
            }
            return true;
        }
        return true;
    }

    //Reading data from file /proc/cpuinfo
    private ArrayList<String> getInfo() {
        // Returns each line of /proc/cpuinfo in order. The list is empty if the file is missing or
        // cannot be opened, and it holds only the lines read so far if reading fails midway.
        ArrayList<String> listCpu = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append("abi: ").append(Build.CPU_ABI).append("n");
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                    listCpu.add(aLine);
                }
                if (br != null) {
                    br.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return listCpu;
    }

    @Override
    public void onDestroy() {

        // Unregisters through the same Context that registered the receiver; the watcher exists
        // only if the dialog's ENABLE button was pressed.
        con.unregisterReceiver(this.battery_receiver);
        if (opChangedListener != null) {
            ((AppOpsManager) con.getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(opChangedListener);
        }
        super.onDestroy();
    }

    private float convertCelciusToFahrenheit(float celcius) {
        // For example, 31.5 gives 31.5 * 9 / 5 + 32 = 88.7.
        return ((celcius * 9) / 5) + 32;
    }

    private String getPlugTypeString(int plugType) {
        // Plug types other than AC and USB, and the -1 default when the extra is missing, map to
        // "Unknown".
        String plugTypeString = "Unknown";

        switch (plugType) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                plugTypeString = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                plugTypeString = "USB";
                break;
        }
        return plugTypeString;
    }

    private String getHealthString(int health) {
        // Health codes not listed here, such as BATTERY_HEALTH_COLD, give "Unknown".
        String healthString = "Unknown";

        switch (health) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthString = "Dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthString = "Good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthString = "Over Heat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthString = "Over Voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthString = "Failure";
                break;
        }
        return healthString;
    }

    private String getStatusString(int status) {
        // BATTERY_STATUS_UNKNOWN and the receiver's 0 default both give "Unknown".
        String statusString = "Unknown";

        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusString = "Charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusString = "Discharging";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusString = "Not Charging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                statusString = "Full";
                break;
        }
        return statusString;
    }

    @SuppressLint("LongLogTag")
    private void setBatteryLevelText(String text) {
        // Only logs the text, under the TAG imported from ContentValues; no view shows it.
        Log.i(TAG, "setBatteryLevelText: " + text);
    }

    private void registerBatteryLevelReceiver() {

        // ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives right after
        // registration instead of waiting for the next change.
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        con.registerReceiver(this.battery_receiver, batteryLevelFilter);
    }


    public String elpTime() {

        String elapsed = "";
        // For 200000000 ms this gives 200000 s, 3333 min, 55 h and 2 days, so "2 days 7:33:20
        // (hh:mm:ss)". There is no zero padding, so 5 seconds shows as 5, not 05.
        long milliSecond = SystemClock.elapsedRealtime();
        long seconds = milliSecond / 1000, minutes = seconds / 60, hours = minutes / 60, days = hours / 24;

        elapsed = days + " days " + hours % 24 + ":" + minutes % 60 + ":" + seconds % 60 + " (hh:mm:ss)";
        Log.e("Number", "" + elapsed);
        return elapsed;
    }

    @Override
    public void onAttach(Context context) {
        // Stored before the super call, so con is ready for onActivityCreated and getData.
        con = context;

        super.onAttach(context);
    }
}
