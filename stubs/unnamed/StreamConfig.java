// Stand-in for the torrent streaming engine (see PlayerController): its stream and swarm folders.
package unnamed;

import java.io.File;

public class StreamConfig {

    final File streamDir;
    final File swarmDir;

    public StreamConfig(File streamDir, File swarmDir) {
        this.streamDir = streamDir;
        this.swarmDir = swarmDir;
    }
}
