package com.pelriro;

import android.widget.Button;
import android.widget.TextView;

import es.itbook.rockaxis.R;

import java.io.File;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import publisher.PublisherServer;

/**
 * Starts the app as a user would: the publisher's stub server (unless one already runs), then
 * ActivityMain in Robolectric, and prints the catalog it shows. Not part of the test run:
 * mvn test -Dtest=StartCatalog (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartCatalog {

    @Test
    public void showCatalog() throws Exception {
        PublisherServer server = null;
        try {
            server = new PublisherServer(PublisherServer.PORT, new File("stubs/server"));
            server.start();
        } catch (BindException alreadyRunning) {
            server = null;
        }
        ActivityMain activity = Kiosk.launch();
        System.out.println("Catalog from " + activity.getString(R.string.urlInfoExtendida)
                + activity.getString(R.string.base64EncodedPublicKey) + ":");
        for (int i = 0; i < activity.adapterCatalog.getCount(); i++) {
            android.view.View row = Kiosk.row(activity, i);
            TextView title = row.findViewById(R.id.caja_cat_btn_info);
            if (title.getVisibility() == android.view.View.VISIBLE) {
                System.out.println("  " + title.getText() + " | "
                        + ((TextView) row.findViewById(R.id.layout_row_library)).getText() + " | button: "
                        + ((Button) row.findViewById(R.id.caja_portada_lib)).getText());
            }
        }
        if (server != null) {
            server.stop();
        }
    }
}
