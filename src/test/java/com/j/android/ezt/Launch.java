/*
 * Robolectric run that opens VideoActivity as an outside app would. It builds ApiServer with the
 * app's api_url and the data folder, which defaults to "data". It sends an ACTION_VIEW intent
 * carrying the link, or no data when the link is empty, and waits until Screen reports the screen
 * settled. It then prints Screen.describe and always stops the server.
 */
package com.j.android.ezt;

import android.content.Intent;
import android.net.Uri;

import com.jplatform.android.tf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import unnamed.ApiServer;

/**
 * The start: mvn test -Dtest=Launch -Dlink=LINK [-Ddata=FOLDER]. Starts the stand-in API server
 * over the data folder, opens VideoActivity on the link as the host would, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(RuntimeEnvironment.getApplication().getString(R.string.api_url), new File(System.getProperty("data", "data")));
        try {
            String link = System.getProperty("link", "");
            Intent intent = new Intent(Intent.ACTION_VIEW, link.isEmpty() ? null : Uri.parse(link));
            VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
            // The result is not checked, so after the 15-second limit the current screen is
            // printed anyway.
            Screen.waitUntil(() -> Screen.settled(activity));
            System.out.println("\n" + Screen.describe(activity) + "\n");
        } finally {
            server.stop();
        }
    }
}
