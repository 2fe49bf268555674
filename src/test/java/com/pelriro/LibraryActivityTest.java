package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;

import es.itbook.rockaxis.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    /**
     * Kept so that tests can count the remaining files and compare the path handed to the viewer.
     */
    private File folder;

    /** Two issues on the device, the first with its cover. */
    @Before
    public void downloadedIssues() throws Exception {
        folder = new File(Environment.getExternalStorageDirectory(), "Rockaxis");
        folder.mkdirs();
        Files.write(new File(folder, "numero1.pdf").toPath(), "%PDF-1.4".getBytes());
        Files.write(new File(folder, "numero2.pdf").toPath(), "%PDF-1.4".getBytes());
        // Only numero1 gets a cover, so numero2.pdf has none.
        File covers = new File(RuntimeEnvironment.getApplication().getFilesDir(), "portadas");
        covers.mkdirs();
        Files.copy(new File("stubs/server/files/numero1.jpg").toPath(), new File(covers, "numero1.jpg").toPath());
    }

    @After
    public void stopServer() {
        // stopServer does nothing when no server was started, so this also suits the tests that
        // never call serve.
        Kiosk.stopServer();
    }

    private static LibraryActivity library() {
        return Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }

    private static View cell(LibraryActivity library, int position) {
        // Passing null as the recycled view builds a fresh cell without laying out the grid.
        return library.adapterLibrary.getView(position, null, library.gridView);
    }

    private static String editText(LibraryActivity library) {
        // sub_bar is the edit button; its label switches between "Editar" and "Hecho".
        return ((Button) library.findViewById(R.id.sub_bar)).getText().toString();
    }

    @Test
    public void libraryButtonOpensTheLibraryWhoseCoverOpensTheIssue() throws Exception {
        Kiosk.serve();
        ActivityMain catalog = Kiosk.launch();
        // tap sends a down event and then an up event, as a finger would, instead of calling
        // performClick.
        Kiosk.tap(catalog.findViewById(R.id.library_button));
        ShadowActivity.IntentForResult started = shadowOf(catalog).getNextStartedActivityForResult();
        assertEquals(LibraryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, started.intent).setup().get();
        // linearLayout is the empty-library note; it is hidden because issues exist.
        assertEquals(View.INVISIBLE, library.findViewById(R.id.linearLayout).getVisibility());
        // The adapter has six cells for two files; the rest are fillers, as the hidden cover in
        // cell 2 shows.
        assertEquals(6, library.adapterLibrary.getCount());
        // The test looks up the position instead of assuming a file order.
        int first = library.adapterLibrary.pathArray.indexOf("numero1.pdf");
        View cover = cell(library, first).findViewById(R.id.box_search);
        assertNotNull(((ImageView) cover).getDrawable());
        assertEquals(View.INVISIBLE, cell(library, 2).findViewById(R.id.box_search).getVisibility());

        cover.performClick();
        Intent open = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(new File(folder, "numero1.pdf").getPath(), open.getData().getPath());
        MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class, open).setup().get();
        assertEquals("numero1.pdf", ((TextView) shadowOf(viewer).getContentView()).getText().toString());
    }

    @Test
    public void editModeDeletesTapsAndTheLastDeleteEndsIt() {
        // No server is needed here, because the library reads only local files.
        LibraryActivity library = library();
        Kiosk.tap(library.findViewById(R.id.sub_bar));
        assertEquals("Hecho", editText(library));
        View cell = cell(library, 0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.vidview).getVisibility());
        assertNotNull(cell.findViewById(R.id.caja_lib_portada).getAnimation());

        // In edit mode, clicking a cover deletes its file instead of opening it: the folder and
        // pathArray each drop from 2 to 1.
        cell.findViewById(R.id.box_search).performClick();
        assertEquals(1, new File(folder.getPath()).list().length);
        assertEquals(1, library.adapterLibrary.pathArray.size());
        assertEquals(View.INVISIBLE, library.findViewById(R.id.linearLayout).getVisibility());
        // The remaining issue has moved to position 0.
        cell(library, 0).findViewById(R.id.box_search).performClick();
        assertEquals(0, library.adapterLibrary.pathArray.size());
        // The last delete shows the note and leaves edit mode.
        assertEquals(View.VISIBLE, library.findViewById(R.id.linearLayout).getVisibility());
        assertEquals("Editar", editText(library));

        // With nothing left, tapping edit keeps the label at "Editar" and the marks stay hidden.
        Kiosk.tap(library.findViewById(R.id.sub_bar));
        assertEquals("Editar", editText(library));
        assertEquals(View.INVISIBLE, cell(library, 0).findViewById(R.id.vidview).getVisibility());
    }

    @Test
    public void catalogButtonLeavesEditModeClosesAndTheCatalogRefreshes() throws Exception {
        Kiosk.serve();
        // start returns the controller so the catalog can be paused and resumed later.
        ActivityController<ActivityMain> catalog = Kiosk.start();
        LibraryActivity library = library();
        Kiosk.tap(library.findViewById(R.id.sub_bar));
        // tv_l1 goes back to the catalog: it finishes the library, resets the edit label and sets
        // the refresh flag.
        Kiosk.tap(library.findViewById(R.id.tv_l1));
        assertTrue(library.isFinishing());
        assertEquals("Editar", editText(library));
        assertTrue(ActivityMain.isShouldRefresh());

        ListAdapterCatalog before = catalog.get().adapterCatalog;
        // A resume with the flag set makes the catalog build a new adapter.
        catalog.pause().resume();
        assertNotSame(before, catalog.get().adapterCatalog);
    }

    @Test
    public void withNothingDownloadedTheNoteShowsAndEditDoesNothing() {
        // Both files are removed before the library is built, so it starts empty.
        new File(folder, "numero1.pdf").delete();
        new File(folder, "numero2.pdf").delete();
        LibraryActivity library = library();
        assertEquals(View.VISIBLE, library.findViewById(R.id.linearLayout).getVisibility());
        Kiosk.tap(library.findViewById(R.id.sub_bar));
        assertEquals("Editar", editText(library));
    }

    @Test
    public void phoneColumnsFollowTheOrientation() {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        // A phone in portrait shows 2 columns and in landscape 3.
        assertEquals(2, controller.get().gridView.getNumColumns());
        // "+land" changes only the orientation; configurationChange delivers it, and idle runs the
        // work that was posted.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, controller.get().gridView.getNumColumns());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void bigScreenColumnsFollowTheOrientation() {
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        assertEquals(4, controller.get().gridView.getNumColumns());
        assertEquals(12, controller.get().adapterLibrary.getCount());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, controller.get().gridView.getNumColumns());
    }
}
