// Stand-in for Google's ads SDK (not served here; ad services are not rebuilt): the listener that an ad tells.
package com.google.android.gms.ads;

/**
 * The real AdListener also has failure and opening callbacks.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
