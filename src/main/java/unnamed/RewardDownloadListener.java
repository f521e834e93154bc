/*
 * StreamService download listener that shows at most one ad each time a download starts, and logs
 * which ad it showed.
 */
package unnamed;

import android.app.Activity;

import com.unity3d.ads.UnityAds;

/**
 * Shows an ad when a stream's download starts: the loaded interstitial, else the Unity placement.
 */
public class RewardDownloadListener implements StreamService.DownloadListener {

    private final InterstitialAdLoader interstitialAd;
    private final Activity activity;
    private final String unityPlacementId;
    private final AnalyticsTracker tracker;

    public RewardDownloadListener(InterstitialAdLoader interstitialAd, Activity activity, String unityPlacementId, AnalyticsTracker tracker) {
        this.interstitialAd = interstitialAd;
        this.activity = activity;
        this.unityPlacementId = unityPlacementId;
        this.tracker = tracker;
    }

    @Override
    public void onDownloadStarted() {
        // With neither ad ready, it returns without showing anything or logging an event.
        String ad;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            ad = "interstitial";
        } else if (UnityAds.isReady(unityPlacementId)) {
            UnityAds.show(activity, unityPlacementId);
            ad = "unity";
        } else
            return;
        // Logs a REWARD event whose data holds country and then ad, set to interstitial or unity.
        tracker.logEvent("REWARD", new EventBuilder.EventBuilderFactory(activity, tracker).put("ad", ad).build().getData());
    }
}
