/*
 * Tests the screen that shows an issue's extended info, against the stub publisher server that
 * Kiosk starts before each test and stops after it. The first test reaches the screen from a
 * catalog row, then checks its title, subtitle and text, and checks that a touch closes it and
 * clears the refresh flag. The second test holds the server's port with a raw socket instead, so
 * it can send chosen HTTP answers and check that the info text ends up empty.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import es.itbook.rockaxis.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class InfoMagazineTest {

    @Before
    public void startServer() throws Exception {
        // Kiosk.serve stops any server left over first, so each test gets a fresh one on
        // PublisherServer.PORT.
        Kiosk.serve();
    }

    @After
    public void stopServer() {
        Kiosk.stopServer();
    }

    /**
     * txt_find holds the info body; it stays empty until the answer has been shown.
     */
    private static String info(InfoMagazine screen) {
        return ((TextView) screen.findViewById(R.id.txt_find)).getText().toString();
    }

    private static InfoMagazine open(String ide) {
        return Robolectric.buildActivity(InfoMagazine.class,
                new Intent().putExtra(InfoMagazine.IDE_INFO, ide)).setup().get();
    }

    @Test
    public void infoButtonOpensTheIssuesExtendedInfoAndATouchClosesIt() throws Exception {
        ActivityMain activity = Kiosk.launch();
        // Row 2 is the catalog's third row; clicking its caja_lib_sombra view is expected to start
        // InfoMagazine.
        Kiosk.row(activity, 2).findViewById(R.id.caja_lib_sombra).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoMagazine.class.getName(), intent.getComponent().getClassName());

        // The flag is set beforehand so that the last assertion proves the touch cleared it,
        // rather than it having been false all along.
        ActivityMain.setShouldRefresh(true);
        InfoMagazine screen = Robolectric.buildActivity(InfoMagazine.class, intent).setup().get();
        // waitUntil runs main-looper tasks so the background request can post its result; after 5
        // s it gives up and the assertions below fail.
        Kiosk.waitUntil(() -> !info(screen).isEmpty());
        TextView title = screen.findViewById(R.id.PDFView);
        assertEquals("Rockaxis 2", title.getText().toString());
        assertEquals(24f, title.getTextSize(), 0.01f);
        assertEquals("Número 2: festivales", ((TextView) screen.findViewById(R.id.bar_find)).getText().toString());
        assertEquals("Festivales de verano: carteles, horarios y entrevistas.", info(screen));

        // A single ACTION_DOWN is enough to finish the screen.
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(screen.isFinishing());
        assertFalse(ActivityMain.isShouldRefresh());
    }

    /**
     * The test holds the server's socket: the screen must be open while the request waits, and
     * shows the info once the answer is in. Should the request hold the screen up, a closer ends
     * the wait after 5 s.
     */
    private static String answered(String response) throws Exception {
        // Kiosk's server must release PORT first, or binding this ServerSocket fails.
        Kiosk.stopServer();
        try (ServerSocket server = new ServerSocket(PublisherServer.PORT)) {
            // If no request ever arrives, closing the socket makes accept throw; the thread then
            // ends quietly and the wait below times out.
            CompletableFuture.delayedExecutor(5, TimeUnit.SECONDS).execute(() -> {
                try {
                    server.close();
                } catch (IOException e) {
                }
            });
            InfoMagazine screen = open("102");
            ((TextView) screen.findViewById(R.id.txt_find)).setText("?");
            // The "?" set just above is a marker, so the wait ends at whatever text the app
            // writes, even an empty one.
            new Thread(() -> {
                try (Socket request = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
                    // Skips the request headers up to the blank line that ends them; a request
                    // closed early gives null, and the catch swallows the resulting exception.
                    while (!in.readLine().isEmpty()) {
                    }
                    // Callers supply the status, the header end and the body; with HTTP/1.0,
                    // closing the socket marks the body's end.
                    request.getOutputStream().write(("HTTP/1.0 " + response).getBytes());
                } catch (Exception e) {
                }
            }).start();
            Kiosk.waitUntil(() -> !info(screen).equals("?"));
            return info(screen);
        }
    }

    @Test
    public void unknownIssueOrABodyThatIsNotJsonLeavesTheInfoEmpty() throws Exception {
        // First a 404 with no body, then a 200 whose body is HTML rather than JSON.
        assertEquals("", answered("404 Not Found\r\n\r\n"));
        assertEquals("", answered("200 OK\r\n\r\n<html>error</html>"));
    }
}
