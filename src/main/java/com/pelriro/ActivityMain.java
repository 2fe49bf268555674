/*
 * Drives the main magazine catalog screen. onCreate picks a tablet or phone layout, starts
 * analytics, push and the catalog download, and wires a library button, a web button and four
 * category buttons. The static category and the instance flag volver decide what the grid shows
 * and whether the category panel or the grid is visible. Results come in through callback: a
 * finished catalog triggers inicializaCompras, which may query in-app billing for prices and
 * purchase state. Every path ends in refreshView, which rebuilds the grid adapter from
 * filterByCategory.
 */
package com.pelriro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.onesignal.OneSignal;
import com.pelriro.util.IabException;
import com.pelriro.util.IabHelper;
import com.pelriro.util.IabResult;
import com.pelriro.util.Inventory;
import com.pelriro.util.Purchase;
import com.pelriro.util.SkuDetails;

import es.itbook.rockaxis.R;

import java.util.ArrayList;

public class ActivityMain extends FragmentActivity implements CoversListener {

    public static final String NUEVA_DESCARGA =   "revistaNueva", DIFUSION_FIN = "finServicio", PREF_DESACARGANDO = "downloading";
    public static final String DIFUSION_NOMBRE_ZIP = "nombreZipRevistaDifusion";
    public static final String RELOAD = "recargaObjetosRevistas";
    public static final String DIFUSION_REFERENCIA = "referenciaRevistaDifusion";
    public static final String ACTION_PASA_DATOS = "es.itbook.pmclone2.PASA_DATOS";
    private Button descargas;
    private static final String TAG = "CatalogoActivity";
    /**
     * Static, so it is shared by every instance and outlives this activity. onCreate resets it to
     * "" and each category button overwrites it; filterByCategory calls equals on it, so it must
     * be non-null by then.
     */
    private static String category;
    /**
     * Read in onResume: when true, the grid is rebuilt with last_search each time the activity
     * comes back to the foreground.
     */
    private static boolean shouldRefresh;
    PDFBroadcastReceiver pdfBroadcastReceiver;
    public ManagerMagazines managerMagazines;
    private ImageView banner;
    public  GridView gridView;
    public ListAdapterCatalog adapterCatalog;
    private LinearLayout categorias;
    /**
     * True while the category panel is visible and the grid hidden, false after a category button
     * has shown the grid. The library button and onKeyDown both branch on it to decide between
     * their normal action and going back to the panel.
     */
    private boolean volver;
    /**
     * Stays null until inicializaCompras runs with the store flag on; refreshView passes it to the
     * adapter either way.
     */
    private IabHelper mHelper;
    /**
     * A single list reused for every filter: filterByCategory clears and refills it, so each
     * adapter built by refreshView holds this same instance.
     */
    ArrayList<Magazine> array_to_show = null;
    /**
     * Last filter string given to refreshView, replayed by onResume and by the OK button of the
     * no-results dialog.
     */
    public String last_search = "";
    Utils utils;


    public static void setCategory(String categoria) {
    	category = categoria;
    }

    public static String getCategory() {
    	return category;
    }

    public static boolean isShouldRefresh() {
        return shouldRefresh;
    }

    public static void setShouldRefresh(boolean shouldRefresh) {
        ActivityMain.shouldRefresh = shouldRefresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen starts on the category panel, so the library button first opens the library
        // rather than acting as back.
        volver = true;
        //Flurry
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, getResources().getString(R.string.format_currently_not_supported));
        //Onesignal
        OneSignal.startInit(this).init();
        utils = new Utils(ActivityMain.this);
        // The view ids looked up below are read from whichever layout is chosen here, so both
        // layouts must define all of them.
        if (utils.isTablet()) {
            setContentView(R.layout.activity_main_tablet);
        } else {
            setContentView(R.layout.activity_main_movil);
        }
        gridView = findViewById(R.id.iv_banner);
        categorias = findViewById(R.id.catalogo);
        banner = findViewById(R.id.buscar);
        descargas = findViewById(R.id.library_button);
        // Each touch listener here dims its view to half opacity on ACTION_DOWN and acts on
        // ACTION_UP. Returning false leaves the event unconsumed, so the view's own touch handling
        // still runs.
        descargas.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:

