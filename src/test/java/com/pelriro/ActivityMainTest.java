/*
 * Robolectric tests of the catalog screen against a local catalog server that Kiosk starts before
 * each test and stops after it. They cover loading and ordering the catalog and saving covers,
 * category filters with their banner and their two ways back, grid columns by orientation and
 * screen size, the state each row shows, search and its no-result dialog, the web button, and
 * catalogs that are unreachable, broken or empty. The tests read the activity's fields directly
 * and fetch rows through Kiosk.row after each change.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriro.util.IabHelper;

import es.itbook.rockaxis.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        Kiosk.serve();
        // Category names follow the default locale, which stays set across tests in the JVM;
        // catalogRules switches to Spanish, so resetting it here keeps that out of later tests.
        Locale.setDefault(Locale.ENGLISH);
    }

    @After
    public void stopServer() {
        Kiosk.stopServer();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.caja_cat_btn_info)).getText().toString();
    }

    private static Button downloadButton(View row) {
        return row.findViewById(R.id.caja_portada_lib);
    }

    /**
     * Shadows record the resource a drawable was made from, so banners and button backgrounds can
     * be compared by resource id.
     */
    private static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void launchLoadsCatalogAndShowsACategory() throws Exception {
        ActivityMain activity = Kiosk.launch();
        // The served catalog holds four issues, and no alert means loading raised no error dialog.
        assertEquals(4, activity.managerMagazines.getCatalog().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // By the time launch returns, each cover is saved under files/portadas by the file name of
        // its issue.
        assertTrue(new File(activity.getFilesDir(), "portadas/numero1.jpg").exists());
        assertEquals(BroadcastService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.now_playing_text).getVisibility());
        // The now-playing text is visible at launch and hidden once two seconds of main-looper
        // time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.now_playing_text).getVisibility());

        // The first category button shows the grid with two issues, the higher number first; the
        // free one is labelled Gratis.
        Kiosk.tap(activity.findViewById(R.id.splash));
        assertEquals(View.VISIBLE, activity.gridView.getVisibility());
        assertEquals(2, activity.array_to_show.size());
        assertEquals("Rockaxis 2", title(Kiosk.row(activity, 0)));
        View free = Kiosk.row(activity, 1);
        assertEquals("Rockaxis 1", title(free));
        assertEquals("Gratis", downloadButton(free).getText().toString());
    }

    @Test
    public void categoryButtonsFilterSetTheBannerAndGoBackToThePanel() throws Exception {
        ActivityMain activity = Kiosk.launch();
        Button library = activity.findViewById(R.id.library_button);
        ImageView banner = activity.findViewById(R.id.buscar);
        // Each entry holds a category button, the banner drawable it sets, and how many issues it
        // lists.
        int[][] buttons = {{R.id.splash, R.drawable.borrar, 2}, {R.id.splash_img, R.drawable.busy, 1},
                {R.id.gridviewcatalog, R.drawable.btn_vacio_celda, 1}, {R.id.main_audio_view, R.drawable.btn_descargar_celda, 1}};
        // The title expected first in each filtered list.
        String[] titles = {"Rockaxis 2", "Rockaxis 2", "Rockaxis 3", "CV News 4"};
        for (int i = 0; i < buttons.length; i++) {
            Kiosk.tap(activity.findViewById(buttons[i][0]));
            assertEquals(buttons[i][2], activity.array_to_show.size());
            assertEquals(titles[i], activity.array_to_show.get(0).getTitle());
            assertEquals(buttons[i][1], resourceOf(banner.getDrawable()));
            // While a category is shown, the library button reads Volver and the category panel is
            // hidden.
            assertEquals("Volver", library.getText().toString());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.catalogo).getVisibility());
            // Even rounds go back with the library button and odd rounds with a plain key press,
            // so both ways back must restore the panel, the Biblioteca label and the default
            // banner.
            if (i % 2 == 0) {
                Kiosk.tap(library);
            } else {
                activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            }
            assertEquals(View.VISIBLE, activity.findViewById(R.id.catalogo).getVisibility());
            assertEquals(View.INVISIBLE, activity.gridView.getVisibility());
            assertEquals("Biblioteca", library.getText().toString());
            assertEquals(R.drawable.android, resourceOf(banner.getDrawable()));
        }
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Back on the panel does not finish the activity; it moves the task to the background.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void phoneColumnsFollowTheOrientation() throws Exception {
        ActivityController<ActivityMain> controller = Kiosk.start();
        assertEquals(1, controller.get().gridView.getNumColumns());
        // A phone starts with one column; switching to landscape and applying the configuration
        // change gives two.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Idling runs the work posted by the change before the column count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, controller.get().gridView.getNumColumns());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void bigScreenHasTwoColumnsTabletBannersAndFillers() throws Exception {
        ActivityMain activity = Kiosk.launch();
        // On an xlarge screen the grid has two columns even in portrait, and the same category
        // sets a different banner than on a phone.
        assertEquals(2, activity.gridView.getNumColumns());
        Kiosk.tap(activity.findViewById(R.id.splash));
        assertEquals(R.drawable.btn_bloqueado_celda, resourceOf(((ImageView) activity.findViewById(R.id.buscar)).getDrawable()));
        // The first category lists two issues yet gives 8 adapter cells; the cells past the issues
        // are fillers, whose download button is invisible, as row 2 shows.
        assertEquals(8, activity.adapterCatalog.getCount());
        assertEquals(View.INVISIBLE, Kiosk.row(activity, 2).findViewById(R.id.caja_portada_lib).getVisibility());
    }

    @Test
    public void rowsShowEachIssuesState() throws Exception {
        ActivityMain activity = Kiosk.launch();
        // A price for the numero2 product is offered to IabHelper before inicializaCompras, so the
        // unpaid row can show that price.
        IabHelper.offer("es.itbook.rockaxis.numero2", "2,99 €");
        activity.inicializaCompras();
        Magazine cvNews = activity.managerMagazines.getCatalog().get(0);
        // An empty file at the issue's device path is enough for its row to treat the issue as
        // saved.
        new File(cvNews.getPathOnDevice()).getParentFile().mkdirs();
        new File(cvNews.getPathOnDevice()).createNewFile();

        View onDevice = Kiosk.row(activity, 0);
        // A saved issue shows no text and the ic_dir background.
        assertEquals("", downloadButton(onDevice).getText().toString());
        assertEquals(R.drawable.ic_dir, resourceOf(downloadButton(onDevice).getBackground()));
        View paid = Kiosk.row(activity, 2);
        // An unpaid issue shows its offered price with the shadow overlay visible.
        assertEquals("2,99 €", downloadButton(paid).getText().toString());
        assertEquals(R.drawable.ic_colecciones, resourceOf(downloadButton(paid).getBackground()));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.caja_lib_sombra).getVisibility());
        activity.managerMagazines.getCatalog().get(2).setPurchased(true);
        // The row is fetched again after setPurchased so it shows the new state: no text and
        // ic_clipboard.
        View purchased = Kiosk.row(activity, 2);
        assertEquals("", downloadButton(purchased).getText().toString());
        assertEquals(R.drawable.ic_clipboard, resourceOf(downloadButton(purchased).getBackground()));
        View free = Kiosk.row(activity, 3);
        // The free issue keeps the Gratis label with no overlay, shows its description and has a
        // cover image.
        assertEquals("Gratis", downloadButton(free).getText().toString());
        assertEquals(View.INVISIBLE, free.findViewById(R.id.caja_lib_sombra).getVisibility());
        assertEquals("Número 1: bandas de la ciudad", ((TextView) free.findViewById(R.id.layout_row_library)).getText().toString());
        assertNotNull(((ImageView) free.findViewById(R.id.caja_cat_progress)).getDrawable());

        // This category lists one issue, yet the adapter gives two cells, and the second hides its
        // info button.
        Kiosk.tap(activity.findViewById(R.id.gridviewcatalog));
        assertEquals(2, activity.adapterCatalog.getCount());
        assertEquals(View.INVISIBLE, Kiosk.row(activity, 1).findViewById(R.id.caja_cat_btn_info).getVisibility());
    }

    @Test
    public void searchWithoutResultsShowsADialogWhoseOkSearchesAgain() throws Exception {
        ActivityMain activity = Kiosk.launch();
        // A query that matches one issue lists it and shows no dialog.
        activity.refreshView("Rockaxis 3");
        assertEquals(1, activity.array_to_show.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.refreshView("zzz");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sin resultados", shadowOf(dialog).getTitle().toString());
        // The negative button runs the search again, so a new dialog replaces the first.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        ShadowAlertDialog.reset();
        // An unknown category with an empty query lists nothing and raises no dialog.
        ActivityMain.setCategory("ninguna");
        activity.refreshView("");
        assertEquals(0, activity.array_to_show.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void webButtonOpensTheInstalledAppOrViewsTheUrl() throws Exception {
        ActivityMain activity = Kiosk.launch();
        // The same string is used both as the package to launch and as the data to view.
        String target = activity.getString(R.string.usuario);
        // Clears the activities started during launch, so the next one read comes from the tap.
        shadowOf(activity).clearNextStartedActivities();
        // No package by that name is installed yet, so the tap falls back to ACTION_VIEW.
        Kiosk.tap(activity.findViewById(R.id.web));
        Intent viewed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals(target, viewed.getDataString());

        ComponentName app = new ComponentName(target, target + ".Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // An activity with a MAIN and LAUNCHER filter gives the package manager a launch intent
        // for the package, which Utils.openApp needs.
        packages.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(app, launcher);
        Kiosk.tap(activity.findViewById(R.id.web));
        // The launch is recorded on the application, and the activity itself starts nothing.
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(app, launched.getComponent());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void catalogRules() throws Exception {
        ActivityMain activity = Kiosk.launch();
        ArrayList<Magazine> catalog = activity.managerMagazines.getCatalog();
        // The catalog runs from the highest issue number down: issue 4 first and issue 1 last.
        assertEquals("CV News 4", catalog.get(0).getTitle());
        assertEquals("Rockaxis 1", catalog.get(3).getTitle());
        assertEquals("es.itbook.rockaxis.numero2", catalog.get(2).getProductIdentifier());
        // A price of "0" marks the free issue, which counts as purchased from the start; the paid
        // issue does not.
        assertEquals("0", catalog.get(3).getPrice());
        assertTrue(catalog.get(3).getPurchased());
        assertFalse(catalog.get(2).getPurchased());
        // categories is private and has no getter, so reflection reads it; entry 0 is the
        // all-issues name in the current locale.
        assertEquals("All", ((String[]) ReflectionHelpers.getField(activity.managerMagazines, "categories"))[0]);

        Locale.setDefault(new Locale("es", "ES"));
        // A new launch is needed because the names are built when the catalog loads.
        String[] spanish = ReflectionHelpers.getField(Kiosk.launch().managerMagazines, "categories");
        assertEquals("Todas", spanish[0]);
        assertEquals("CVNews", spanish[4]);
    }

    @Test
    public void unreachableServerLeavesAnEmptyGridUntilItAnswers() throws Exception {
        // With the server down, the catalog and the grid stay empty and the launch still
        // completes.
        Kiosk.stopServer();
        ActivityMain activity = Kiosk.launch();
        assertEquals(0, activity.managerMagazines.getCatalog().size());
        assertEquals(0, activity.adapterCatalog.getCount());
        Kiosk.serve();
        // A new activity loads again once the server is back; the load finishes after setup
        // returns, which is why the test waits.
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Kiosk.waitUntil(() -> again.managerMagazines.getCatalog().size() == 4);
        assertEquals(4, again.managerMagazines.getCatalog().size());
    }

    /** Serves this catalog, with the stub server's categories. */
    private void serveCatalog(String catalog) throws Exception {
        // A temporary folder laid out like the served one: rockaxis/catalogo.json holds the given
        // text, and categorias.json is copied unchanged.
        File root = folder.newFolder();
        new File(root, "rockaxis").mkdir();
        Files.write(new File(root, "rockaxis/catalogo.json").toPath(), catalog.getBytes());
        Files.copy(new File("stubs/server/rockaxis/categorias.json").toPath(),
                new File(root, "rockaxis/categorias.json").toPath());
        // Kiosk.serve(root) serves this folder instead of the default one.
        Kiosk.serve(root);
    }

    /** An entry without categories is left out; a cover that can't be fetched leaves no file. */
    @Test
    public void brokenEntriesAndCoversSpoilNoOtherIssue() throws Exception {
        String catalog = new String(Files.readAllBytes(new File("stubs/server/rockaxis/catalogo.json").toPath()));
        // Removing one entry's categorie field drops that entry, and pointing the numero2 cover at
        // x.jpg makes its fetch fail.
        serveCatalog(catalog.replace("\"categorie\": [\"Conocerla\"],", "").replace("files/numero2.jpg", "x.jpg"));
        ActivityMain activity = Kiosk.launch();
        assertEquals(3, activity.managerMagazines.getCatalog().size());
        // The failed cover leaves no file behind, and the other covers and issues still load.
        assertFalse(new File(activity.getFilesDir(), "portadas/numero2.jpg").exists());
    }

    @Test
    public void emptyCatalogShowsCatalogNotFoundOnTheCatalogScreen() throws Exception {
        // An empty JSON array is a valid catalog that has no issues.
        serveCatalog("[]");
        ActivityMain activity = Kiosk.launch();
        assertEquals(0, activity.adapterCatalog.getCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The choose_value alert shows on the activity itself, as its base context proves, and its
        // positive button only dismisses it.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.choose_value), shadowOf(dialog).getMessage().toString());
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
