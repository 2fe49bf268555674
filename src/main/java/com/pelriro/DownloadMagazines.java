/*
 * Builds the magazine catalog from two JSON documents fetched over HTTP: a category list and a
 * magazine list. startCatalogDownload marks the manager's catalog unfinished and runs
 * DescargarCatalogo. Its background step sets the categories on the manager, appends Magazine
 * objects to the shared catalog list, stores per-file passwords in preferences and starts a cover
 * task for each cover not yet stored. Its completion step hands the catalog back, marks it
 * finished and notifies the covers listener. Each cover task fetches or loads an image and, on the
 * main thread, saves it as JPEG under files/portadas before reporting progress. Both JSON
 * responses sit in static fields, so later downloads in the same process reuse them unless they
 * came back empty.
 */
package com.pelriro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import com.pelriro.util.IabHelper;

import es.itbook.rockaxis.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadMagazines {
	public static final String PREF_DESACARGANDO = "descargando";
	/**
	 * Name of the preferences file for downloads in progress, which BroadcastService clears and
	 * edits.
	 */
	public static final String PREF_DOWNLOADING = "downloading";
	private static IabHelper mHelper = null;
	private static Activity activity = null;
	private static final int RC_REQUEST = 10001;
	private static final int WITHOUT_CATALOG = 1;
	private static final int ALERT = 2;
	private static final int SALIR = 3;

	/**
	 * Static and shared by every instance; a non-empty response is reused instead of fetched
	 * again.
	 */
	private static String readCatalogInfo = null;
	private static String readCategories = null;
	private String[] categories;
	/**
	 * The list object obtained from the manager; the background step appends to it and
	 * onPostExecute passes the same object back.
	 */
	private ArrayList<Magazine> catalog;
	private int magazineToDownload;

	private final String TAG = "Download Magazines";
	private ManagerMagazines manager;
	CoversListener coversListener;
	
	private Context context = null;
	private String urlInfo = null;
	private Utils pelriroGlobal = null;
	private SharedPreferences preferencias = null;
	private SharedPreferences.Editor editor = null;
	View llMagazine;

	public DownloadMagazines(Context ctx, ManagerMagazines mm, CoversListener coversListener) {
		// Lifts all StrictMode thread checks for the constructing thread, so network or disk calls
		// on it are not reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		context = ctx;
		manager = mm;
		this.coversListener = coversListener;
		pelriroGlobal = new Utils(context);
		catalog = manager.getCatalog();
		urlInfo = context.getResources().getString(R.string.urlInfoExtendida) + context.getResources().getString(R.string.base64EncodedPublicKey);

	}

	public void startCatalogDownload() {
		// Set false here and true in onPostExecute, even when the background step failed.
		manager.setCatalogFinished(false);
		DescargarCatalogo taskDescargarCatalogo = new DescargarCatalogo();
		taskDescargarCatalogo.execute(urlInfo, context);
	}

	// Devuelve la parte en castellano (antes de ";PME:") o la parte en ingles (despues)
	private String selectLenguaje(String titulo) {
		String filter = ";PME:";
		if (titulo.contains(filter)) {
			String language = Locale.getDefault().getDisplayLanguage();
			int pos = titulo.indexOf(filter);
			// getDisplayLanguage names the language in the default locale's own language, so a
			// Spanish device yields "español". Example: for "Todas;PME:All", pos is 5 and the
			// non-Spanish branch starts at index 10, giving "All".
			if (!language.equals("espa\u00f1ol") && !language.equals("catal\u00e0")) {
				titulo = titulo.substring(filter.length() + pos, titulo.length());
			} else {
				titulo = titulo.substring(0, pos);
			}
		}
		return titulo;
	}

	private class DescargarCatalogo extends AsyncTask<Object, Integer, Void> {
		private static final String TAG = "DescargarCatalogo";

		@Override
		protected Void doInBackground(Object... params) {
			String url = (String) params[0];
			// Any exception is logged only; onPostExecute still runs with whatever magazines were
			// added.
			try {
				crearEdicionCatalogo(url);
			} catch (Exception e) {
				Log.w(TAG, "Error en doInBackground");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			manager.setCatalogFinished(true);
			manager.setCatalog(catalog);
			coversListener.callback("catalog_download");
			// An empty list after the background step shows a blocking dialog on the main thread.
			if (catalog.isEmpty()) {
				showDialogCatalogNotFound();
			}

		}

		@SuppressLint("NewApi")
		public void crearEdicionCatalogo(String url) {
			String urlCategories = context.getResources().getString(R.string.urlInfo)+context.getResources().getString(R.string.base64EncodedPublicKey);
			
			try {				
					
				// An empty answer (failed request) is asked for again on the next download.
				if (readCategories == null || readCategories.isEmpty()) {
					readCategories = leerJSON(urlCategories);
				}				
				
				if (readCatalogInfo == null || readCatalogInfo.isEmpty()) {
					readCatalogInfo = leerJSON(url);
				}
				// A response that does not parse ends in the outer catch, so no magazine is added.
				JSONArray jsonArray = new JSONArray(readCatalogInfo);
				if(!readCategories.equals(null)){					
					JSONArray jsonCategories = new JSONArray(readCategories);
					pelriroGlobal.splitCategories(jsonCategories);
					int numbersCategories = jsonCategories.length();
					// Index 0 holds the "all" label and the JSON categories start at index 1;
					// three categories give an array of four.
					categories = new String[numbersCategories+1];
					for(int i = 0; i < numbersCategories; i++){
						JSONObject jsonCategory = jsonCategories.getJSONObject(i);
						
						String formatedCategorie = jsonCategory.getString("Categoria");
						categories[i+1] = formatedCategorie;
					}
					categories[0] = selectLenguaje("Todas;PME:All");
				}
				manager.setCategories(categories);
			
				// Counts every magazine in the response, including any skipped later.
				manager.total_portadas = jsonArray.length();
				
				for (int i = 0; i < jsonArray.length(); i++) {
					ArrayList<String> arrayCategorias = new ArrayList<String>();
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Magazine mag = new Magazine();
					// A failure on any field leaves the magazine partly filled; the catch below
					// decides whether it is still added.
					try{
						mag.setIde(jsonObject.getString("ide"));
						mag.setTitle(jsonObject.getString("title"));
						mag.setUrl(jsonObject.getString("url"));
						mag.setImageUrl(jsonObject.getString("imageUrl"));
						JSONArray categorias = jsonObject.getJSONArray("categorie");
						for(int cont = 0; cont < categorias.length(); cont++){
							arrayCategorias.add(categorias.getString(cont));
						}
						mag.setCategorie(arrayCategorias);
						mag.setNumberDescription(jsonObject.getString("numberDescription"));
						// org.json getString throws JSONException for a missing key, so a magazine
						// without this key goes to the catch.
						if(jsonObject.getString("productIdentifier") != null){
							mag.setProductIdentifier(jsonObject.getString("productIdentifier").toLowerCase());
							Log.d("crearEdicionCatalogo", "productIdentifier "+mag.getProductIdentifier());
						}else{
							mag.setProductIdentifier("");
						}
						mag.setEditionDate(jsonObject.getString("editionDate"));
						mag.setExtendedInfo(jsonObject.getBoolean("isExtendedInfo"));
						mag.setDownloadPortada(jsonObject.getString("downloadPortada"));
						mag.setFichaPais(jsonObject.getString("fichaPais"));
						mag.setTag(jsonObject.getString("tag"));
						mag.setNode(jsonObject.getString("tag"));
						mag.setState(jsonObject.getString("tag"));
						mag.setIde(jsonObject.getString("ide"));
						// Last URL segment, e.g. ".../n12.zip" gives "n12.zip"; later file names
						// are built from it.
						mag.setNamePDF(mag.getUrl().substring(mag.getUrl().lastIndexOf("/")+1));
						if(jsonObject.getString("androidID") != null){
							String pass = pelriroGlobal.obtenerFile(mag.getUrl());
							// Drops the last four characters of obtenerFile's result, the length
							// of an extension such as ".zip"; the rest becomes the key in
							// MisPreferencias under which androidID is stored.
							pass = pass.substring(0, pass.length() - 4);
							mag.setPassword(jsonObject.getString("androidID"));
							preferencias = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
							editor = preferencias.edit();
							editor.putString(pass, mag.getPassword());
							editor.commit();
						}
					}catch(Exception e){
						Log.w(TAG, "Error en ejecucion al obtener ID: "+e.getMessage());
						e.printStackTrace();
						// A magazine that failed before its file name is left out; the rest goes on.
						if (mag.getNamePDF() == null) {
							continue;
						}
					}
					File archivoPortada = new File(context.getFilesDir() + "/portadas/" + mag.getNamePDF());
					// Checks for a file named exactly like namePDF under files/portadas; the task
					// itself also reuses its own .jpg file when one exists.
					if(!archivoPortada.exists()){
						DesargarPortada asincrona = new DesargarPortada();
						asincrona.execute(mag, context, coversListener);
					} 					
					// contains and replace work on any occurrence of "zip", not only the
					// extension: "n12.zip" becomes "n12.pdf" under external storage, in a folder
					// named by a string resource.
					if (mag.getNamePDF().contains("zip")){
						mag.setPathOnDevice(Environment.getExternalStorageDirectory() + "/" + 
								context.getResources().getString(R.string.auth_google_play_services_client_facebook_display_name) + "/" + 
								 mag.getNamePDF().replace("zip", "pdf"));
					} else{
						mag.setPathOnDevice(Environment.getExternalStorageDirectory() +	"/" + 
								context.getResources().getString(R.string.auth_google_play_services_client_facebook_display_name) + "/" + 
								mag.getNamePDF().replace("jpg", "pdf"));
						
					}
					File archivoPDF = new File(Environment.getExternalStorageDirectory() + "/" + 
							context.getResources().getString(R.string.auth_google_play_services_client_facebook_display_name),
							mag.getNamePDF().replace("jpg", "pdf"));
					// The downloaded flag depends only on whether the external PDF file exists
					// now.
					if(archivoPDF.exists()){
						mag.setDownloaded(true);
					}
					// A magazine that failed after its name was set is still added.
					catalog.add(mag);
				}
					if (catalog != null) {
						// Newest first by plain string comparison of editionDate, which keeps time
						// order only for strings whose text order matches it, such as
						// year-month-day.
						Collections.sort(catalog, new Comparator<Magazine>() {
						    public int compare(Magazine a, Magazine b) {
						        return b.getEditionDate().compareTo(a.getEditionDate());
						    }
						});
					}				
			} 
				catch (Exception e) {
					Log.w(TAG, "Error en ejecucion de crearEdicionCatalogo: "+e.getMessage());
					e.printStackTrace();
				}
		}
		
		/**
		 * The OK handler is empty; the button only closes the dialog.
		 */
		private void showDialogCatalogNotFound(){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.choose_value)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		/**
		 * Joins the response lines with no separators. A non-200 status or an exception yields an
		 * empty string, which the caching above treats as missing. The connection manager is shut
		 * down in every case.
		 */
		public String leerJSON(String url_descarga) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_descarga);
			String line = null;
			
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();
				}
			} catch (ClientProtocolException e) {
				Log.w(TAG, "Error en ejecucion de obtenerInfoCatalogos (Conexion): "+e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.w(TAG, "Error en ejecucion de obtenerInfoCatalogos (Fichero): "+e.getMessage());
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			
			return builder.toString();
		}
	}
	/**
	 * Gets one cover, either from a stored file or from imageUrl, and saves it on the main thread.
	 */
	private class DesargarPortada extends AsyncTask<Object, Void, Void>
	{
		private Context contexto = null;
		private Bitmap portada = null;
		private String fname = "";
		private File archivoPortada = null;
		private final String TAG = "DescargaPortada";
		


		@Override
		protected Void doInBackground(Object... params) {

			Magazine magazine = (Magazine) params[0];

			String url = magazine.getImageUrl();
			contexto = (Context) params[1];
			// The segment between the last '/' and the last '.' drops the extension. The
			// replacements matter only for double extensions: "a.pdf.zip" gives "a.pdf", then
			// "a.jpg", while "n12.zip" gives "n12" and then "n12.jpg".
			fname = magazine.getUrl().substring(magazine.getUrl().lastIndexOf("/")+1, magazine.getUrl().lastIndexOf("."));		
			fname = fname.replace(".pdf", ".jpg");
			fname = fname.replace(".zip", ".jpg");
			if(!fname.endsWith(".jpg"))
			{
				fname = fname + ".jpg";
			}
			try 
			{			
				descargaFichero(url);
			} 
			catch (Exception e) 
			{
				Log.w("doInBackground", e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		private void descargaFichero(String url) 
		{
			String pathPortada = contexto.getFilesDir() + "/portadas/" + fname;
			try 
			{
				 
				archivoPortada = new File(pathPortada);
				// An existing cover is decoded from disk, so onPostExecute will not save it again.
				if(archivoPortada.exists() )
				{
					portada = BitmapFactory.decodeFile(pathPortada);
				}
				else
				{
					URL imageUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
					conn.connect();
					// decodeStream returns null for data it cannot decode; the stream closes and
					// the connection is dropped either way.
					try (InputStream entrada = conn.getInputStream()) {
						portada = BitmapFactory.decodeStream(entrada);
					} finally {
						conn.disconnect();
					}
				}
			} 
			catch (Exception e) 
			{
				Log.w(TAG + ".descargaFichero", e.getMessage());
				e.printStackTrace();
			}
		}

		
		@Override
		protected void onPostExecute(Void params) 
		{
			try{
				// Saves only when no cover file exists and a bitmap was decoded; progress is
				// reported only after saving.
				if (!archivoPortada.exists() && portada != null){
					graba(portada);
					coversListener.callback("progreso");
				}
			}
			catch (Exception e) 
			{			
				Log.w(TAG + ".onPostExecute", "No ha sido posible cargar la portada");
				e.printStackTrace();				
			}
			
		}

		/**
		 * Creates files/portadas if needed and writes the bitmap as JPEG at quality 100, replacing
		 * any file with the same name.
		 */
		public void graba (Bitmap portada){
			File carpetaPortadas = new File(contexto.getFilesDir() + "/portadas");
			try {				
				if(!carpetaPortadas.exists()){
					carpetaPortadas.mkdir();
				}
				File fileWithinMyDir = new File(carpetaPortadas, fname);
				FileOutputStream out = new FileOutputStream(fileWithinMyDir);
				portada.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
		        out.close();
		        
			}
			catch (FileNotFoundException e) {
				Log.w(TAG + ".graba", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.w(TAG + ".graba", e.getMessage());
				e.printStackTrace();
			}   
		}
	}
}
