/*
 * Checks when AdmobLoader shows interstitials by counting the log lines that the InterstitialAd
 * stub writes on each show. The main looper's clock is advanced by hand, so delays are checked to
 * the millisecond.
 */
package com.mireza.lasereye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdmobLoaderTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The count covers the whole test, so each result is a running total rather than a count per
     * call.
     */
    private static int shown(long afterMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void showsAtOnceOrAfterItsDelayUnlessPaused() {
        AdmobLoader loader = new AdmobLoader(activity, R.id.adViewLayout, false);
        loader.showInterstitial();
        assertEquals(1, shown(0));
        loader.showInterstitial(1000);
        // With a 1000 ms delay nothing shows at 999 ms, and the second show comes one millisecond
        // later.
        assertEquals(1, shown(999));
        assertEquals(2, shown(1));
        loader.showInterstitial(1000);
        // Pausing is expected to cancel the pending show, so 5 s later the total is still 2.
        loader.onPause();
        assertEquals(2, shown(5000));
    }

    @Test
    public void showOnStartPollsUntilAnAdIsLoadedOrItIsPaused() {
        AdmobLoader loader = new AdmobLoader(activity, R.id.adViewLayout, true);
        InterstitialAd ad = loader.interstitial;
        // With no ad object, showOnStart must find nothing to show for 7 s. Once the ad is back,
        // one show follows within 2 s and no more after that.
        loader.interstitial = null;
        assertEquals(0, shown(7000));
        loader.interstitial = ad;
        assertEquals(1, shown(2000));
        assertEquals(1, shown(10000));

        AdmobLoader paused = new AdmobLoader(activity, R.id.adViewLayout, true);
        paused.onPause();
        // The log count also holds the first loader's show, so 1 means the paused loader showed
        // nothing.
        assertEquals(1, shown(10000));
    }
}
