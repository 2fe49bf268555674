/*
 * Robolectric tests of issue downloads from the catalog screen, with the test playing Android's
 * download service. Shadows give each new download an unknown size and allow legacy public
 * folders, a content provider serves each finished file by its id, and complete() writes a file,
 * marks it done and sends the completion broadcast. Each test grants storage when it needs it,
 * taps a row's button, then checks the queued request, the row's progress and state, and where the
 * issue ends up under files/. After each test every request still pending is completed, so the
 * app's polling ends before the server stops.
 */
package com.pelriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.pelriro.util.IabHelper;

import es.itbook.rockaxis.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/** The test plays Android's download service: it grants storage, moves requests on and serves their files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadPDFTest.DeviceDownloadManager.class, DownloadPDFTest.LegacyStorageRequest.class})
public class DownloadPDFTest {

    /**
     * Like a device: the size of a new download is unknown (-1) until it is told, and its cursor
     * reads the size columns with getInt too.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // A size of -1 is what the app sees until a test sets the total, so its progress
            // display must handle an unknown size.
            shadowOf(request).setTotalSize(-1);
            return super.enqueue(request);
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Only the status column keeps getInt; the other columns are read as long and
                    // narrowed, so sizes such as 10000000 come through getInt as on a device.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    /** An app that targets SDK 28 keeps legacy storage, where any public folder may be the destination. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Creates the folder under external storage and points the request there, as a
            // legacy-storage device allows.
            File folder = new File(Environment.getExternalStorageDirectory(), dirType);
            folder.mkdirs();
            setDestinationFromBase(folder, subPath);
            // Returns the real request so the builder calls can chain.
            return request;
        }
    }

    /** The downloads provider: serves a download's file where its request put it. */
    public static class Downloads extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The download id is the URI's last segment; its request gives the destination path,
            // which is opened read-only.
            DownloadManager.Request request = shadowOf((DownloadManager) getContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(Long.parseLong(uri.getLastPathSegment()));
            return ParcelFileDescriptor.open(new File(shadowOf(request).getDestination().getPath()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only openFile is used; the other members do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private ActivityMain activity;
    private ShadowDownloadManager downloads;

    @Before
    public void startApp() throws Exception {
        // The locale is reset so text checks don't depend on what an earlier test set.
        Locale.setDefault(Locale.ENGLISH);
        Kiosk.serve();
        app = RuntimeEnvironment.getApplication();
        // Registered under the authority downloads before launch, so the app can open finished
        // files through it.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        activity = Kiosk.launch();
        // BroadcastService is created and started with no flags and start id 1.
        Robolectric.buildService(BroadcastService.class).create().startCommand(0, 1);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Ends every download still polled, so no polling thread outlives the test. */
    @After
    public void endDownloads() throws Exception {
        // Ids 0 to 9 cover every request these tests queue; each one is marked successful.
        for (long id = 0; id < 10; id++) {
            if (downloads.getRequest(id) != null) {
                shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
        }
        // Waits until no issue is IN_PROGRESS, that is, until the app has seen every download end.
        Kiosk.waitUntil(() -> activity.managerMagazines.getCatalog().stream().noneMatch(m -> m.getDescarga_completada() == Magazine.IN_PROGRESS));
        Kiosk.stopServer();
    }

    private static Button button(View row) {
        return row.findViewById(R.id.caja_portada_lib);
    }

    private Magazine issue(int position) {
        return activity.managerMagazines.getCatalog().get(position);
    }

    private ShadowDownloadManager.ShadowRequest request(Magazine magazine) {
        return shadowOf(downloads.getRequest(magazine.queueId));
    }

    /** Writes the file where the request points, marks it done and tells the app, as Android would. */
    private void complete(Magazine magazine, byte[] content) throws Exception {
        File destination = new File(request(magazine).getDestination().getPath());
        destination.getParentFile().mkdirs();
        Files.write(destination.toPath(), content);
        request(magazine).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Cleared first, so the wait below passes only once the app has handled this completion
        // and not on a flag left from before.
        magazine.setDownloaded(false);
        // The completion broadcast carrying the download id, as DownloadManager sends it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, magazine.queueId));
        Kiosk.waitUntil(magazine::isDownloaded);
    }

    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry's content is the bytes of its own name, enough to tell the files
                // apart.
                zip.write(entry.getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void freeIssueDownloadsIsSavedAndOpens() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View row = Kiosk.row(activity, 3);
        button(row).performClick();

        Magazine magazine = issue(3);
        ShadowDownloadManager.ShadowRequest request = request(magazine);
        // The free issue numero1 comes from the local server over Wi-Fi only, hidden from the
        // downloads UI, to its device path.
        assertEquals("http://localhost:8765/files/numero1.pdf", request.getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertFalse(request.getVisibleInDownloadsUi());
        assertEquals("Rockaxis", request.getTitle().toString());
        assertEquals(magazine.getPathOnDevice(), request.getDestination().getPath());
        // While it downloads, the button reads Cancelar and the row's title view shows.
        assertEquals("Cancelar", button(row).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.caja_cat_titulo).getVisibility());
        // The downloading preferences hold the issue name while it is under way and are emptied at
        // completion.
        assertEquals("numero1", app.getSharedPreferences("downloading", 0).getAll().values().iterator().next());

        // Progress is shown in MB of 1,000,000 bytes with one decimal: 2500000 of 10000000 gives
        // "2.5MB de\n10.0MB"; the row is updated by polling, hence the wait.
        request.setTotalSize(10000000);
        request.setBytesSoFar(2500000);
        TextView percent = row.findViewById(R.id.caja_cat_descripcion);
        Kiosk.waitUntil(() -> percent.getText().toString().startsWith("2.5MB"));
        assertEquals("2.5MB de\n10.0MB", percent.getText().toString());

        // After completion the same bytes appear in files/Dir_numero1, the folder
        // DataService.getCarpeta names for numero1.pdf.
        complete(magazine, "%PDF-1.4".getBytes());
        assertArrayEquals("%PDF-1.4".getBytes(),
                Files.readAllBytes(new File(app.getFilesDir(), "Dir_numero1/numero1.pdf").toPath()));
        assertTrue(app.getSharedPreferences("downloading", 0).getAll().isEmpty());
        View done = Kiosk.row(activity, 3);
        assertEquals(R.drawable.ic_dir, shadowOf(button(done).getBackground()).getCreatedFromResId());
        // A saved issue opens in MuPDFActivity with ACTION_VIEW on its device path.
        button(done).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(magazine.getPathOnDevice(), open.getData().getPath());
    }

    @Test
    public void withoutStoragePermissionNothingIsQueuedAndItIsAsked() {
        View row = Kiosk.row(activity, 3);
        button(row).performClick();
        // Without WRITE_EXTERNAL_STORAGE the tap queues nothing, asks for the permission and
        // leaves the row idle.
        assertEquals(0, downloads.getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", button(row).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.caja_cat_btn_desc).getVisibility());
    }

    @Test
    public void cancelOrFailureEndsTheDownloadAndMakesTheRowIdle() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View row = Kiosk.row(activity, 3);
        View.OnClickListener tapToDownload = shadowOf(button(row)).getOnClickListener();
        button(row).performClick();
        // The button gets a new listener once the download starts, so its next click cancels.
        Kiosk.waitUntil(() -> shadowOf(button(row)).getOnClickListener() != tapToDownload);
        assertNotSame(tapToDownload, shadowOf(button(row)).getOnClickListener());

        button(row).performClick();
        // Cancelling removes the request from the manager and hides the progress, and the issue
        // goes back to DOWNLOADED.
        assertEquals(0, downloads.getRequestCount());
        assertEquals("", button(row).getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.caja_cat_descripcion).getVisibility());
        Kiosk.waitUntil(() -> issue(3).getDescarga_completada() == Magazine.DOWNLOADED);
        assertEquals(Magazine.DOWNLOADED, issue(3).getDescarga_completada());

        // A failed status with no broadcast is still noticed by polling and ends in the same
        // state.
        button(Kiosk.row(activity, 3)).performClick();
        request(issue(3)).setStatus(DownloadManager.STATUS_FAILED);
        Kiosk.waitUntil(() -> issue(3).getDescarga_completada() == Magazine.DOWNLOADED);
        assertEquals(Magazine.DOWNLOADED, issue(3).getDescarga_completada());
    }

    @Test
    public void zipIsUnpackedInItsFolderUnlessAnEntryOrItsNameLeavesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Magazine magazine = issue(1);
        button(Kiosk.row(activity, 1)).performClick();
        // An ACTION_PASA_DATOS broadcast gives this download id a file name whose directory parts
        // lead out of files/.
        app.sendBroadcast(new Intent(ActivityMain.ACTION_PASA_DATOS)
                .putExtra(ActivityMain.DIFUSION_NOMBRE_ZIP, "../../fuera.pdf")
                .putExtra(ActivityMain.DIFUSION_REFERENCIA, magazine.queueId));
        // The second entry of the zip would be written outside the issue's folder.
        complete(magazine, zip("numero3.pdf", "../fuera.txt"));
        // Only the last part of the name is kept, so the copy lands at files/Dir_fuera/fuera.pdf
        // and not two levels up.
        Kiosk.waitUntil(() -> new File(app.getFilesDir(), "Dir_fuera/fuera.pdf").exists());
        assertFalse(new File(app.getFilesDir().getParentFile(), "fuera.pdf").exists());
        // The zip is kept whole in Dir_numero3 and not unpacked: since one entry leaves the
        // folder, neither entry is written.
        assertTrue(new File(app.getFilesDir(), "Dir_numero3/numero3.zip").exists());
        assertFalse(new File(app.getFilesDir(), "fuera.txt").exists());
        assertFalse(new File(app.getFilesDir(), "Dir_numero3/numero3.pdf").exists());

        button(Kiosk.row(activity, 1)).performClick();
        // The real issue archive unpacks fully, including its videos subfolder.
        complete(magazine, Files.readAllBytes(new File("stubs/server/files/numero3.zip").toPath()));
        assertTrue(new File(app.getFilesDir(), "Dir_numero3/numero3.pdf").exists());
        assertTrue(new File(app.getFilesDir(), "Dir_numero3/videos/intro.txt").exists());
    }

    @Test
    public void documentosIssueIsFetchedThroughAPresignedS3Url() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        button(Kiosk.row(activity, 0)).performClick();
        // Issue 0's URL is presigned: it points at the local server, its path ends with the bucket
        // rockaxis.documentos and the key numero4.pdf, and it carries a v2 or v4 signature
        // parameter.
        Uri uri = request(issue(0)).getUri();
        assertTrue(uri.toString().startsWith("http://localhost:8765/"));
        assertTrue(uri.getPath().endsWith("rockaxis.documentos/numero4.pdf"));
        assertTrue(uri.getQueryParameterNames().toString(), uri.getQueryParameter("Signature") != null
                || uri.getQueryParameter("X-Amz-Signature") != null);
    }

    @Test
    public void paidIssueStartsThePurchaseFlowAndDownloadsOnlyWhenPaid() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Magazine paid = issue(2);
        button(Kiosk.row(activity, 2)).performClick();
        // A paid issue runs a purchase task first; when that ends without a paid answer, nothing
        // is purchased or queued.
        assertTrue(activity.adapterCatalog.mTaskIsRunning);
        Kiosk.waitUntil(() -> !activity.adapterCatalog.mTaskIsRunning);
        assertFalse(paid.getPurchased());
        assertEquals(0, downloads.getRequestCount());

        // Once IabHelper answers paid, the same tap marks the issue purchased and queues its own
        // URL.
        IabHelper.answerPaid(true);
        button(Kiosk.row(activity, 2)).performClick();
        assertTrue(activity.adapterCatalog.mTaskIsRunning);
        Kiosk.waitUntil(() -> downloads.getRequestCount() == 1);
        assertTrue(paid.getPurchased());
        assertEquals(paid.getUrl(), request(paid).getUri().toString());
    }
}
