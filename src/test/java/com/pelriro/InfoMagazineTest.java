package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import es.itbook.rockaxis.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoMagazineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        Kiosk.serve();
    }

    @After
    public void stopServer() {
        Kiosk.stopServer();
    }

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
        Kiosk.row(activity, 2).findViewById(R.id.caja_lib_sombra).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoMagazine.class.getName(), intent.getComponent().getClassName());

        ActivityMain.setShouldRefresh(true);
        InfoMagazine screen = Robolectric.buildActivity(InfoMagazine.class, intent).setup().get();
        TextView title = (TextView) screen.findViewById(R.id.PDFView);
        assertEquals("Rockaxis 2", title.getText().toString());
        assertEquals(24f, title.getTextSize(), 0.01f);
        assertEquals("Número 2: festivales", ((TextView) screen.findViewById(R.id.bar_find)).getText().toString());
        assertEquals("Festivales de verano: carteles, horarios y entrevistas.", info(screen));

        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(screen.isFinishing());
        assertFalse(ActivityMain.isShouldRefresh());
    }

    @Test
    public void unknownIssueOrABodyThatIsNotJsonLeavesTheInfoEmpty() throws Exception {
        assertEquals("", info(open("999")));
        File root = folder.newFolder();
        new File(root, "info").mkdir();
        Files.write(new File(root, "info/102.json").toPath(), "<html>error</html>".getBytes());
        Kiosk.serve(root);
        assertEquals("", info(open("102")));
    }
}
