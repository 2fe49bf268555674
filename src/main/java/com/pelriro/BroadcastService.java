/*
 * Collects magazine downloads that the main activity announces and finishes them when the system
 * DownloadManager reports them complete. Each announcement (zip name and download reference) goes
 * into a list. When a matching completion arrives, a background task copies the downloaded content
 * into a folder under the app's private files. If the name ends in ".zip", the task unpacks it
 * there, but only after checking that every entry stays inside that folder. Afterwards the
 * magazine's entry in the downloading preferences is removed, a reload broadcast and an in-app
 * result broadcast are sent, and a toast is shown.
 */
package com.pelriro;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Servicio utilizado para cuando se producen descargas con el Download Manager.
 */
public class BroadcastService extends Service {

	private static final String TAG = "ServicioBroadcast";
	private DownloadManager downloadManager = null;
	/**
	 * Entries added by ACTION_PASA_DATOS messages; nothing in the shown code removes them, so the
	 * list grows for the life of the service.
	 */
	private ArrayList<DataService> descargas = new ArrayList<DataService>();
	/**
	 * Created and registered in onStartCommand, unregistered in onDestroy; each start command
	 * overwrites it with a new receiver.
	 */
	private BroadCastPersonalizado broadcast = null;

	public BroadcastService() {
		
	}
	
	public void onCreate()
	{
		super.onCreate();
	}
	
	public void onDestroy () {
		super.onDestroy();
		unregisterReceiver(broadcast);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Empties the whole downloading preferences file each time a start command arrives, before
		// any completion is handled.
		SharedPreferences prefer = getSharedPreferences(DownloadMagazines.PREF_DOWNLOADING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefer.edit();
		editor.clear();
		editor.commit();
		
		IntentFilter filtro = new IntentFilter();
		broadcast = new BroadCastPersonalizado();
		filtro.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filtro.addAction(ActivityMain.ACTION_PASA_DATOS);
		registerReceiver(broadcast, filtro);
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		return super.onStartCommand(intent, flags, startId);
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Handles two actions on the main thread: a DownloadManager completion, matched by reference
	 * against the stored list, and an activity message that adds a new entry.
	 */
	private class BroadCastPersonalizado extends BroadcastReceiver {

		@Override
		public void onReceive(Context contexto, Intent intent) {
			String action = intent.getAction();
			ArrayList<String> pathPass = new ArrayList<String>();
			// -1 when the intent carries no download id, as with the activity's messages.
			long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
					-1L);
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// Every stored entry whose reference matches is processed, so a duplicate entry
				// starts a second copy task.
				for (DataService dato : descargas) {
					long referenciaRevista = dato.getReferenciaRevista();
					if(referenciaRevista == referenceId)
					{
						// Only the name is kept, so the file stays inside its folder.
						String nombreZip = new File(dato.getNombreZip()).getName();
						// mkdir creates only the last folder level; its result is ignored, so an
						// existing folder is fine.
						File path = new File(getFilesDir() + "/"+dato.getCarpeta());
						path.mkdir();
						File archivoDescargado = new File(path, nombreZip);
						// Removes an earlier copy so the task writes a fresh file.
						archivoDescargado.delete();
						ParcelFileDescriptor parcelFileDescriptor;
						try 
						{
							// Throws FileNotFoundException when the download cannot be opened;
							// that entry is then only logged and skipped.
							parcelFileDescriptor = downloadManager.openDownloadedFile(referenciaRevista);
							// Index 0 is the full target file path and index 1 the folder.
							// Example: folder "revistas" and name "n12.zip" give
							// files/revistas/n12.zip and files/revistas.
							pathPass.add(path+"/"+nombreZip);
							pathPass.add(path.toString());
							Asincrona descarga = new Asincrona();
							// doInBackground casts its parameters by position, so this order must
							// be kept.
							descarga.execute(parcelFileDescriptor, archivoDescargado, pathPass, contexto, dato.getCarpeta());
						} 
						catch (FileNotFoundException e) 
						{
							Log.w("ServicioBroadcast.BroadCastPersonalizado", e.getMessage());
							e.printStackTrace();
						}
					}		
				}
			}
			else if(ActivityMain.ACTION_PASA_DATOS.equals(action) && !intent.getBooleanExtra(ActivityMain.DIFUSION_FIN, false)) 
			{
				// Only the zip name and reference are set here; the folder used on completion
				// comes from the stored object.
				DataService datos = new DataService();
				datos.setNombreZip(intent.getStringExtra(ActivityMain.DIFUSION_NOMBRE_ZIP));
				datos.setReferenciaRevista(intent.getLongExtra(ActivityMain.DIFUSION_REFERENCIA,-1L));
				descargas.add(datos);
			}
		}
	}
	
	private class Asincrona extends AsyncTask<Object, Void, File>
	{
		/**
		 * Filled in doInBackground and read later by onPostExecute on the main thread.
		 */
		ArrayList<String> passPath;
		Context contexto = null;
		String nombreCarpeta = "";
		
		@Override
		protected File doInBackground(Object... params) {
			contexto = (Context) params[3];
			nombreCarpeta = (String) params[4];
			ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor)params[0];
			File archivoDescargado  = (File)params[1];
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			passPath = (ArrayList<String>)params[2];
			
