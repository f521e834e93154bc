// Stand-in for the torrent streaming engine (see PlayerController): the events of a stream.
package unnamed;

public interface StreamingCallbacks {
    void onPrepared(PlaybackListener listener);
    void onBuffering(PlaybackListener listener);
    void onStreamError(PlaybackListener listener, Exception e);
    void onStopped(PlaybackListener listener);
    void onProgressUpdate(PlaybackListener listener, PlaybackProgress progress);
    void onStreamReady();
    void onUrlReady(String url);
}
