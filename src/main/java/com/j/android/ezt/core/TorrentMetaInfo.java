/*
 * Parses a .torrent file's bencode in the constructor into a name, info hash, trackers and files.
 * read walks the bytes with the shared pos cursor and records where the top dictionary's info
 * value starts and ends, so the hash covers exactly those bytes. Any RuntimeException while
 * parsing becomes an IOException: truncated data, bad numbers, or values of the wrong type. Gson
 * skips the transient parser fields, and data is released once parsing ends.
 */
package com.j.android.ezt.core;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Hasher;

/**
 * The metadata of a .torrent file: name, info hash, trackers and files. The fields stay plain so
 * that Gson carries it to the API and back.
 */
public class TorrentMetaInfo {

    private String name;
    private String infoHash;
    private List<String> trackers = new ArrayList<>();
    private List<BencodeFileItem> files = new ArrayList<>();

    //parser state
    private transient byte[] data;
    private transient int pos, infoStart, infoEnd;

    public TorrentMetaInfo(String path) throws IOException {
        data = Files.readAllBytes(new File(path).toPath());
        try {
            Map<?, ?> torrent = (Map<?, ?>) read();
            Map<?, ?> info = (Map<?, ?>) torrent.get("info");
            // Checked after the whole top value is read: a valid file ends exactly where its outer
            // dictionary closes.
            if (pos != data.length)
                throw new IllegalArgumentException("Data after the torrent");
            name = text(info.get("name"));
            // SHA-1 over the raw info bytes, in lowercase hex. For a file "d4:info" + info + "e",
            // the value starts at offset 7 and ends just before the last byte.
            infoHash = Hasher.digest("SHA-1", data, infoStart, infoEnd - infoStart);
            // The announce URL comes first, then the announce-list tiers in order with repeats
            // skipped. So announce A with list [[A, B]] gives [A, B].
            if (torrent.get("announce") != null)
                trackers.add(text(torrent.get("announce")));
            if (torrent.get("announce-list") != null)
                for (Object tier : (List<?>) torrent.get("announce-list"))
                    for (Object tracker : (List<?>) tier)
                        if (!trackers.contains(text(tracker)))
                            trackers.add(text(tracker));
            if (info.get("files") == null)
                files.add(new BencodeFileItem(name, 0, (Long) info.get("length")));
            else
                for (Object entry : (List<?>) info.get("files")) {
                    StringBuilder filePath = new StringBuilder(name);
                    for (Object part : (List<?>) ((Map<?, ?>) entry).get("path"))
                        filePath.append('/').append(text(part));
                    // The index is the list size before adding, and the path joins the torrent
                    // name with each part. For example, name Show with path [S1, e1.mkv] gives
                    // Show/S1/e1.mkv. A missing length fails when unboxed.
                    files.add(new BencodeFileItem(filePath.toString(), files.size(), (Long) ((Map<?, ?>) entry).get("length")));
                }
        } catch (RuntimeException e) { //bad bencode or values of the wrong type
            throw new IOException("Not a torrent file: " + path, e);
        }
        data = null;
    }

    public List<BencodeFileItem> getFiles() {
        return files;
    }

    public List<BencodeFileItem> getFileList() {
        return files;
    }

    /**
     * URLEncoder form-encodes, so the name "My Movie" becomes dn=My+Movie. The declared
     * IOException is the UnsupportedEncodingException that the UTF-8 lookup can throw.
     */
    public String getMagnet() throws IOException {
        StringBuilder magnet = new StringBuilder("magnet:?xt=urn:btih:").append(infoHash)
                .append("&dn=").append(URLEncoder.encode(name, "UTF-8"));
        for (String tracker : trackers)
            magnet.append("&tr=").append(URLEncoder.encode(tracker, "UTF-8"));
        return magnet.toString();
    }

    /**
     * Reads one bencoded value: Long, byte[], List or Map. The bytes of the top dictionary's
     * "info" value are marked for the info hash.
     */
    private Object read() {
        byte type = data[pos++];
        if (type == 'i')
            return Long.parseLong(until('e'));
        if (type == 'l') {
            List<Object> list = new ArrayList<>();
            while (data[pos] != 'e')
                list.add(read());
            pos++;
            return list;
        }
        if (type == 'd') {
            // After the first 'd', pos is 1 only for the outermost dictionary, so an info key
            // nested deeper never marks the hash range.
            boolean top = pos == 1;
            Map<String, Object> map = new HashMap<>();
            while (data[pos] != 'e') {
                String key = text(read());
                int start = pos;
                map.put(key, read());
                if (top && key.equals("info")) {
                    infoStart = start;
                    infoEnd = pos;
                }
            }
            pos++;
            return map;
        }
        // None of i, l or d: step back so the length digits are read. For example, "4:spam" yields
        // length 4 and the bytes of spam, leaving pos just past them.
        pos--;
        int length = Integer.parseInt(until(':'));
        if (length < 0 || pos + length > data.length)
            throw new IllegalArgumentException("Bad string length");
        pos += length;
        return Arrays.copyOfRange(data, pos - length, pos);
    }

    /**
     * Reads ASCII up to the end byte and leaves pos just past it. Running off the data throws
     * ArrayIndexOutOfBoundsException, which the constructor turns into an IOException.
     */
    private String until(char end) {
        int start = pos;
        while (data[pos] != end)
            pos++;
        return new String(data, start, pos++ - start, StandardCharsets.US_ASCII);
    }

    private static String text(Object value) {
        return new String((byte[]) value, StandardCharsets.UTF_8);
    }
}
