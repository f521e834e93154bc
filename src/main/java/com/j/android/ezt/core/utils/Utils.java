/*
 * Static helpers for screens: the dark theme setting, the status bar color, a content URI's file
 * path, and snackbar colors taken from app resources.
 */
package com.j.android.ezt.core.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;

import com.jplatform.android.tf.R;

public class Utils {

    public static boolean isDarkTheme(Context context) {
        // False when the dark_theme preference was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false);
    }

    public static void showColoredStatusBar_KitKat(Activity activity) {
        // setStatusBarColor exists only from Lollipop, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    /**
     * The file path behind a content URI, or null when the provider has none.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // Try-with-resources closes the cursor and skips a null one. Only the DATA column of the
        // first row is read.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static void defaultSnackbar(Snackbar snackbar, Context context) {
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent));
    }
}
