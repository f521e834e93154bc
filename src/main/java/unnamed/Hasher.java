/*
 * Hex digests. hash signs API requests with SHA-256 over UTF-8 text, and digest hashes a byte
 * range, which is how TorrentMetaInfo gets its SHA-1 info hash.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher {

    /**
     * The SHA-256 of text, in hex: the signature of an API request.
     */
    public static String hash(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return digest("SHA-256", bytes, 0, bytes.length);
    }

    public static String digest(String algorithm, byte[] data, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(data, offset, length);
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, so SHA-1 gives 40 characters and SHA-256 gives
            // 64.
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
