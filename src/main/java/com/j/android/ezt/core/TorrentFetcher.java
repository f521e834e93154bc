/*
 * Saves a .torrent into a given folder over HTTP. For an http(s) URI, the file keeps the URI's
 * last path segment as its name. For a magnet, MagnetParser's lowercase info hash plus ".torrent"
 * is both the file name and the suffix appended to the torrent_cache_url resource.
 */
package com.j.android.ezt.core;

import android.content.Context;
import android.net.Uri;

import com.jplatform.android.tf.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import unnamed.MagnetParser;

/**
 * Downloads a .torrent file: an http(s) link as it is, a magnet from the torrent cache by its
 * info hash.
 */
public class TorrentFetcher {

    private final Context context;
    private final Uri uri;

    public TorrentFetcher(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    //null when nothing came
    public File fetch(File dir) throws IOException {
        String link = uri.toString();
        String name = uri.getLastPathSegment();
        if ("magnet".equals(uri.getScheme())) {
            name = MagnetParser.extractId(link) + ".torrent";
            link = context.getString(R.string.torrent_cache_url) + name;
        }
        // The request is made at getResponseCode. Network errors reach the caller as IOException,
        // and the finally block still disconnects.
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            File file = new File(dir, name);
            try (InputStream in = connection.getInputStream()) {
                // REPLACE_EXISTING lets a second fetch of the same torrent overwrite the earlier
                // file instead of failing.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        } finally {
            connection.disconnect();
        }
    }
}
