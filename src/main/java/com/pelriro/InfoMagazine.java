/*
 * Shows a sized dialog-style screen with a magazine's title, description and an extended info
 * text. The title, description and their font sizes come from the launching intent. The extended
 * text is fetched as JSON from a resource URL with the intent's id appended. onCreate sizes the
 * box, then a background thread runs getAllData, which calls leerJSON, and posts the result to the
 * info view. Any touch closes the screen after clearing ActivityMain's refresh flag.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.itbook.rockaxis.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoMagazine  extends Activity {
	
	/*Debug*/
	private static final String TAG = "InfoMagazine";
	
	/**
	 * Extra keys that the launching code must use: the id string, title, description, and three
	 * float font sizes.
	 */
	public final static String IDE_INFO = "ide_info";	
	public final static String TITULO_INFO = "titulo";
	public final static String DESCRIPCION_INFO = "descripcion";
	public final static String TAMANO_INFO_INFO = "tamanoLetraInfo";
	public final static String TAMANO_TITULO_INFO = "tamanoLetraTitulo";
	public final static String TAMANO_DESCRIPCION_INFO = "tamanoLetraDescripcion";

	private RelativeLayout caja = null;
	private TextView info = null;
	private TextView titulo = null;
	private TextView descripcion = null;

	/**
	 * Set once from the intent. If that extra is absent it is null, and string concatenation then
	 * appends the text "null" to the URL.
	 */
	private String ide = "";
	/**
	 * Written by the worker thread and read in the runOnUiThread block it posts.
	 */
	private String text_info = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Allows everything on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

		Intent intento = getIntent();

		ide = intento.getStringExtra(IDE_INFO);

		setContentView(R.layout.info_magazine);

        caja = findViewById(R.id.descripcion_info_magazine);
		titulo = findViewById(R.id.PDFView);
		descripcion = findViewById(R.id.bar_find);
		info = findViewById(R.id.txt_find);
		
		// Must run after setContentView and the lookup of caja, because it resizes that view.
		escala();

		// A missing size extra falls back to 20, 18 or 16. setTextSize(float) reads these as
		// scaled pixels.
		titulo.setTextSize(intento.getFloatExtra(TAMANO_TITULO_INFO, 20));
		titulo.setText(intento.getStringExtra(TITULO_INFO));
		
		descripcion.setTextSize(intento.getFloatExtra(TAMANO_DESCRIPCION_INFO, 18));
		descripcion.setText(intento.getStringExtra(DESCRIPCION_INFO));
		
		info.setTextSize(intento.getFloatExtra(TAMANO_INFO_INFO, 16));
		// The request runs on its own thread; the text shows once the response or error returns.
		new Thread(new Runnable() {
			public void run() {
				text_info = getAllData();
				runOnUiThread(new Runnable() {
					public void run() {
						info.setText(text_info);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns "" whenever leerJSON returns "" (non-200 or a network error) or the body lacks
	 * "informacionExtendida", since both cases raise JSONException.
	 */
	private String getAllData() {
		String informacionExtendida = "";

		// The id is appended directly, with no separator, so the resource string must end where
		// the id begins.
		String urlInfoExtendida = getApplicationContext().getResources().getString(R.string.url_web);

		String jsoninfo = leerJSON(urlInfoExtendida + ide);

		try {
			JSONObject object = new JSONObject(jsoninfo);
			informacionExtendida = object.getString("informacionExtendida");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return informacionExtendida;
	}

	/****************************************************************************
	 * ********************** Realiza la consulta y la lee *********************
	 ***************************************************************************/
	public String leerJSON(String urlDescarga){
		  
		StringBuilder builder = new StringBuilder(); 
	    HttpClient client = new DefaultHttpClient(); 
	    HttpGet httpGet = new HttpGet(urlDescarga); 
	    
	    try { 
	    	
	      HttpResponse response = client.execute(httpGet); 
	      StatusLine statusLine = response.getStatusLine(); 
	      int statusCode = statusLine.getStatusCode(); 
	      
	      if (statusCode == 200) { 
	    	  
	        HttpEntity entity = response.getEntity(); 
	        InputStream content = entity.getContent(); 
	        BufferedReader reader = new BufferedReader(new InputStreamReader(content)); 
	        String line; 
	        
	        while ((line = reader.readLine()) != null) { 
	          builder.append(line); 
	        } 
	        reader.close(); 
	        
	      } 
	      
	    } catch (ClientProtocolException e) { 

	      Log.w(TAG, "Error en ejecucion de obtenerInfoCatalogos (Conexion): " + e.getMessage()); 
		  e.printStackTrace(); 
		  
	    } catch (IOException e) { 
	    	
		  Log.w(TAG, "Error en ejecucion de obtenerInfoCatalogos (Fichero): " + e.getMessage()); 
	      e.printStackTrace(); 
	      
	    } finally { 
	      client.getConnectionManager().shutdown(); 
	    } 
	    
	    return builder.toString(); 
   } 
	
	/****************************************************************************
	 * ************************** Escalar los elementos ************************
	 ***************************************************************************/
	private void escala(){
		
		int altoPantalla = 0;
		int anchoPantalla = 0;
		
		ViewGroup.LayoutParams parametros = null;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		altoPantalla = displaymetrics.heightPixels;
		anchoPantalla = displaymetrics.widthPixels;
		
		altoPantalla = (altoPantalla * 85) / 100;
		anchoPantalla = (anchoPantalla * 80) / 100;
		
		parametros = caja.getLayoutParams();
	    parametros.height = altoPantalla;
	    parametros.width = anchoPantalla;
		
	    caja.setLayoutParams(parametros);
	}
	
	/****************************************************************************
	 * ********************* Finaliza el dialogo al tocar **********************
	 ***************************************************************************/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event, including the first press, closes the screen. Returning false leaves
		// the event unconsumed.
		ActivityMain.setShouldRefresh(false);
		this.finish();
        return false;
    }
}
