/*
 * Checks the torrent parser on hand-built bencoded data. Each case writes the bytes to a temporary
 * .torrent file and reads it back with TorrentMetaInfo. A valid case then compares the magnet
 * link, the file paths, the indexes and the lengths; malformed data must fail with an IOException.
 */
package com.j.android.ezt;

import com.j.android.ezt.core.BencodeFileItem;
import com.j.android.ezt.core.TorrentMetaInfo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import unnamed.Hasher;
import unnamed.MagnetParser;

import static org.junit.Assert.*;

public class TorrentRulesTest {

    /**
     * TorrentMetaInfo reads from a path, so the bytes pass through a temporary file first.
     */
    private static TorrentMetaInfo parse(byte[] bytes) throws Exception {
        File file = File.createTempFile("test", ".torrent");
        Files.write(file.toPath(), bytes);
        return new TorrentMetaInfo(file.getPath());
    }

    @Test
    public void infoHashPathsAndMagnetOfAMultiFileTorrent() throws Exception {
        // The info dictionary is kept as its own bytes because the info hash is the SHA-1 of
        // exactly those bytes.
        byte[] info = Screen.info("My Show", "s1/e1.mkv", "abc", "e2.mkv", "abcdef").getBytes();
        TorrentMetaInfo meta = parse(("d8:announce18:udp://t.example:8013:announce-listll18:udp://t.example:80el18:http://u.example/aee4:info"
                + new String(info) + "e").getBytes());
        String hash = Hasher.digest("SHA-1", info, 0, info.length);
        // The announce URL also heads announce-list but appears only once; the space in the name
        // becomes + and the tracker URLs are percent-encoded.
        assertEquals("magnet:?xt=urn:btih:" + hash + "&dn=My+Show&tr=udp%3A%2F%2Ft.example%3A80&tr=http%3A%2F%2Fu.example%2Fa", meta.getMagnet());
        BencodeFileItem second = meta.getFiles().get(1);
        // Each path is the torrent name joined to the file's path list, e.g. "My Show" + s1,
        // e1.mkv.
        assertEquals(Arrays.asList("My Show/s1/e1.mkv", "My Show/e2.mkv"), Arrays.asList(meta.getFiles().get(0).getPath(), second.getPath()));
        assertEquals(1, second.getIndex());
        assertEquals(6, second.getLength());
        // A hash upper-cased inside the link must still come back in the form Hasher.digest gave.
        assertEquals(hash, MagnetParser.extractId(meta.getMagnet().replace(hash, hash.toUpperCase())));
    }

    @Test
    public void dataThatIsNotATorrentIsRefused() {
        // The cases are: not bencode, an unclosed top dictionary, trailing text, no info key, and
        // a non-numeric integer.
        String[] bad = {"not bencode", "d4:infod4:name1:ae", "d4:infod4:name1:a6:lengthi1eee trailing", "d3:fooi1ee", "d4:infod4:name1:a6:lengthixeee"};
        for (String data : bad)
            try {
                parse(data.getBytes());
                fail(data);
            } catch (Exception e) {
                // fail throws an AssertionError, which is not an Exception, so a parse that
                // wrongly succeeds escapes this catch and fails the test.
                assertTrue(data, e instanceof java.io.IOException);
            }
    }
}
