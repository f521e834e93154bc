// Stand-in for the torrent streaming engine (see PlayerController): makes its service.
package unnamed;

import android.content.Context;

public class StreamServiceFactory {

    static StreamService current;

    public static StreamService create(Context context, StreamConfig config) {
        return current = new StreamService(config);
    }
}
