// Stand-in for the analytics service: it logs each event with its fields and sends nothing.
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsTracker();
        return instance;
    }

    public void logEvent(String name, Map<String, String> data) {
        Log.i("AnalyticsTracker", name + " " + data);
    }
}
