package com.pelriro;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.pelriro.util.IabHelper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import publisher.PublisherServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the stub server, the app started as from the launcher, and a user's touches. */
final class Kiosk {

    private static PublisherServer server;

    private Kiosk() {
    }

    /** (Re)starts the publisher's stub server on the app's port, serving root. */
    static void serve(File root) throws Exception {
        stopServer();
        server = new PublisherServer(PublisherServer.PORT, root);
        server.start();
    }

    static void serve() throws Exception {
        serve(new File("stubs/server"));
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper's due tasks one at a time, letting background threads post to it, until
     * the condition holds (a download's polling thread never lets the looper go idle).
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (main.isIdle()) {
                Thread.sleep(2);
            } else {
                main.runOneTask();
            }
        }
    }

    /**
     * Starts ActivityMain as a new process would (no catalog cached, unpaid store) and waits until
     * its catalog and covers are in the grid.
     */
    static ActivityController<ActivityMain> start() throws InterruptedException {
        ReflectionHelpers.setStaticField(DownloadMagazines.class, "readCatalogInfo", null);
        ReflectionHelpers.setStaticField(DownloadMagazines.class, "readCategories", null);
        ActivityMain.setShouldRefresh(false);
        IabHelper.reset();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        final ActivityMain activity = controller.get();
        waitUntil(() -> activity.adapterCatalog != null
                && activity.managerMagazines.portadas_descargadas >= activity.managerMagazines.total_portadas);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ActivityMain launch() throws InterruptedException {
        return start().get();
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static View row(ActivityMain activity, int position) {
        return activity.adapterCatalog.getView(position, null, activity.gridView);
    }
}
