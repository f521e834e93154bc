/*
 * Dialog that shows a movie's title, rating, extra line and plot in a given layout, with an OK
 * button. newInstance puts the values and the layout id in the arguments Bundle. onCreateDialog
 * fills the TextViews movie_title, movie_rating, movie_extra and movie_plot, which the layout must
 * contain.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jplatform.android.tf.R;

import unnamed.MessageDialogFragment.MessageDialogListener;

public class MovieInfoDialogFragment extends DialogFragment {

    private MessageDialogListener listener;

    public static MovieInfoDialogFragment newInstance(String title, float rating, String extraInfo, String plot, int layoutId, MessageDialogListener listener) {
        MovieInfoDialogFragment fragment = new MovieInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putFloat("rating", rating);
        args.putString("extra", extraInfo);
        args.putString("plot", plot);
        args.putInt("layout", layoutId);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Inflated with no parent because AlertDialog.Builder.setView attaches the view itself.
        View view = getActivity().getLayoutInflater().inflate(args.getInt("layout"), null);
        ((TextView) view.findViewById(R.id.movie_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.movie_rating)).setText(String.format("★ %.1f / 10", args.getFloat("rating")));
        ((TextView) view.findViewById(R.id.movie_extra)).setText(args.getString("extra"));
        ((TextView) view.findViewById(R.id.movie_plot)).setText(args.getString("plot"));
        // A null click listener on OK just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(R.string.ok, null).create();
        listener.onDialogCreated(dialog);
        return dialog;
    }
}
