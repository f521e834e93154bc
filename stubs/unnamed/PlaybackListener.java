// Stand-in for the torrent streaming engine (see PlayerController): a prepared stream.
package unnamed;

public interface PlaybackListener {
    void setFileIndex(int index);
    void start();
}
