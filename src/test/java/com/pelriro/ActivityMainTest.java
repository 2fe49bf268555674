package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.itbook.rockaxis.R;

import java.io.File;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import publisher.PublisherServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private static PublisherServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PublisherServer(PublisherServer.PORT, new File("stubs/server"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the catalog's background work has filled the grid. */
    static ActivityMain launch() throws InterruptedException {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        for (int i = 0; i < 200 && (activity.adapterCatalog == null
                || activity.managerMagazines.portadas_descargadas < activity.managerMagazines.total_portadas
                || activity.managerMagazines.total_portadas == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return activity;
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static View row(ActivityMain activity, int position) {
        return activity.adapterCatalog.getView(position, null, activity.gridView);
    }

    @Test
    public void launchLoadsCatalogAndShowsACategory() throws Exception {
        ActivityMain activity = launch();
        assertEquals(4, activity.managerMagazines.getCatalog().size());
        assertTrue(new File(activity.getFilesDir(), "portadas/numero1.jpg").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.now_playing_text).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.now_playing_text).getVisibility());

        tap(activity.findViewById(R.id.splash));
        assertEquals(View.VISIBLE, activity.gridView.getVisibility());
        assertEquals(2, activity.array_to_show.size());
        View newest = row(activity, 0);
        assertEquals("Rockaxis 2", ((TextView) newest.findViewById(R.id.caja_cat_btn_info)).getText().toString());
        View free = row(activity, 1);
        assertEquals("Rockaxis 1", ((TextView) free.findViewById(R.id.caja_cat_btn_info)).getText().toString());
        assertEquals("Gratis", ((Button) free.findViewById(R.id.caja_portada_lib)).getText().toString());
    }
}
