/*
 * Starts the app from the splash screen with the phone-state permission granted, and follows it to
 * the main activity. Taps each of the six dashboard tiles in turn, checking that the fragment in
 * the R.id.main container is the matching screen class and that it is visible. Between taps a back
 * press returns to the dashboard. After the last screen, one back press shows Dashboard again and
 * a second finishes the activity.
 */
package com.welrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.welrilix.dashboard.Dashboard;
import com.welrilix.dashboard.DthFragment;
import com.welrilix.dashboard.Electricity;
import com.welrilix.dashboard.Gas;
import com.welrilix.dashboard.Landline;
import com.welrilix.dashboard.MainActivity;
import com.welrilix.dashboard.MobileFragment;
import com.welrilix.dashboard.Mobile_bill_pay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestCase {

    @Test
    public void splashOpensTheDashboardWhoseTilesOpenTheirScreens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = next(MainActivity.class);

        // tags and screens are parallel arrays: index i pairs a tile tag with the fragment class
        // it must open, e.g. "ele" at index 3 with Electricity.
        String[] tags = {"mob_rechg", "mob_bill", "dth", "ele", "gas", "landline"};
        Class<?>[] screens = {MobileFragment.class, Mobile_bill_pay.class, DthFragment.class,
                Electricity.class, Gas.class, Landline.class};
        for (int i = 0; i < tags.length; i++) {
            // The first tile is tapped on the freshly opened dashboard; each later one needs a
            // back press first, and idling the looper lets the fragment pop finish before the next
            // lookup.
            if (i > 0) {
                main.onBackPressed(); // from the last screen back to the dashboard
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            // The dashboard's view is the first child of the R.id.main container, and it is
            // fetched again on every pass rather than kept from the first.
            ViewGroup dash = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main)).getChildAt(0);
            View tile = dash.findViewWithTag(tags[i]);
            // performClick returns true only when the tile has a click listener, so this also
            // checks that the tile is wired.
            assertTrue(tile.performClick());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main);
            assertEquals(screens[i], shown.getClass());
            assertTrue(shown.getView().isShown());
        }
        // After the last screen (Landline), one back press must leave Dashboard on top, and a
        // second one, with nothing left to pop, finishes the activity.
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Dashboard.class, main.getSupportFragmentManager().findFragmentById(R.id.main).getClass());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
