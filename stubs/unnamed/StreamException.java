// Stand-in for the torrent streaming engine (see PlayerController): a stream that cannot run.
package unnamed;

public class StreamException extends Exception {

    public StreamException(String message) {
        super(message);
    }
}
