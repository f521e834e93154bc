/*
 * Indeterminate progress dialog with an optional stop button. The title, icon, touch-outside
 * setting and stop label go in the arguments Bundle. The message lives in a field so setMessage
 * can change it while the dialog shows. The listener hears about the stop button and about every
 * dismissal.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {

    public interface ProgressDialogListener {
        void onDialogDismissed(DialogInterface dialog);
        void onDialogCancelled(DialogInterface dialog);
    }

    private ProgressDialogListener listener;
    private String message;

    /**
     * @param stopLabel the stop button's label; empty for none
     */
    public static ProgressDialogFragment newInstance(int titleId, String message, int icon, boolean cancelable,
                                                     boolean cancelOnTouchOutside, String stopLabel, ProgressDialogListener listener) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("icon", icon);
        args.putBoolean("cancelOnTouchOutside", cancelOnTouchOutside);
        args.putString("stop", stopLabel);
        fragment.setArguments(args);
        // Cancelability belongs to the fragment, which applies it to the dialog it creates.
        fragment.setCancelable(cancelable);
        fragment.message = message;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(args.getInt("title"));
        dialog.setIcon(args.getInt("icon"));
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(args.getBoolean("cancelOnTouchOutside"));
        // Pressing stop calls onDialogCancelled. The dialog then closes, so onDismiss also fires
        // onDialogDismissed.
        if (!args.getString("stop").isEmpty())
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, args.getString("stop"), (d, which) -> listener.onDialogCancelled(d));
        return dialog;
    }

    public void setMessage(String message) {
        this.message = message;
        // Before onCreateDialog has run there is no dialog, so only the field changes, and the
        // message appears when the dialog is created.
        if (getDialog() != null)
            ((ProgressDialog) getDialog()).setMessage(message);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDialogDismissed(dialog);
    }
}
