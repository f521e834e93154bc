// Stand-in for the torrent streaming engine: for a magnet it reads <swarm>/<info hash>.torrent and
// copies the chosen file (the index set, else the largest), <swarm>/<info hash>/<path>, into the
// stream dir, calling back on the main thread.
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.j.android.ezt.core.BencodeFileItem;
import com.j.android.ezt.core.TorrentMetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PlayerController {

    private final List<StreamingCallbacks> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private StreamService service;
    private volatile Download download;

    public void startService() {
        service = StreamServiceFactory.current;
    }

    public boolean isStreaming() {
        return download != null;
    }

    public void addListener(StreamingCallbacks listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(StreamingCallbacks listener) {
        listeners.remove(listener);
    }

    public void stream(String magnet) throws IOException, StreamException {
        if (service == null)
            throw new StreamException("The stream service is not started");
        String hash = MagnetParser.extractId(magnet);
        File torrent = new File(service.config.swarmDir, hash + ".torrent");
        if (!torrent.isFile()) {
            post(callbacks -> callbacks.onStreamError(null, new StreamException("The swarm has no torrent " + hash)));
            return;
        }
        Download started = download = new Download(new File(service.config.swarmDir, hash), new TorrentMetaInfo(torrent.getPath()).getFiles());
        post(callbacks -> callbacks.onPrepared(started));
    }

    public void stop() {
        Download stopped = download;
        download = null;
        if (stopped != null) {
            stopped.cancelled = true;
            post(callbacks -> callbacks.onStopped(stopped));
        }
    }

    private void post(Consumer<StreamingCallbacks> event) {
        main.post(() -> {
            for (StreamingCallbacks callbacks : listeners)
                event.accept(callbacks);
        });
    }

    private class Download implements PlaybackListener, Runnable {

        private final File folder;
        private final List<BencodeFileItem> files;
        private int index = -1;
        volatile boolean cancelled;

        Download(File folder, List<BencodeFileItem> files) {
            this.folder = folder;
            this.files = files;
        }

        @Override
        public void setFileIndex(int index) {
            this.index = index;
        }

        @Override
        public void start() {
            if (service.downloadListener != null)
                service.downloadListener.onDownloadStarted();
            post(callbacks -> callbacks.onBuffering(this));
            new Thread(this).start();
        }

        @Override
        public void run() {
            BencodeFileItem file = files.get(Math.max(index, 0));
            if (index < 0)
                for (BencodeFileItem item : files)
                    if (item.getLength() > file.getLength())
                        file = item;
            File from = new File(folder, file.getPath());
            File to = new File(service.config.streamDir, file.getPath());
            to.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                long total = from.length(), done = 0;
                byte[] buffer = new byte[(int) Math.min(1 << 16, total / 10 + 1)];
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    PlaybackProgress progress = new PlaybackProgress((int) (100 * done / total));
                    post(callbacks -> callbacks.onProgressUpdate(this, progress));
                }
            } catch (IOException e) {
                post(callbacks -> callbacks.onStreamError(this, e));
                return;
            }
            if (!cancelled) {
                post(callbacks -> callbacks.onStreamReady());
                post(callbacks -> callbacks.onUrlReady(Uri.fromFile(to).toString()));
            }
        }
    }
}
