/*
 * Pulls the info hash out of a magnet link's xt parameter.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MagnetParser {

    /**
     * Case-insensitive and stops at the next '&', so "XT=URN:BTIH:AB12&dn=x" yields ab12.
     */
    private static final Pattern INFO_HASH = Pattern.compile("xt=urn:btih:([^&]+)", Pattern.CASE_INSENSITIVE);

    /**
     * The info hash of a magnet, in lower case; "" when it has none.
     */
    public static String extractId(String magnet) {
        Matcher matcher = INFO_HASH.matcher(magnet);
        return matcher.find() ? matcher.group(1).toLowerCase(Locale.US) : "";
    }
}
