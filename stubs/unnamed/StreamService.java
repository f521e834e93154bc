// Stand-in for the torrent streaming engine (see PlayerController): its config and download listener.
package unnamed;

import android.content.Intent;

public class StreamService {

    public interface DownloadListener {
        void onDownloadStarted();
    }

    final StreamConfig config;
    DownloadListener downloadListener;

    StreamService(StreamConfig config) {
        this.config = config;
    }

    public void init() { //the stream dir is made with the config
    }

    public void release() {
        downloadListener = null;
    }

    //the stand-in starts no activity
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }
}
