/*
 * Builds the VideoView in code and makes it the whole content. start is requested at once, and
 * VideoView begins playing once the stream is prepared.
 */
package com.j.android.ezt;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

/**
 * The in-app player: plays the stream's URL (extra "url") under the movie's title (extra "title")
 * and closes when playback ends.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setOnCompletionListener(player -> finish());
        // Needs the "url" extra; without it, Uri.parse fails.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