                        v.setAlpha(1.0f);
                        // With the panel showing, this opens LibraryActivity; with the grid
                        // showing, the same button restores the panel's text, banner and
                        // visibility and sets volver back to true.
                        if (volver == true) {
                            Intent intent = new Intent(ActivityMain.this, LibraryActivity.class);
                            // The result comes back through onActivityResult, which only passes it
                            // on when the store flag is set.
                            startActivityForResult(intent, 1);
                        } else {
                            descargas.setText(getResources().getString(R.string.YOUR_APP_ID));
                            banner.setImageResource(R.drawable.android);
                            categorias.setVisibility(View.VISIBLE);
                            gridView.setVisibility(View.INVISIBLE);
                            volver = true;
                        }
                        break;
                }
                return false;
            }
        });
        ImageButton web = findViewById(R.id.web);
        web.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);

                        // The same resource string is used twice: first to try opening an
                        // installed app through Utils.openApp, then, if that returns false, parsed
                        // as a URI and opened with ACTION_VIEW.
                        boolean isInstalled = Utils.openApp(getBaseContext(), getResources().getString(R.string.usuario));
                        if (isInstalled != true) {
                            Uri url = Uri.parse(getResources().getString(R.string.usuario));
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                        }
                        break;
                }
                return false;
            }
        });

        // The manager must exist before the download starts, since DownloadMagazines is given it
        // along with this activity, passed as two separate arguments.
        managerMagazines = new ManagerMagazines(this);
        DownloadMagazines downloadMagazines = new DownloadMagazines(ActivityMain.this, managerMagazines, ActivityMain.this);
        downloadMagazines.startCatalogDownload();
        array_to_show = new ArrayList<Magazine>();
        // Needs utils and gridView, both assigned above.
        setNumColumns();
        // An empty category is not "All", but every category string contains "", so the first
        // filter keeps all magazines regardless of category.
        setCategory("");


        ImageButton conocerla = findViewById(R.id.splash);
        conocerla.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        descargas.setText(getResources().getString(R.string.no_items));
                        // Each category button repeats one sequence: set the static category, pick
                        // a tablet or phone banner, swap panel and grid, rebuild with an empty
                        // search and set volver to false. The empty search means filterByCategory
                        // never opens the no-results dialog from here.
                        setCategory("conocerla");
                        if(utils.isTablet())
                            banner.setImageResource(R.drawable.btn_bloqueado_celda);
                        else
                            banner.setImageResource(R.drawable.borrar);
                        categorias.setVisibility(View.INVISIBLE);
                        gridView.setVisibility(View.VISIBLE);
                        refreshView("");
                        volver=false;
                        break;
                }
                return false;
            }
        });

        ImageButton vivirla = findViewById(R.id.splash_img);
        vivirla.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        descargas.setText(getResources().getString(R.string.no_items));
                        // Same sequence as the previous button, with the category "vivirla".
                        setCategory("vivirla");
                        if(utils.isTablet())
                            banner.setImageResource(R.drawable.button);
                         else
                            banner.setImageResource(R.drawable.busy);
						categorias.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.VISIBLE);                        
						refreshView("");
						volver=false;
                        break;
                }
                return false;
            }
        });
       
        ImageButton sentirla = findViewById(R.id.gridviewcatalog);
        sentirla.setOnTouchListener(new View.OnTouchListener() {            
        	public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {                	
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);                        
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        descargas.setText(getResources().getString(R.string.no_items));
						// Same sequence again, with the category "sentirla".
						setCategory("sentirla");
						if(utils.isTablet())
							banner.setImageResource(R.drawable.btn_ver_celda);
						else
							banner.setImageResource(R.drawable.btn_vacio_celda);
						categorias.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.VISIBLE);
						refreshView("");
						volver=false;
                        break;
                }
                
                return false;
            }
        });
       
        ImageButton news = findViewById(R.id.main_audio_view);
        news.setOnTouchListener(new View.OnTouchListener() {            
        	public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {                	
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        descargas.setText(getResources().getString(R.string.no_items));
						// Same sequence again, with the category "cvnews".
						setCategory("cvnews");
						if(utils.isTablet())
							banner.setImageResource(R.drawable.btn_info_celda);  
                        else
							banner.setImageResource(R.drawable.btn_descargar_celda);  
                        categorias.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.VISIBLE);
                        refreshView("");
						volver=false;
                        break;
                }
                
                return false;

            }
        });
        
        // Started on every onCreate, so recreating the activity starts the service again.
        Intent msgIntent = new Intent(this, BroadcastService.class);
        startService(msgIntent);

        final RelativeLayout splash= findViewById(R.id.now_playing_text);

        // The Handler is created on the main thread in onCreate, so the splash overlay is hidden
        // on the UI thread 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               splash.setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same resource key as FlurryAgent.init in onCreate; paired with onEndSession in
        // onPause.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.format_currently_not_supported));
        // A new receiver is created on every resume and kept in the field, so onPause unregisters
        // exactly the instance registered here.
        pdfBroadcastReceiver = new PDFBroadcastReceiver();
        pdfBroadcastReceiver.setListener(this);
        IntentFilter iff = new IntentFilter(MyIntentService.ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(pdfBroadcastReceiver, iff);
        if (isShouldRefresh()) {
            refreshView(last_search);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlurryAgent.onEndSession(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pdfBroadcastReceiver);
    }

    /**
     * Landscape gives 2 columns and portrait 1, and utils.isBig() overrides both to 2. A phone in
     * portrait where isBig is false gets 1; any device where isBig is true gets 2 in either
     * orientation.
     */
    private void setNumColumns() {
        int num_columns;
         
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            num_columns = 2;
        else
            num_columns = 1;

        if(utils.isBig())
            num_columns = 2;


        gridView.setNumColumns(num_columns);


    }

    /**
     * Opened by filterByCategory only when a non-empty search matches nothing.
     */
    public void noItems(){

        AlertDialog.Builder zeroItems = new AlertDialog.Builder(this);

        zeroItems.setTitle(getResources().getString(R.string.txt_button_done));
        // Setzt die Icons:

        zeroItems.setIcon(android.R.drawable.ic_dialog_alert);
        // Setzt den Button
        zeroItems.setNegativeButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    // OK reruns the search held in last_search. When that is empty, the dialog
                    // cannot reopen itself.
                    public void onClick(DialogInterface dialog, int which) {
                        refreshView(last_search);
                    }
                });
        // Zeigt die AlertBox
        zeroItems.show();

    }

    /**
     * Every call stores the search, builds a fresh adapter over the refilled shared list and
     * replaces the grid's adapter. Because filterByCategory runs inside this call, a failed
     * non-empty search can open the dialog while the grid is being rebuilt.
     */
    public void refreshView(String busqueda) {

        last_search = busqueda;
        gridView = findViewById(R.id.iv_banner);
        adapterCatalog = new ListAdapterCatalog(this, R.layout.row_grid, filterByCategory(busqueda), utils, mHelper,this);
        gridView.setAdapter(adapterCatalog);
    }

    /**
     * The category test is a case-insensitive substring check on getCategorie().toString(),
     * skipped when the category is exactly "All" (case-sensitive). The search matches on title or
     * number description, and an empty search matches everything. For example, with category
     * "vivirla" and search "Rock", a magazine whose category text contains "VIVIRLA" and whose
     * title contains "rock" is kept.
     */
    private ArrayList<Magazine> filterByCategory(String busqueda) {

        // Clearing the shared list here also empties the list behind the adapter that is currently
        // shown.
        array_to_show.clear();

        for (Magazine magazine : managerMagazines.getCatalog()) {
            String aux_categoria = getCategory();
            if (category.equals("All")) {
                if (magazine.getTitle().toLowerCase().contains(busqueda.toLowerCase())
                        || busqueda.equals("")
                        || magazine.getNumberDescription().toLowerCase().contains(busqueda.toLowerCase())) {
                    array_to_show.add(magazine);

                }
            } else {
                if (magazine.getCategorie().toString().toLowerCase().contains(aux_categoria.toLowerCase())) {
                    if (magazine.getTitle().toLowerCase().contains(busqueda.toLowerCase())
                            || busqueda.equals("")
                            || magazine.getNumberDescription().toLowerCase().contains(busqueda.toLowerCase())) {
                        array_to_show.add(magazine);

                    }
                }
            }
        }
        // An empty search with no matches returns the empty list silently; only a non-empty search
        // that finds nothing opens the dialog.
        if(array_to_show.size()==0 && busqueda.equals("")==false){

            noItems();

        }
        return array_to_show;
    }

    /**
     * Listener de cambio de configuración
     */
    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
        // Android calls this instead of recreating the activity only for changes the manifest
        // lists under configChanges. The column count is then recomputed from the new orientation.
        setNumColumns();

    }

    /**
     * Branches on the result string: an exact "catalog_download" starts billing setup, any string
     * containing "magazine_download" marks matching magazines as downloaded, and an exact
     * "progreso" counts one downloaded cover. Any other string does nothing.
     */
    public void callback(String result) {
        if (result.equals("catalog_download")) {
            inicializaCompras();

        } else if (result.contains("magazine_download")) {

            for (Magazine magazine : managerMagazines.getCatalog()) {
                // Removing "jpg" from a name such as "issue12.jpg" leaves "issue12.", so a result
                // like "magazine_download issue12.pdf" matches it. adapterCatalog must already
                // exist, meaning refreshView has run at least once.
                if (result.contains(magazine.getNamePDF().replace("jpg", ""))) {
                    magazine.setDownloaded(true);
                    adapterCatalog.notifyDataSetChanged();
                }
            }

        }else if(result.equals("progreso")){

            managerMagazines.portadas_descargadas++;

            // Equality rather than a greater-or-equal test rebuilds the grid once. With
            // total_portadas 5, only the fifth "progreso" refreshes; a sixth would not.
            if(managerMagazines.total_portadas == managerMagazines.portadas_descargadas) {

                refreshView("");
            }

        }

    }

    @Override
    public void onBackPressed() {
 
    	// With false, the task is sent to the background only when this activity is the root of
    	// its task; the activity is not finished.
    	moveTaskToBack(false);
 
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean value = false;

        // While the grid is shown, any key, not only Back, restores the category panel; returning
        // false reports the key as unhandled.
        if(volver == false){
            descargas.setText(getResources().getString(R.string.YOUR_APP_ID));
            banner.setImageResource(R.drawable.android);
            categorias.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            volver=true;

        }else{

                // On the category panel, Back sends the whole task to the background whether or
                // not this activity is its root, and the key is consumed.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    moveTaskToBack(true);
                    value = true;

                }else {
                value = super.onKeyDown(keyCode, event);
            }
        }
        return value;
    }

    /**
     * With the store flag off, the grid is built at once and no billing helper is created. With it
     * on, the grid is built only after IabHelper setup finishes. A failed guard check or an
     * exception while creating the helper is caught by the outer catch and only logged, so the
     * grid is then left unrebuilt.
     */
    public void inicializaCompras() {
        if (getResources().getBoolean(R.bool.tiendaActiva) == false) {
            Log.d("inicializaCompras", "Crea crearCatalogo si la tienda NO esta activa");
            refreshView("");
        } else {
            try {
                String base64EncodedPublicKey = getResources().getString(R.string.bienvendio);

                // Both guards throw into the catch at the end of this method, which logs and
                // returns without calling refreshView.
                if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
                    throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
                }
                if (getPackageName().startsWith("com.example")) {
                    throw new RuntimeException("Please change the sample's package name! See README.");
                }

                Log.d(TAG, "Creating IAB helper.");
                mHelper = new IabHelper(this, base64EncodedPublicKey);

                Boolean debugLoggin = getResources().getBoolean(R.bool.debugLogging);
                mHelper.enableDebugLogging(debugLoggin);

                Log.d("inicializaCompras", "Starting setup.");
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {


                        Log.d("inicializaCompras", "Setup finished.");
                        Log.d(TAG, "Setup successful. Querying inventory.");

                        // Collects the SKU of each magazine that has a non-empty product
                        // identifier. A null identifier throws NullPointerException, which ends
                        // the loop early; the SKUs gathered so far are still queried.
                        ArrayList<String> all_products_list = new ArrayList<String>();
                        try {
                            for (Magazine aCatalog : managerMagazines.getCatalog()) {
                                if (aCatalog != null) {
                                    if (aCatalog.getProductIdentifier().length() != 0) {
                                        all_products_list.add(aCatalog.getProductIdentifier());


                                    }
                                }

                            }
                        } catch (NullPointerException x) {
                            x.printStackTrace();
                        }

                        try {
                            // The true argument asks for SKU details as well as purchases, so
                            // prices can be read from the returned Inventory.
                            Inventory inv = mHelper.queryInventory(true, all_products_list);

                            for (Magazine aCatalog : managerMagazines.getCatalog()) {
                                if (aCatalog != null) {
                                    if (aCatalog.getProductIdentifier().length() != 0) {
                                        String productIdentifier = aCatalog.getProductIdentifier().toLowerCase();
                                        SkuDetails skuDetails = inv.getSkuDetails(productIdentifier);

                                        // A magazine whose SKU gets no details back keeps its
                                        // previous price and purchase flag.
                                        if (skuDetails != null) {
                                            aCatalog.setPrice(skuDetails.getPrice());
                                            Purchase haspurchase = inv.getPurchase(aCatalog.getProductIdentifier());

                                            if (haspurchase == null) {
                                                aCatalog.setPurchased(false);
                                            } else {
                                                aCatalog.setPurchased(true);
                                            }
                                        }
                                    } else {
                                        // An empty product identifier is treated as a free issue:
                                        // it is marked purchased with price "0" and never queried.
                                        aCatalog.setPurchased(true);
                                        aCatalog.setPrice("0");
                                        Log.d("inicializaCompras", "Entra al haspurchase GRATUITA");
                                    }
                                }
                            }
                        } catch (IabException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            Log.w("inicializaCompras", "Excepcion capturada: " + e.getMessage());
                        }

                        // Runs after the query whether it succeeded or threw, so the grid always
                        // reflects whatever prices were set.
                        refreshView("");
                    }
                });

            } catch (Exception e) {
                Log.w("inicializaCompras", "Error en descargaFichero: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With the store flag off, every activity result is ignored, including request code 1 from
        // LibraryActivity. With it on, mHelper must have been created by inicializaCompras before
        // a result arrives.
        if (getResources().getBoolean(R.bool.tiendaActiva)) {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app
                // billing...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }
}
