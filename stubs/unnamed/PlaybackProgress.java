// Stand-in for the torrent streaming engine (see PlayerController): how much of a file is there.
package unnamed;

public class PlaybackProgress {

    public final int percent;

    public PlaybackProgress(int percent) {
        this.percent = percent;
    }
}
