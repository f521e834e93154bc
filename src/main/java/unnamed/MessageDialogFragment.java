package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * A message with up to three buttons; each button calls the listener's matching method.
 */
public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogListener {
        void onDialogCreated(AlertDialog dialog);
    }

    public interface MessageDialogActionListener extends MessageDialogListener {
        void onPositiveClicked(View v);
        void onNegativeClicked(View v);
        void onNeutralClicked(View v);
    }

    private MessageDialogActionListener listener;

    public static MessageDialogFragment newInstance(String title, String message, int icon, String positive, String negative,
                                                    String neutral, MessageDialogActionListener listener) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("icon", icon);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("neutral", neutral);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DialogInterface.OnClickListener click = (dialog, which) -> {
            View button = ((AlertDialog) dialog).getButton(which);
            if (which == DialogInterface.BUTTON_POSITIVE)
                listener.onPositiveClicked(button);
            else if (which == DialogInterface.BUTTON_NEGATIVE)
                listener.onNegativeClicked(button);
            else
                listener.onNeutralClicked(button);
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setIcon(args.getInt("icon"));
        if (args.getString("positive") != null)
            builder.setPositiveButton(args.getString("positive"), click);
        if (args.getString("negative") != null)
            builder.setNegativeButton(args.getString("negative"), click);
        if (args.getString("neutral") != null)
            builder.setNeutralButton(args.getString("neutral"), click);
        AlertDialog dialog = builder.create();
        listener.onDialogCreated(dialog);
        return dialog;
    }
}
