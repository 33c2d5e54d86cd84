/*
 * Loads the movie layout and points its VideoView at the raw tutorial resource through an
 * android.resource URI built from the package name. Playback starts at once, and the completion
 * listener closes the screen.
 */
package com.dorlabex.kindan.en.droid;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the tutorial movie full screen and finishes when it ends.
 */
public class MovieActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie);

        VideoView videoView = findViewById(R.id.videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial));
        videoView.start();
    }
}
