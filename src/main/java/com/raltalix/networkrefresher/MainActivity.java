/*
 * Sets up the main screen as a ViewPager of three tabs. The anonymous FragmentPagerAdapter creates
 * a new fragment for each position the pager asks for, takes its page count from TAB_TITLES and
 * resolves each title from that array's string resources, so the array and the switch in getItem
 * must stay in step.
 */
package com.raltalix.networkrefresher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.raltalix.networkrefresher.Fragment.RefreshSignalsFragment;
import com.raltalix.networkrefresher.Fragment.SystemInfoFragment;
import com.raltalix.networkrefresher.Fragment.WifiFragment;

/**
 * Hosts the three tabs: Refresh Signals, WiFi and System Info.
 */
public class MainActivity extends FragmentActivity {
    // False while a signal refresh runs; RefreshSignalsFragment sets it true again when it ends.
    public static boolean lock = true;

    /**
     * Order must match the switch in getItem: index 0 is the refresh tab, 1 WiFi and 2 System
     * Info.
     */
    private static final int[] TAB_TITLES = {R.string.tab_refresh_signals, R.string.tab_wifi, R.string.tab_system_info};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new RefreshSignalsFragment();
                    case 1:
                        return new WifiFragment();
                    // Any position other than 0 or 1 lands here; with a count of 3, only position
                    // 2 reaches it.
                    default:
                        return new SystemInfoFragment();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
    }
}
