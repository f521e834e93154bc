/*
 * Builds the key-value data of an analytics event. EventBuilderFactory starts a LinkedHashMap with
 * the country code and takes further pairs in insertion order through chained put calls. build
 * wraps that same map, so puts made after build still change it.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EventBuilder {

    private final Map<String, String> data;

    private EventBuilder(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * The SIM's country code, else the locale's.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        // An absent or empty SIM code falls back to the default locale's country.
        return country != null && !country.isEmpty() ? country : Locale.getDefault().getCountry();
    }

    public static class EventBuilderFactory {

        private final Map<String, String> data = new LinkedHashMap<>();

        public EventBuilderFactory(Context context, AnalyticsTracker tracker) {
            data.put("country", getCountryCode(context));
        }

        /**
         * Putting an existing key again, such as country, replaces its value but keeps its first
         * position.
         */
        public EventBuilderFactory put(String key, String value) {
            data.put(key, value);
            return this;
        }

        public EventBuilder build() {
            return new EventBuilder(data);
        }
    }
}
