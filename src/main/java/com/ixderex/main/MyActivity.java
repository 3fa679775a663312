/*
 * Hosts the Unity game and the video SDK. On creation it becomes Unity's current activity and the
 * SDK's activity, opens the "unchecked_pays" preferences and forwards every SDK event to the game.
 * Its static helpers log under the "myLog" tag and show a rewarded ad whose outcome goes to
 * MyDialog.
 */
package com.ixderex.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.ads.reward.RewardedAd;
import com.galvera.Galvera.communication.ActivityHolder;
import com.ixderex.servise.MyDialog;
import com.unity3d.player.UnityPlayer;

public class MyActivity extends Activity {
    /** Orders not yet checked: request id -> false. */
    public static SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because showRewardAd shows its ad on UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = this;
        sp = getSharedPreferences("unchecked_pays", MODE_PRIVATE);
        // The video SDK's host: each SDK event goes to the game's "Galvera" object, to the method named by the event.
        ActivityHolder.setActivity(this);
        ActivityHolder.setListener(new ActivityHolder.EventListener() {
            @Override
            public void onEvent(String eventName, String data) {
                // The event name becomes the method called on the game's object, and data is
                // passed through unchanged.
                UnityPlayer.UnitySendMessage("Galvera", eventName, data);
            }
        });
    }

    public static void showLog(String message) {
        Log.i("myLog", message);
    }

    public static void showRewardAd(final String rewardParam) {
        // Needs onCreate to have run, or the current activity is not set yet; rewardParam reaches
        // MyDialog.paySuccessed only once the ad grants its reward.
        RewardedAd.show(UnityPlayer.currentActivity, new RewardedAd.Listener() {
            @Override
            public void onRewarded() {
                MyDialog.paySuccessed(rewardParam);
            }

            @Override
            public void onNoAd(String reason) {
                // With no ad to show, the reason is logged and MyDialog.noAds is called;
                // paySuccessed is not called on this path.
                showLog("showRewardAd: " + reason);
                MyDialog.noAds();
            }
        });
    }
}
