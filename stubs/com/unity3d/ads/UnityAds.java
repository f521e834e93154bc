// Stand-in for the Unity Ads SDK (an ad service): it reaches no network, shows no ad and only logs.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
        Log.i("UnityAds", "initialize " + gameId);
        listener = adsListener;
    }

    /**
     * Ready for every placement after initialize, unlike the SDK's loaded-ad check.
     */
    public static boolean isReady(String placementId) {
        return listener != null;
    }

    public static void show(Activity activity, String placementId) {
        Log.i("UnityAds", "show " + placementId);
    }
}
