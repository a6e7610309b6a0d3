// Stand-in for the Wazz ads SDK (not served here; ad services are not rebuilt): loading makes one ad ready, showing uses it up.
package org.wazzapps.sdk;

import android.app.Activity;
import android.util.Log;

public class WazzAdvertising {
    private final Activity activity;
    private boolean ready;

    public WazzAdvertising(Activity activity) {
        this.activity = activity;
    }

    public void loadAd() {
        ready = true;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) return;
        ready = false;
        String name = activity instanceof WazzTrackedActivity ? ((WazzTrackedActivity) activity).getActivityName() : "";
        Log.i("WazzAdvertising", "showing ad over " + name);
    }
}
