// Stand-in for the rewarded-ad service behind MyActivity.showRewardAd (the ad network is not part of this
// build). It always answers, on the main thread, that no ad is available.
package com.ads.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class RewardedAd {
    public interface Listener {
        void onRewarded();

        void onNoAd(String reason);
    }

    public static void show(Activity activity, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAd("no ad available");
            }
        });
    }
}
