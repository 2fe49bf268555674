/*
 * Starts a Wi-Fi-only DownloadManager download of a magazine's PDF and turns one list row into a
 * live progress display for it. The source URL is used as given, unless it contains
 * ".documentos.", in which case an S3 presigned GET URL is made from its bucket and last path
 * segment. If write-storage permission is missing, the row goes back to its idle look and
 * permission is requested; nothing is enqueued. Otherwise the queue id goes onto the magazine and
 * out in a broadcast, and a background thread polls the download and posts progress to the UI
 * thread. A shared preference entry then records the queue id with the file name.
 */
package com.pelriro;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import es.itbook.rockaxis.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class DownloadPDF {
    /**
     * Must be an Activity for the progress to be drawn and for the permission request, which casts
     * it to Activity.
     */
    Context context;
    Magazine magazine;
    View view;
    Utils utils;
    int REQUEST_CODE;
    CoversListener coversListener;

    public DownloadPDF(Context context, Magazine magazine, View view, CoversListener coversListener){
        this.context = context;
        this.magazine = magazine;
        this.view = view;
        this.utils = new Utils(context);
        this.coversListener = coversListener;
    }

    /**
     * row_static must hold the text, progress bar, two buttons and image that are looked up below.
     * Each call enqueues a separate download and starts its own polling thread.
     */
    public void startDownload(View row_static){

        final Resources res = context.getResources();
        final TextView percentage_text = row_static.findViewById(R.id.caja_cat_descripcion);
        final ProgressBar progressBar = row_static.findViewById(R.id.caja_cat_btn_desc);
        final Button botonCancelar = row_static.findViewById(R.id.caja_portada_lib);
        final Button botonInfo = row_static.findViewById(R.id.caja_lib_sombra);
        final ImageView spinnerImage = row_static.findViewById(R.id.caja_cat_titulo);

        // The row switches to its in-progress look before the permission check, and the
        // no-permission branch switches it back.
        progressBar.setProgressDrawable(res.getDrawable(R.drawable.tiled_background));
        percentage_text.setText("0 %");

        botonCancelar.setBackgroundResource(R.drawable.ic_colecciones);
        botonCancelar.setTextColor(Color.WHITE);
        botonCancelar.setText(R.string.accept);

        percentage_text.setVisibility(View.VISIBLE);
        botonInfo.setVisibility(View.INVISIBLE);
        botonCancelar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        spinnerImage.setVisibility(View.VISIBLE);

        String accesKey = "YOUR_AWS_ACCESS_KEY";

        String secretKey = "YOUR_AWS_SECRET_KEY";

        // The client is used only in the signing branch below; direct URLs never go through it.
        AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(accesKey, secretKey));
        s3Client.setEndpoint(context.getResources().getString(R.string.app_name));

        URL urlDescarga = null;

        // If the direct URL is malformed, the error is only printed and urlDescarga stays null, so
        // uriDescarga below is null too.
        if (!magazine.getUrl().contains(".documentos.")) {
            try {
                urlDescarga = new URL(magazine.getUrl());
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
        } else {
            GeneratePresignedUrlRequest presignedUrlRequest = new GeneratePresignedUrlRequest(getBucketName(magazine.getUrl()), magazine.getUrl().substring(magazine.getUrl().lastIndexOf("/") + 1), HttpMethod.GET);

            urlDescarga = s3Client.generatePresignedUrl(presignedUrlRequest);
        }

        // Taken once, before enqueueing, and used only to build the preference key at the end.
        Date fecha = new Date();

        final SharedPreferences prefer = context.getSharedPreferences(DownloadMagazines.PREF_DOWNLOADING,Context.MODE_PRIVATE);

        Uri uriDescarga = null;
        if(urlDescarga!=null) {
            uriDescarga = Uri.parse(urlDescarga.toString());
        }

        final DownloadManager downloadManager =
                (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uriDescarga);
        request.setMimeType("application/pdf");
        // Only Wi-Fi is allowed, so on other networks the download does not proceed.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        // Hidden from the system Downloads list, so this row is the user's only progress view.
        request.setVisibleInDownloadsUi(false);
        request.setTitle(context.getResources().getString(R.string.auth_google_play_services_client_facebook_display_name));
        request.setDescription(magazine.getTitle());

        // Without the permission the row is reset to its idle look and the download is not queued.
        // The user has to start it again once permission is granted.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            percentage_text.setVisibility(View.INVISIBLE);
            botonInfo.setVisibility(View.VISIBLE);

            botonCancelar.setText("");
            botonCancelar.setBackgroundResource(R.drawable.ic_clipboard);
            progressBar.setVisibility(View.INVISIBLE);
            spinnerImage.setVisibility(View.INVISIBLE);

            ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);

        }else{

            // Replaces every "jpg" in the name, not just the extension. For example, "n12.jpg"
            // becomes "n12.pdf".
            String fichero = magazine.getNamePDF().replace("jpg","pdf");
            // The same string resource names both the public folder and the notification title.
            request.setDestinationInExternalPublicDir("/"+context.getResources().getString(R.string.auth_google_play_services_client_facebook_display_name), fichero);

            final long queueId = downloadManager.enqueue(request);
            // The queue id is kept on the magazine. descarga_completada is IN_PROGRESS while
            // downloading and DOWNLOADED after completion or cancel.
            magazine.queueId = queueId;
            magazine.setDescarga_completada(Magazine.IN_PROGRESS);
            // Tells BroadcastService which file this queue id is, so it can save it when it ends.
            context.sendBroadcast(new Intent(ActivityMain.ACTION_PASA_DATOS)
                    .putExtra(ActivityMain.DIFUSION_NOMBRE_ZIP, fichero)
                    .putExtra(ActivityMain.DIFUSION_REFERENCIA, queueId));

            // A one-element array lets both the polling thread and the cancel click listener
            // change the same flag from inside anonymous classes.
            final boolean[] downloading = {true};

            // Polls the download manager until the download completes or is cancelled
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // STATUS_SUCCESSFUL, STATUS_FAILED or the cancel button end this loop. It
                    // queries again with no delay between passes.
                    while (downloading[0]) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(queueId);

                        Cursor cursor = downloadManager.query(q);
                        // If the query finds no row, for example after the entry was removed, the
                        // loop keeps querying until the flag is cleared.
                        if (cursor != null && cursor.moveToFirst()) {
                            long bytes_downloaded = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                            long bytes_total = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                downloading[0] = false;
                            }

                            // Percent is computed in long math. For example, 2,500,000 of
                            // 10,000,000 bytes gives 25. While the total is unknown it is 0.
                            final int dl_progress = bytes_total > 0 ? (int) ((bytes_downloaded * 100l) / bytes_total) : 0;

                            // This local shadows the field. Progress is drawn only when the owner
                            // is an Activity; otherwise the loop still runs without UI updates.
                            final Activity context;
                            if (DownloadPDF.this.context instanceof Activity){
                                context = (Activity)DownloadPDF.this.context;
                            } else{
                                context = null;
                            }

                            if (context != null) {
                                // inside main activity
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setProgress(dl_progress);

                                        // Sizes use 1,000,000 bytes per MB. For example, 2,500,000
                                        // of 10,000,000 bytes shows "2.5MB de" and "10.0MB".
                                        // Math.max turns a negative total into 0.0.
                                        percentage_text.setText(String.format("%.1fMB de\n%.1fMB", bytes_downloaded / 1000000f, Math.max(bytes_total, 0) / 1000000f));

                                        Log.d("Pogress ->", String.valueOf(dl_progress));
                                    }
                                });
                            }

                            statusMessage(cursor);
                            cursor.close();
                        } else if (cursor != null) {
                            cursor.close();
                        }

                        // The listener is set again on every pass. A click marks the magazine
                        // DOWNLOADED, removes the download from the manager, stops the loop and
                        // restores the idle look of the row.
                        botonCancelar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                magazine.setDescarga_completada(Magazine.DOWNLOADED);
                                downloadManager.remove(queueId);

                                downloading[0] = false;

                                botonInfo.setVisibility(View.VISIBLE);
                                percentage_text.setVisibility(View.INVISIBLE);
                                spinnerImage.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);

                                botonCancelar.setBackgroundResource(R.drawable.ic_clipboard);
                                botonCancelar.setText("");
                            }
                        });
                    }
                    // Success, failure and cancel all end here, leaving the state at DOWNLOADED.
                    magazine.setDescarga_completada(Magazine.DOWNLOADED);
                }
            }).start();

            // The key joins the Date's toString and the queue id with "&", and the value is the
            // file name that Utils derives from the magazine URL. Because the queue id is part of
            // the key, each download gets its own entry.
            SharedPreferences.Editor editor = prefer.edit();
            editor.putString( fecha.toString() + "&" + String.valueOf( queueId ), Utils.obtenerFileName(magazine.getUrl()));
            editor.apply();
        }
    }

    private String getBucketName(String url_revista){
        String bucket_name = url_revista.substring("http://".length());
        int finish_bucket_name = bucket_name.indexOf(".s3.amazonaws.com/");
        bucket_name = bucket_name.substring(0,finish_bucket_name);
        return bucket_name;
    }

    /**
     * Maps the cursor's current status column to a fixed English message. Any status not listed
     * falls to the default text.
     */
    private String statusMessage(Cursor c){
        String msg;

        switch(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))){
            case DownloadManager.STATUS_FAILED:
                msg = "Download failed!";
                break;

            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;

            case DownloadManager.STATUS_PENDING:
                msg = "Download pending!";
                break;

            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download complete!";
                break;

            default:
                msg = "Download is nowhere in sight";
                break;
        }
        return msg;
    }

    /**
     * Only logs a debug line when it receives a broadcast. As an inner class, it needs a
     * DownloadPDF instance to be created.
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("Download ", "tatatatatata");
        }
    }
}
