// Stand-in for the ad SDK's listener: empty callbacks for the app to override.
package com.google.android.gms.ads;

public class AdListener {

    /** The ad loaded. */
    public void a() {
    }

    /** The ad failed to load. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad was closed. */
    public void c() {
    }
}
