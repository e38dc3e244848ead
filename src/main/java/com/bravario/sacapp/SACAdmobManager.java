/*
 * Loads one rewarded ad ahead of time and shows it on request, answering the caller with result
 * "1" when the reward is earned or "0" otherwise. Construction initializes the Mobile Ads SDK and
 * starts the first load. After a shown ad is dismissed, it is dropped and the next one is loaded.
 * rewardCallback holds the pending caller between show and either the reward or the dismissal, so
 * the dismissal does not answer after a reward has.
 */
package com.bravario.sacapp;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;
import java.util.function.Consumer;

public class SACAdmobManager extends AppCompatActivity {

    private RewardedAd rewardedAd;

    // The caller of the ad being shown, until it has its answer.
    private Consumer<Map<String, Object>> rewardCallback;

    /**
     * The ad unit id passed to RewardedAd.load.
     */
    private String rewardAppId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public SACAdmobManager() {
        MobileAds.initialize(MainActivity.getActivity(), new OnInitializationCompleteListener() {

            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }

        });
        LoadRewardAd();
    }

    public void LoadRewardAd() {
        // A dismissal while rewardCallback is still set means the reward was not earned. The shown
        // ad is then cleared, and a new load starts right away.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Closed before the reward was earned: the caller gets result "0".
                        if (rewardCallback != null) rewardCallback.accept(Map.of("result", "0"));
                        rewardCallback = null;
                        rewardedAd = null;
                        LoadRewardAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                    }
                };

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(MainActivity.getActivity(), rewardAppId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // The callback must be attached before show for the dismissal to be
                        // reported.
                        rewardedAd = ad;
                        rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // A failed load is only logged. rewardedAd keeps its null value and no new
                        // load is started here, so ClickRewardedAd answers "0" until a later load
                        // succeeds.
                        String domain = adError.getDomain();
                        int code = adError.getCode();
                        String message = adError.getMessage();
                        ResponseInfo responseInfo = adError.getResponseInfo();
                        AdError cause = adError.getCause();
                        Log.d("SACAPP ADS", adError.toString());
                    }
                });
    }

    public void ClickRewardedAd(final Consumer<Map<String, Object>> cb) {
        if (rewardedAd != null) {
            Activity activityContext = MainActivity.getActivity();
            Log.d("SACAPP ADMOB", rewardedAd.getAdUnitId());
            // Stored before show so the dismissal handler can answer "0" if the reward is never
            // earned.
            rewardCallback = cb;
            rewardedAd.show(activityContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Cleared before answering "1" so that the later dismissal does not also
                    // answer "0".
                    rewardCallback = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cb.accept(Map.of("result","1"));
                    }
                }
            });
        } else {
            Log.d("SACAPP ADMOB", "rewardAd is null");
            // With no loaded ad, the caller gets "0" at once, without the API-level check used for
            // "1".
            cb.accept(Map.of("result","0"));
        }
    }
}
