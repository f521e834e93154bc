/*
 * Returns the "stream" folder in the app's cache directory and creates it on each call if it is
 * missing.
 */
package com.j.android.ezt.core.utils;

import android.content.Context;

import java.io.File;

public class FileIOUtils {

    //downloaded .torrent files and streamed files
    public static File getStreamDir(Context context) {
        File dir = new File(context.getCacheDir(), "stream");
        dir.mkdirs();
        return dir;
    }
}
