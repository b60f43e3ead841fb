/*
 * Launches as if on the third day of use, searches, scrolls to the list's end and checks which bar
 * appears. The cases are: the own banner with the server's text, the ad banner when the server's
 * settings turn the own banner off, and the swap bar after a hot-list search. A tap on the own
 * banner must broadcast a shortcut install and also open the shared address.
 */
package com.bradarix.client3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bradarix.stubs.StartApp;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class BannerTest extends AppTestBase {

    /** A search on the third day of use, scrolled to the list's end. */
    private Activity searchOnDayThree() throws Exception {
        Activity activity = launchOnDayThree();
        search(activity, "我们");
        list(activity).setSelection(list(activity).getAdapter().getCount() - 1);
        return activity;
    }

    @Test
    public void ownBannerShowsTheServersTextAndTappingItInstallsAShortcut() throws Exception {
        Activity activity = searchOnDayThree();
        View myBanner = activity.findViewById(R.id.my_banner_bar);
        // The bar's visibility changes after the search and scroll, so the test polls rather than
        // checking once.
        StartApp.waitFor(() -> myBanner.getVisibility() == View.VISIBLE);
        assertEquals("More stories every day",
                ((TextView) activity.findViewById(R.id.bannerImageViewText)).getText().toString());
        // With the own banner showing, the ad banner must stay gone.
        assertEquals(View.GONE, activity.findViewById(R.id.banner_bar).getVisibility());

        activity.findViewById(R.id.bannerImageView).performClick();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The test takes the last broadcast, the one sent by the tap.
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Stories", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Besides the broadcast, the tap starts a view activity on this address.
        assertEquals("http://127.0.0.1:8090/", open.getDataString());
    }

    @Test
    public void withoutTheOwnBannerTheAdBannerLoads() throws Exception {
        // Appending my_ad_show=0 to the server's settings is the case where the own banner stays
        // hidden.
        restartServer(0, 50, "my_ad_show=0\n");
        Activity activity = searchOnDayThree();
        View adBanner = activity.findViewById(R.id.banner_bar);
        StartApp.waitFor(() -> adBanner.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.my_banner_bar).getVisibility());
        // Polls the "ad" log tag until a "No ad network" message appears; the first message under
        // that tag must still be onReceiveAd.
        StartApp.waitFor(() -> ShadowLog.getLogsForTag("ad").stream()
                .anyMatch(log -> log.msg.contains("No ad network")));
        assertTrue(ShadowLog.getLogsForTag("ad").get(0).msg.equals("onReceiveAd"));
    }

    @Test
    public void afterAHotListSearchTheSwapBarShowsInstead() throws Exception {
        Activity activity = searchOnDayThree();
        activity.findViewById(R.id.textView_rsaBar_hot).performClick();
        awaitProgress();
        // The hot list has 12 rows, so index 11 is its last.
        list(activity).setSelection(11);
        View swapBar = activity.findViewById(R.id.swap_bar);
        StartApp.waitFor(() -> swapBar.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.my_banner_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.banner_bar).getVisibility());
    }
}
