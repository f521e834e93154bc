/*
 * Nesting that holds the callback FileListDialogFragment calls with the tapped row's position and
 * file.
 */
package unnamed;

import com.j.android.ezt.core.BencodeFileItem;

public interface DialogCallbacks {

    interface Listeners {

        interface DialogCallbackListener {
            void onFileSelected(int position, BencodeFileItem item);
        }
    }
}