			// AutoCloseInputStream closes the descriptor along with the stream; try-with-resources
			// closes both even when the copy fails.
			try (FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
				FileOutputStream outputStream = new FileOutputStream(archivoDescargado))
			{
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while((bufferLength = inputStream.read(buffer)) > 0) 
				{
					outputStream.write(buffer, 0, bufferLength);
				}
				outputStream.flush();
				outputStream.close();
			} 
			catch (IOException e) 
			{
				// A failed copy is only logged; the unzip step below still runs on whatever was
				// written.
				Log.w("ServicioBroadcast.graba", e.getMessage());
				e.printStackTrace();
			}
			
			Log.d("ServicioBroadcast Asincrona", "--- Finaliza el guardado");
			// Only names ending in ".zip" are unpacked; any other file stays as copied.
			if(passPath.get(0).endsWith(".zip")) 
			{
				try 
				{
					ZipFile zipFile = new ZipFile(passPath.get(0));
					if(zipFile.isEncrypted()) {
						zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
					}
					Log.d("ServicioBroadcast Asincrona", "--- Inicia la descomresion");
					// All headers are checked before anything is extracted, so one entry that
					// resolves outside the folder stops the whole archive; the thrown ZipException
					// is caught below and logged.
					if(!entradasDentroDeCarpeta(zipFile, passPath.get(1))) {
						throw new ZipException("Entrada fuera de la carpeta de destino");
					}
					zipFile.extractAll(passPath.get(1));
					Log.d("ServicioBroadcast Asincrona", "--- Finaliza la descomresion");
				} 
				catch (ZipException e) 
				{
					Log.w("ServicioBroadcast Asincrona", e.getMessage());
					e.printStackTrace();
				}
			}
			return archivoDescargado;
		}
		
		/**
		 * Resolves the folder and each entry canonically. Example: folder /files/revistas and
		 * entry "../x.pdf" give /files/x.pdf, which neither equals the base nor starts with base
		 * plus separator, so false. The separator suffix also rejects a sibling such as
		 * /files/revistas2. A null header list returns true; an IOException returns false.
		 */
		private boolean entradasDentroDeCarpeta(ZipFile zipFile, String carpeta) throws ZipException {
			try {
				String base = new File(carpeta).getCanonicalPath();
				List cabeceras = zipFile.getFileHeaders();
				if (cabeceras == null) {
					return true;
				}
				for (Object cabecera : cabeceras) {
					String destino = new File(carpeta, ((FileHeader) cabecera).getFileName()).getCanonicalPath();
					if (!destino.equals(base) && !destino.startsWith(base + File.separator)) {
						return false;
					}
				}
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(File archivo) {
			Log.w("ServicioBroadcast OnPostExecute", "Entra al onPostExecute");
			super.onPostExecute(archivo);
			// Takes the text between the last '/' and the last '.', e.g. ".../revistas/n12.zip"
			// gives "n12".
			String revistaDescargada = passPath.get(0).substring(passPath.get(0).lastIndexOf("/")+1, passPath.get(0).lastIndexOf("."));
			cambiaPreferencias(revistaDescargada);
			refrescaVista(revistaDescargada);
			// Tells the catalog which file (name and extension) is now saved.
			Intent resultado = new Intent(MyIntentService.ACTION);
			resultado.putExtra(MyIntentService.RESULT, "magazine_download " + Utils.obtenerFile(passPath.get(0)));
			LocalBroadcastManager.getInstance(contexto).sendBroadcast(resultado);
			Toast.makeText(contexto, "Termina -> "+revistaDescargada, Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Removes the downloading entry whose value matches the magazine name; the key comes from
	 * revistasEnDescarga.
	 */
	private void cambiaPreferencias (String revista) {
		Log.w("ServicioBroadcast cambiaPreferencias", "Entra al cambiaPreferencias");
		String revistaDescargada = revistasEnDescarga(revista);
		SharedPreferences prefer = getSharedPreferences(DownloadMagazines.PREF_DOWNLOADING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefer.edit();
		editor.remove(revistaDescargada);
		editor.commit();
	}
	
	/**
	 * Sent as an app-wide broadcast with a one-element list holding the finished magazine.
	 */
	private void refrescaVista(String revista) {
		ArrayList<String> revistasDescargada = new ArrayList<String>();
		revistasDescargada.add(revista);
		Intent intento = new Intent();
		intento.setAction(ActivityMain.RELOAD);
		intento.putStringArrayListExtra(ActivityMain.NUEVA_DESCARGA, revistasDescargada);
		sendBroadcast(intento);
	}
	
	/**
	 * Scans every entry and compares values case-insensitively. When several values match, the
	 * last key visited wins; with no match the result is the initial empty string. Example:
	 * {"k12":"N12"} and "n12" give "k12".
	 */
	private String revistasEnDescarga (String nombreRevista) {
		String retorno = "";
		SharedPreferences prefer = getSharedPreferences(DownloadMagazines.PREF_DOWNLOADING, Context.MODE_PRIVATE);
		Map<String, ?> keys = prefer.getAll();
		if (keys != null)
		{
			for (Map.Entry<String, ?> entry : keys.entrySet()) {
				if(entry.getValue().toString().equalsIgnoreCase(nombreRevista))
				{
					retorno = entry.getKey();
				}
				Log.d("ServicioBroadcastrevistasEnDescarga","--- " + entry.getKey() + ": " + entry.getValue().toString());
			}
		}
		return retorno;
	}
}
