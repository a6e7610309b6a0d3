/*
 * Loads a full-screen interstitial ad and a banner ad for an activity, using the same list of test
 * device ids for both requests. The interstitial is reloaded each time it is closed. It can be
 * shown at once, after a delay, or by polling from start-up until it has loaded, and onPause
 * cancels any pending show.
 */
package com.mireza.lasereye;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobLoader {

	public InterstitialAd interstitial;
	private Handler adShow = new Handler();
	/**
	 * Checks every 2 seconds until the interstitial has loaded, then shows it once and stops
	 * rescheduling.
	 */
	private Runnable runAd = new Runnable() {
		@Override
		public void run() {
			if (interstitial != null && interstitial.isLoaded()) {
				interstitial.show();
			} else {
				adShow.postDelayed(this, 2000);
			}
		}
	};
	private Handler adShow2 = new Handler();
	/**
	 * A single attempt: if the ad has not loaded when the delay ends, nothing is shown.
	 */
	private Runnable runAd2 = new Runnable() {
		@Override
		public void run() {
			if (interstitial != null && interstitial.isLoaded()) {
				interstitial.show();
			}
		}
	};
	private static final boolean enabled = true;

	public AdmobLoader(Context context, int ad_view_id, boolean showOnStart) {
		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(context.getString(R.string.banner_inter));

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		String[] testers = context.getResources().getStringArray(R.array.testersId);
        int i;
		for (i = 0; i < testers.length; i++) {
			adRequestBuilder.addTestDevice(testers[i]);
		}
		final AdRequest adRequest = adRequestBuilder.build();

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdClosed() {
				// Requests a fresh ad after each close so the next show call has one ready.
				interstitial.loadAd(adRequest);
			}
		});

		interstitial.loadAd(adRequest);
		if (showOnStart) {
			adShow.postDelayed(runAd, 5000);
		}

		// The context must be an Activity or the cast throws; any error while loading the banner,
		// including a view that is not found, is swallowed below.
		AdView adView = ((Activity) context).findViewById(ad_view_id);
		AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
		for (i = 0; i < testers.length; i++) {
			adRequestBannerBuilder.addTestDevice(testers[i]);
		}
		AdRequest adRequestBanner = adRequestBannerBuilder.build();
		try {
			adView.loadAd(adRequestBanner);
		} catch (Exception ignored) {
		}
	}

	public void showInterstitial() {
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	public void showInterstitial(int delay) {
		adShow2.postDelayed(runAd2, delay);
	}

	public void onPause() {
		adShow.removeCallbacks(runAd);
		adShow2.removeCallbacks(runAd2);
	}

}
