/*
 * List helpers for the file picker.
 */
package unnamed;

import com.j.android.ezt.core.BencodeFileItem;

import java.util.ArrayList;
import java.util.List;

public class FileListUtils {

    public static boolean hasMultipleFiles(List<BencodeFileItem> files) {
        // Null or a single file gives false, so only torrents with two or more files count.
        return files != null && files.size() > 1;
    }

    /**
     * The items the file picker shows, as a list that its arguments can carry.
     */
    public static ArrayList<BencodeFileItem> toFileItems(List<BencodeFileItem> files) {
        // Copies into an ArrayList because FileListDialogFragment.newInstance takes that type for
        // its Bundle.
        return new ArrayList<>(files);
    }
}
