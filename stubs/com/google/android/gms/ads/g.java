// Stand-in for the ad SDK's full-screen (interstitial) ad: talks to no server; a load tells its
// listener a() from the main looper, and showing it shows nothing and tells the listener c().
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class g {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public g(Context context) {
    }

    /** The ad unit id: the stand-in asks no server for an ad, so it needs none. */
    public void a(String adUnitId) {
    }

    /** Loads: once the main looper runs the posted task, the ad is loaded and the listener told. */
    public void a(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.a();
                }
            }
        });
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    /** Whether an ad is loaded and not yet shown. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad: nothing appears, it counts as closed at once. */
    public void b() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.c();
        }
    }
}
