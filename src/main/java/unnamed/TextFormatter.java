/*
 * Helpers that replace missing movie values with fallbacks.
 */
package unnamed;

/**
 * Formats the API's movie values, where a missing value may be "N/A".
 */
public class TextFormatter {

    public static String orDefault(String text, String fallback) {
        // Null, blank text such as "  ", or exactly N/A gives the fallback.
        return text == null || text.trim().isEmpty() || text.equals("N/A") ? fallback : text;
    }

    public static float numberOrDefault(String text, float fallback) {
        try {
            // Unparsable text such as N/A gives the fallback, while "7.8" gives 7.8.
            return text == null ? fallback : Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
