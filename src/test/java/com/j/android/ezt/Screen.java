/*
 * Test helpers that drive Robolectric's paused main looper until a condition holds and decide when
 * VideoActivity has settled. They read its toolbar, Play button and dialogs as text, and write
 * sample torrents with their files under target/swarm. info and share build the same bencoded info
 * bytes, so the hash share returns equals what TorrentMetaInfo computes for the written file.
 */
package com.j.android.ezt;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.jplatform.android.tf.R;

import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import unnamed.Hasher;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the tests: runs the main looper while background tasks work,
 * and reads what the screen shows.
 */
public class Screen {

    static final File SWARM = new File("target/swarm");
    /**
     * Checked in this order; dialog returns the first one that is showing.
     */
    static final String[] DIALOG_TAGS = {"TAG_ERROR_DIALOG", "TAG_UNSUPPORTED_DIALOG"};

    public static boolean waitUntil(BooleanSupplier condition) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Each round checks the condition, waits up to 50 ms for work posted from other threads,
        // then runs the queued main-thread tasks. After 15 seconds it gives up and returns false.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; main.idle()) {
            if (condition.getAsBoolean())
                return true;
            main.poll(50);
        }
        return false;
    }

    /**
     * Settled: no background task runs, and the screen closed, shows Play, or shows a dialog.
     */
    public static boolean settled(VideoActivity activity) {
        // Counts running AsyncTask work, since those tasks run on THREAD_POOL_EXECUTOR threads.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && (activity.isFinishing() || playVisible(activity) || dialog(activity) != null);
    }

    public static boolean playVisible(VideoActivity activity) {
        // Requires a play_button view in the activity's layout.
        return activity.findViewById(R.id.play_button).getVisibility() == View.VISIBLE;
    }

    public static DialogFragment dialog(VideoActivity activity) {
        for (String tag : DIALOG_TAGS) {
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing())
                return dialog;
        }
        return null;
    }

    /**
     * A torrent's bencoded info (ASCII names): one 10-byte file when only its name is given, else
     * the files (path, content, ...).
     */
    static String info(String name, String... files) {
        StringBuilder info = new StringBuilder("d");
        if (files.length > 0) {
            info.append("5:filesl");
            for (int i = 0; i < files.length; i += 2) {
                // Lengths use String.length, which equals the byte count only for ASCII text.
                info.append("d6:lengthi").append(files[i + 1].length()).append("e4:pathl");
                for (String part : files[i].split("/"))
                    info.append(part.length()).append(':').append(part);
                info.append("ee");
            }
            info.append('e');
        } else
            info.append("6:lengthi10e");
        // Keys appear in sorted order, as bencode wants. For example, info("a") gives
        // d6:lengthi10e4:name1:ae, and info("T", "x/y", "hi") gives
        // d5:filesld6:lengthi2e4:pathl1:x1:yeee4:name1:Te.
        return info.append("4:name").append(name.length()).append(':').append(name).append("e").toString();
    }

    /**
     * Writes the torrent to SWARM/<hash>.torrent and its files (path, content, ...) under
     * SWARM/<hash>/<name>/; returns the info hash.
     */
    static String share(String name, String... files) throws Exception {
        byte[] info = info(name, files).getBytes();
        // Lowercase hex, like MagnetParser's ids, so the torrent's file name matches the name
        // TorrentFetcher asks for with a magnet of this hash.
        String hash = Hasher.digest("SHA-1", info, 0, info.length);
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(SWARM, hash + "/" + name + "/" + files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes());
        }
        // Needed when no file contents were written, since only the file loop creates parent
        // folders.
        SWARM.mkdirs();
        // Wrapping info in d4:info and e puts it at offset 7, the range TorrentMetaInfo hashes.
        Files.write(new File(SWARM, hash + ".torrent").toPath(), ("d4:info" + info(name, files) + "e").getBytes());
        return hash;
    }

    /**
     * Gives a Title line and a Play line reading shown or hidden. It adds the dialog's tag and
     * message, and a closing note, only when they apply.
     */
    public static String describe(VideoActivity activity) {
        StringBuilder text = new StringBuilder()
                .append("Title: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle())
                .append("\nPlay: ").append(playVisible(activity) ? "shown" : "hidden");
        DialogFragment dialog = dialog(activity);
        if (dialog != null) {
            text.append("\nDialog ").append(dialog.getTag()).append(": ").append(((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText());
        }
        if (activity.isFinishing())
            text.append("\nThe screen closed.");
        return text.toString();
    }
}
