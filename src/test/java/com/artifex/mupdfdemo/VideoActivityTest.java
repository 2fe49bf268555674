/*
 * Robolectric tests of the two video screens. VideoActivity maps a localhost link to the file of
 * an unpacked issue, plays other links in watch form when a lookup gets no answer, and closes on a
 * touch once its controls are hidden. PlayVideoRemote plays the path of its link and keeps that
 * path across a saved state. Both screens read their link from a static setter, so each test sets
 * the link before it builds the activity.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.VideoView;

import es.itbook.rockaxis.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * The link is static, so it must be set before the build; setup() runs create, start and
     * resume, so playback has already been asked for when this returns.
     */
    private static VideoActivity play(String link) {
        VideoActivity.setLink(link);
        return Robolectric.buildActivity(VideoActivity.class).setup().get();
    }

    private static void touch(VideoActivity screen) {
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** VideoView hands itself to the controller once its player opens; the test does that here. */
    @Test
    public void localhostLinkPlaysTheIssuesUnpackedFileAndATouchShowsControlsOrCloses() {
        VideoActivity screen = play("pspdfkit://localhost/Cache/magazines/numero3/videos/intro.mp4");
        VideoView video = screen.findViewById(R.id.vidview);
        // The issue folder after magazines/, numero3, becomes Dir_numero3 under files/, the folder
        // DataService.getCarpeta names for a saved issue; the rest of the path, videos/intro.mp4,
        // is kept.
        assertEquals(screen.getFilesDir() + "/Dir_numero3/videos/intro.mp4", shadowOf(video).getVideoPath());
        // START means playback was started, not only that a path was set.
        assertEquals(shadowOf(video).START, shadowOf(video).getCurrentVideoState());

        screen.mediaController.setMediaPlayer(video);
        assertTrue(screen.mediaController.isShowing());
        touch(screen);
        assertTrue(screen.mediaController.isShowing());
        assertFalse(screen.isFinishing());
        // With the controls hidden, the same touch closes the screen instead of showing them.
        screen.mediaController.hide();
        touch(screen);
        assertTrue(screen.isFinishing());
    }

    /**
     * The lookup goes through a local proxy that answers nothing, so nothing goes out: the screen
     * opens while the lookup waits, and plays the watch form once the proxy closes (after 5 s at most).
     */
    @Test
    public void otherLinksWithoutALookupAnswerPlayTheLinkInItsWatchForm() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0)) {
            // These properties send HTTP to the local socket, which completes connections into its
            // backlog but never reads or replies, so the lookup waits without reaching the
            // network.
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // Closes the proxy even if play() itself waits for the lookup, so the test cannot hang
            // there.
            CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
                try {
                    proxy.close();
                } catch (IOException e) {
                }
            });
            VideoActivity screen = play("http://youtube.com/embed/abc123?rel=0");
            VideoView video = screen.findViewById(R.id.vidview);
            // No URI yet: the screen was built while the lookup still waits.
            assertNull(shadowOf(video).getVideoURIString());
            proxy.close();
            // Polls up to 500 times 10 ms, about 5 s, and runs posted main-thread work each time
            // so the fallback can reach the VideoView.
            for (int i = 0; i < 500 && shadowOf(video).getVideoURIString() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("http://youtube.com/watch?v=abc123", shadowOf(video).getVideoURIString());
            // A link that is already in watch form comes back unchanged.
            assertEquals("http://youtube.com/watch?v=xyz", VideoActivity.getUrlVideoRTSP("http://youtube.com/watch?v=xyz"));
        } finally {
            // Clearing the proxy keeps the HTTP of later tests off the closed port.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void remoteVideoPlaysThePathLessSchemeAndStreamingAndClosesAtTheEnd() {
        PlayVideoRemote.setLink("pspdfkit://streaming/videos/concierto.mp4");
        PlayVideoRemote screen = Robolectric.buildActivity(PlayVideoRemote.class).setup().get();
        VideoView video = screen.findViewById(R.id.gridviewlibrary);
        // The scheme and the streaming host are dropped, which leaves the relative path.
        assertEquals("videos/concierto.mp4", shadowOf(video).getVideoPath());
        // Firing the completion listener, as the end of playback would, closes the screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(screen.isFinishing());

        Bundle saved = new Bundle();
        // A second instance saves its state into the bundle while the static link is still set.
        Robolectric.buildActivity(PlayVideoRemote.class).setup().saveInstanceState(saved);
        // With the static link cleared, the path can only come from the saved bundle.
        PlayVideoRemote.setLink(null);
        screen = Robolectric.buildActivity(PlayVideoRemote.class).setup(saved).get();
        video = screen.findViewById(R.id.gridviewlibrary);
        assertEquals("videos/concierto.mp4", shadowOf(video).getVideoPath());
    }
}
