// Stand-in for the interstitial ad service: no network, no ad; it logs, and counts a requested ad
// as loaded until shown.
package unnamed;

import android.app.Activity;
import android.util.Log;

public class InterstitialAdLoader {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAdLoader(Activity activity) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequestInfo request) {
        Log.i("InterstitialAd", "load " + adUnitId);
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "show " + adUnitId);
        loaded = false;
    }
}
