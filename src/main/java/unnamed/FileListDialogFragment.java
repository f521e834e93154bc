/*
 * Dialog that lists a torrent's file paths and reports the tapped file. newInstance stores the
 * items and a layout id in the arguments Bundle and the listener in a field. onCreateDialog
 * inflates that layout, whose ListView must have the id file_list, and shows each item's path.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.j.android.ezt.core.BencodeFileItem;
import com.jplatform.android.tf.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DialogCallbacks.Listeners.DialogCallbackListener;

public class FileListDialogFragment extends DialogFragment {

    private DialogCallbackListener listener;

    public static FileListDialogFragment newInstance(ArrayList<BencodeFileItem> items, int layoutId, DialogCallbackListener listener) {
        FileListDialogFragment fragment = new FileListDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("items", items);
        args.putInt("layout", layoutId);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<BencodeFileItem> items = (List<BencodeFileItem>) getArguments().getSerializable("items");
        // Built in the same order as items, so an adapter position indexes the same
        // BencodeFileItem.
        List<String> paths = new ArrayList<>();
        for (BencodeFileItem item : items)
            paths.add(item.getPath());
        View view = getActivity().getLayoutInflater().inflate(getArguments().getInt("layout"), null);
        ListView list = view.findViewById(R.id.file_list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, paths));
        // For example, tapping the second row passes 1 and items.get(1).
        list.setOnItemClickListener((parent, item, position, id) -> listener.onFileSelected(position, items.get(position)));
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }
}
