/*
 * Checks under Robolectric that MainActivity starts with three titled tabs and that each tab's key
 * views exist.
 */
package com.raltalix.networkrefresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThreeTabsAndTheirViews() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        PagerAdapter tabs = pager.getAdapter();
        assertEquals(3, tabs.getCount());
        assertEquals("Refresh Signals", tabs.getPageTitle(0));
        assertEquals("WiFi", tabs.getPageTitle(1));
        assertEquals("System Info", tabs.getPageTitle(2));

        View refresh = activity.findViewById(R.id.btn_refresh);
        // The arc is looked up through the refresh button's parent because the System Info layout
        // also uses the id circularprogressbar2, and a lookup on the whole activity could return
        // that view instead.
        assertTrue(((View) refresh.getParent()).findViewById(R.id.circularprogressbar2) instanceof ArcProgress);
        assertNotNull(activity.findViewById(R.id.txtssid));
        // By default ViewPager builds only the current page and its neighbours, so the System Info
        // tab exists only after moving to it and idling the main looper.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.txtmanu));
    }
}
