/*
 * Alert dialog with a title, message, icon and up to three labeled buttons, all kept in the
 * arguments Bundle, with the listener held in a field. onCreateDialog routes every button to one
 * handler, which calls the matching listener method with the button's view. It hands the built
 * dialog to onDialogCreated before returning it.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogListener {
        void onDialogCreated(AlertDialog dialog);
    }

    /**
     * Adds the three button callbacks to the creation hook, so one object serves both.
     */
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
            // By the time of the click the dialog is shown, so getButton returns the tapped
            // button's view.
            View button = ((AlertDialog) dialog).getButton(which);
            // Anything other than positive or negative goes to onNeutralClicked, the only other
            // button this dialog adds.
            if (which == DialogInterface.BUTTON_POSITIVE)
                listener.onPositiveClicked(button);
            else if (which == DialogInterface.BUTTON_NEGATIVE)
                listener.onNegativeClicked(button);
            else
                listener.onNeutralClicked(button);
        };
        AlertDialog dialog = new AlertDialog.Builder(getActivity()) //a button without a label stays hidden
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setIcon(args.getInt("icon"))
                .setPositiveButton(args.getString("positive"), click)
                .setNegativeButton(args.getString("negative"), click)
                .setNeutralButton(args.getString("neutral"), click)
                .create();
        // Called before the dialog is shown, so the listener can still adjust it.
        listener.onDialogCreated(dialog);
        return dialog;
    }
}
