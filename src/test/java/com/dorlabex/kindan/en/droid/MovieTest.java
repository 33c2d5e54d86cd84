/*
 * Checks the tutorial movie. The MOVIE=ON route opens MovieActivity for result, and it plays the
 * raw tutorial resource. Whether the movie completes or the back key is pressed, MainActivity then
 * loads tutorial_finish with MOVIE=OFF.
 */
package com.dorlabex.kindan.en.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class MovieTest extends AppTest {

    private MovieActivity openMovie() {
        assertTrue(client().shouldOverrideUrlLoading(webView, MainActivity.baseUrl + "r?_r=tutorial&MOVIE=ON"));
        return Robolectric.buildActivity(MovieActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    private void returnToMain(MovieActivity movie) {
        assertTrue(movie.isFinishing());
        // 4322 is the movie's request code. Whatever result code and intent the movie set are
        // passed on unchanged.
        main.onActivityResult(4322, shadowOf(movie).getResultCode(), shadowOf(movie).getResultIntent());
        assertEquals(MainActivity.baseUrl + "r?_r=tutorial_finish&MOVIE=OFF", lastUrl());
    }

    @Test
    public void finishedMovieReturnsToTutorialFinish() {
        launch();
        MovieActivity movie = openMovie();
        ShadowVideoView video = shadowOf((VideoView) movie.findViewById(R.id.videoView));
        assertEquals("android.resource://" + movie.getPackageName() + "/" + R.raw.tutorial,
                video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The completion callback gets a null player, so it must not need one.
        video.getOnCompletionListener().onCompletion(null);
        returnToMain(movie);
    }

    @Test
    public void backKeyAlsoReturnsToTutorialFinish() {
        launch();
        MovieActivity movie = openMovie();
        movie.onBackPressed();
        returnToMain(movie);
    }
}
