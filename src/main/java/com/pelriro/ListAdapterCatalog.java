/*
 * Feeds a catalog grid from a list of Magazine objects and pads it with blank cells so the rows
 * fill out. Each entry shows a cover, title and description, plus a button whose look depends on
 * download state, price and purchase. Tapping the cover or the button goes through click, which
 * opens a PDF already on disk, starts an in-app purchase through IabHelper, or starts a
 * DownloadPDF. Before a purchase flow starts, click stores magazineToDownload and row_down, and
 * the purchase callback reads them to know which entry and row to download. mTaskIsRunning keeps a
 * second flow from launching until that callback clears it.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.flurry.android.FlurryAgent;
import com.pelriro.util.IabHelper;
import com.pelriro.util.IabResult;
import com.pelriro.util.Purchase;

import es.itbook.rockaxis.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ListAdapterCatalog extends ArrayAdapter<Magazine> {

    Utils utils;
    CoversListener coversListener;
    private IabHelper mHelper;
    /**
     * True from the moment click launches a purchase flow until the purchase callback runs; while
     * it is true, click launches no other flow.
     */
    public boolean mTaskIsRunning;
    /**
     * Recomputed on every getCount call: the number of blank padding cells placed after the real
     * entries.
     */
    int fillerCells;
    /**
     * Index into magazineArray of the entry that the purchase callback marks as purchased and
     * downloads.
     */
    public int magazineToDownload;

    public static final String IDE_INFO = "ide_info";
    private static final String PORTADA_INFO = "portada";
    public static final String TITULO_INFO = "titulo";
    public static final String TAMANO_TITULO_INFO = "tamanoLetraTitulo";
    public static final String DESCRIPCION_INFO = "descripcion";
    public static final String TAMANO_DESCRIPCION_INFO = "tamanoLetraDescripcion";
    public static final String TAMANO_INFO_INFO = "tamanoLetraInfo";

    private static final String TAG = "CatalogoActivity";
    /**
     * Request code handed to launchPurchaseFlow.
     */
    private static final int RC_REQUEST = 10001; // Some small number to work with
    private Context mContext;
    int layoutResourceId;
    ArrayList<Magazine> magazineArray = new ArrayList<>();
    /**
     * Row view handed to DownloadPDF after a successful purchase; click sets it just before the
     * flow starts.
     */
    View row_down;

    public ListAdapterCatalog(Context mContext, int layoutResourceId,
                              ArrayList<Magazine> catalog, Utils utils, IabHelper mHelper, CoversListener coversListener) {
        super(mContext, layoutResourceId, catalog);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        // Keeps the same list reference given to super, so changes the caller makes to that list
        // show up here on the next getCount.
        this.magazineArray = catalog;
        this.utils = utils;
        this.mHelper = mHelper;
        this.mTaskIsRunning = false;
        this.row_down = null;
        this.coversListener = coversListener;
    }

    /**
     * Keeps a row's child views in the row's tag, so a recycled row reuses them instead of finding
     * them again.
     */
    static class RecordHolder {
        TextView txtTitle, txtDescription, txtPercent;
        ProgressBar progressBar;
        Bitmap bitmap;
        ImageView coverImage, spinnerImage, shadowImage;
        Button downloadButton, infoButton;
    }

    @Override
    public int getCount() {
        // Pads the grid. On a tablet with fewer than 8 entries it pads to 8 cells; otherwise,
        // below 2 entries it pads to 2; on a tablet with an odd count of 8 or more it adds one
        // cell. For example, a tablet with 3 entries gets 5 fillers, a phone with 1 gets 1, a
        // tablet with 9 gets 1 (10 cells) and a phone with 5 gets none.
        fillerCells = 0;
        if (utils.isTablet() == true && magazineArray.size() < 8) {
            fillerCells = 8 - magazineArray.size();
        } else if (magazineArray.size() < 2) {
            fillerCells = 2 - magazineArray.size();
        } else if (magazineArray.size() % 2 != 0 && utils.isTablet() == true) {
            fillerCells = 1;
        }

        // An empty catalog yields zero cells rather than a grid of blanks, overriding the tablet
        // padding of 8.
        if (magazineArray.size() == 0) fillerCells = 0;
        return magazineArray.size()+fillerCells;
    }

    @Override
    public Magazine getItem(int pos) {
        // Always null; getView reads entries straight from magazineArray by position.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

	@Override
    public View getView(int position, View row, ViewGroup parent)
    {
        final RecordHolder holder;

        // Views are inflated and looked up only for a new row; a recycled row brings its holder
        // back through getTag.
        if(row==null)
        {
            LayoutInflater inflater=((Activity)mContext).getLayoutInflater();
            row=inflater.inflate(layoutResourceId,parent,false);

            holder=new RecordHolder();
            holder.txtTitle=row.findViewById(R.id.caja_cat_btn_info);
            holder.spinnerImage=row.findViewById(R.id.caja_cat_titulo);
            holder.txtDescription=row.findViewById(R.id.layout_row_library);
            holder.bitmap=BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sombra);
            holder.coverImage=row.findViewById(R.id.caja_cat_progress);
            holder.progressBar=row.findViewById(R.id.caja_cat_btn_desc);

            holder.downloadButton=row.findViewById(R.id.caja_portada_lib);
            holder.infoButton=row.findViewById(R.id.caja_lib_sombra);

            holder.txtPercent=row.findViewById(R.id.caja_cat_descripcion);
            holder.shadowImage=row.findViewById(R.id.caja_cat_cortina);
            row.setTag(holder);
        }
        else
        {
            holder=(RecordHolder)row.getTag();
        }

        // Positions past the last entry are filler cells, and the else branch hides every view in
        // them.
        if (position < magazineArray.size()) {

            Magazine magazine = magazineArray.get(position);

            // The cover file name is the URL's last path segment with its extension swapped for
            // .jpg, so ".../issues/n12.pdf" gives "n12.jpg". If there is no dot after the last
            // slash, substring throws.
            String cover_name = magazine.getUrl().substring(magazine.getUrl().lastIndexOf("/") + 1, magazine.getUrl().lastIndexOf(".")) + ".jpg";

            // The edition date must be epoch milliseconds written as digits, or Long.parseLong
            // throws NumberFormatException.
            long editionMillis = Long.parseLong(magazine.getEditionDate());
            final Calendar cal = Calendar.getInstance(Locale.FRANCE);
            cal.setTimeInMillis(editionMillis);

            holder.txtTitle.setText(magazine.getTitle());

            holder.txtDescription.setText(editDescription(magazine.getNumberDescription()));
            holder.coverImage.setImageBitmap(loadCover(cover_name));
            // Every view's visibility is reset on each bind, because a recycled row may still
            // carry the state of another entry or of a filler cell.
            holder.txtPercent.setVisibility(View.INVISIBLE);
            holder.spinnerImage.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);

            holder.txtTitle.setVisibility(View.VISIBLE);
            holder.txtDescription.setVisibility(View.VISIBLE);
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.shadowImage.setVisibility(View.VISIBLE);

            holder.downloadButton.setVisibility(View.VISIBLE);

            //Check if exists the pdf on disk
            final File file_pdf = new File(magazine.getPathOnDevice());

            // Button state in priority order: a download in progress shows the percent, progress
            // and spinner views; a missing PDF shows a price, the free label or an icon; a PDF on
            // disk shows the ic_dir background with no text.
            if(magazine.getDescarga_completada() == Magazine.IN_PROGRESS) {
                holder.downloadButton.setBackgroundResource(R.drawable.ic_colecciones);
                holder.infoButton.setVisibility(View.INVISIBLE);
                holder.txtPercent.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.spinnerImage.setVisibility(View.VISIBLE);
                holder.downloadButton.setTextColor(Color.WHITE);
                holder.downloadButton.setText(R.string.accept);

            } else if( ! file_pdf.exists()) {

                //Use magazine price or clipboard icon if not active tienda
                if (magazine.getPrice() != null) {
                    // A purchased entry shows the gratis label when its price is "0" and the
                    // clipboard icon otherwise. An unpurchased entry shows gratis or the price
                    // text on the colecciones background.
                    if (magazine.getPurchased()) {
                        if(magazine.getPrice().equals("0")) {
                            holder.downloadButton.setBackgroundResource(R.drawable.ic_colecciones);
                            holder.downloadButton.setTextColor(Color.WHITE);
                            holder.downloadButton.setText(R.string.gratis);
                        } else {
                            holder.downloadButton.setBackgroundResource(R.drawable.ic_clipboard);
                            holder.downloadButton.setText("");
                        }
                    }  else {
                            holder.downloadButton.setBackgroundResource(R.drawable.ic_colecciones);
                            holder.downloadButton.setTextColor(Color.WHITE);
                        if (magazine.getPrice().equals("0")) {
                            holder.downloadButton.setText(R.string.gratis);
                        } else {
                            holder.downloadButton.setText(magazine.getPrice());
                        }
                   }
                } else {
                    // With no price, the tiendaActiva flag picks the background: clipboard when it
                    // is false, colecciones when it is true, both with empty text.
                    if ( ! mContext.getResources().getBoolean(R.bool.tiendaActiva)) {
                        holder.downloadButton.setBackgroundResource(R.drawable.ic_clipboard);
                        holder.downloadButton.setText("");
                    } else {
                        holder.downloadButton.setBackgroundResource(R.drawable.ic_colecciones);
                        holder.downloadButton.setText("");
                    }
                }
            } else {
                holder.downloadButton.setText("");
                holder.downloadButton.setBackgroundResource(R.drawable.ic_dir);
                holder.infoButton.setVisibility(View.INVISIBLE);
            }

            // This runs after the branches above, so isExtendedInfo decides the info button's
            // final visibility whatever they set.
            if(magazine.isExtendedInfo() == true) {
                holder.infoButton.setVisibility(View.VISIBLE);
            } else {
                holder.infoButton.setVisibility(View.INVISIBLE);
            }

            // Final copy so that the click listeners can capture the row.
            final View row_static = row;

            //Start download when click
            magazineToDownload = position;

            // Listeners are replaced on every bind, so a recycled row's cover and button act on
            // the entry the row now shows.
            holder.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(file_pdf, magazine, row_static);
                }
            });

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	click(file_pdf, magazine, row_static);
                }
            });

            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens InfoMagazine with the entry's id, title and description and three text
                    // sizes that utils scales from 24, 22 and 20; the cover extra is sent empty.
                    Intent intent = new Intent(mContext, InfoMagazine.class);
                    intent.putExtra(IDE_INFO, magazine.getIde());
                    intent.putExtra(PORTADA_INFO, "");
                    intent.putExtra(TITULO_INFO, magazine.getTitle());
                    intent.putExtra(TAMANO_TITULO_INFO, utils.getScaledTextSize(24));
                    intent.putExtra(DESCRIPCION_INFO, magazine.getNumberDescription());
                    intent.putExtra(TAMANO_DESCRIPCION_INFO, utils.getScaledTextSize(22));
                    intent.putExtra(TAMANO_INFO_INFO, utils.getScaledTextSize(20));
                    mContext.startActivity(intent);

                }
            });

        } else {
            // Filler cell: all content and buttons are hidden so the cell only takes up space.
            holder.txtTitle.setVisibility(View.INVISIBLE);
            holder.txtDescription.setVisibility(View.INVISIBLE);
            holder.coverImage.setVisibility(View.INVISIBLE);

            holder.txtPercent.setVisibility(View.INVISIBLE);
            holder.spinnerImage.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);

            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.infoButton.setVisibility(View.INVISIBLE);
            holder.shadowImage.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    /**
     * Looks in the app's files folder under portadas and returns null when the cover file is
     * missing, which leaves the ImageView blank.
     */
    private Bitmap loadCover(String cover_name){
        String pathPortada = mContext.getFilesDir() + "/portadas/" + cover_name;
        File imgFile = new File(pathPortada);
        Bitmap bitmap = null;
        if(imgFile.exists()){
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return bitmap;
    }

    /**
     * Starts MuPDFActivity with ACTION_VIEW, using the path parsed as a Uri for its data.
     */
    private void openMagazine(String pdfpath) {
        Uri uri = Uri.parse(pdfpath);

        Activity act = null;

        if(mContext instanceof Activity) {
            act = (Activity) mContext;
        }

        Intent intent = new Intent(act, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        mContext.startActivity(intent);
    }
    
    /**
     * Keeps only the text before the first ";hide;" marker, so "Issue 12;hide;extra" gives "Issue
     * 12"; text without the marker comes back whole.
     */
    private String editDescription(String description){
    	String split[] = description.split(";hide;");
    	return split[0];
    }

    /**
     * Does nothing while the entry's download is in progress. Otherwise it opens the PDF if it
     * exists, launches a purchase if the entry is unpurchased and tiendaActiva is on, and in any
     * other case starts a DownloadPDF and logs a Descarga_pdf event to Flurry with the PDF name.
     */
    public void click(File file_pdf, final Magazine magazine, View view_row){

        Activity act = null;


        if(mContext instanceof Activity) {
            act = (Activity) mContext;
        }

        if(magazine.getDescarga_completada() != Magazine.IN_PROGRESS) {
            if (file_pdf.exists()) {
                openMagazine(magazine.getPathOnDevice());
            } else if (!magazine.getPurchased() && mContext.getResources().getBoolean(R.bool.tiendaActiva)) {

                Log.d(TAG, "Launching purchase flow for infinite gas subscription .");
                String payload = "developerPayload";

                row_down = view_row;
                // Remember which magazine is being bought for the purchase callback
                int index = magazineArray.indexOf(magazine);
                // indexOf returns -1 for an entry not in the list, and in that case the previous
                // index is kept.
                if (index >= 0) magazineToDownload = index;

                Log.d("crearVistaRevista", "catalog[magazineActual]: " + magazine.getProductIdentifier());

                //Only launch if no purchase flow is already running
                if (!mTaskIsRunning) {
                    mHelper.launchPurchaseFlow(act, magazine.getProductIdentifier(), RC_REQUEST, mPurchaseFinishedListener, payload);
                    // Set only after the launch call returns; the purchase callback clears it.
                    mTaskIsRunning = true;
                }

            }else {

                DownloadPDF downloadPDF = new DownloadPDF(mContext, magazine, view_row, coversListener);
                downloadPDF.startDownload(view_row);

                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("Titulo_pdf", magazine.getNamePDF());
                FlurryAgent.logEvent("Descarga_pdf", articleParams);
            }
        }
    }

    /**
     * Every result clears the running flag so a new purchase can start. Only on success is the
     * recorded entry marked purchased and downloaded into row_down, logging the same event as a
     * direct download; a failure does nothing more.
     */
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    		= new IabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

    		mTaskIsRunning = false;

    		if (result.isSuccess()) {
    			//Now download the purchased magazine
    			magazineArray.get(magazineToDownload).setPurchased(true);

    			DownloadPDF downloadPDF = new DownloadPDF(mContext, magazineArray.get(magazineToDownload), row_down, coversListener);
    			downloadPDF.startDownload(row_down);

    			Map<String, String> articleParams = new HashMap<String, String>();
    			articleParams.put("Titulo_pdf", magazineArray.get(magazineToDownload).getNamePDF());
    			FlurryAgent.logEvent("Descarga_pdf", articleParams);

    		} 
    	}
    };
}
