/*
 * Plays a video from a link set statically before launch. Links naming localhost are mapped to an
 * unpacked file under the app's files directory. Other links are resolved to a stream URL on a
 * background thread, with embed links first rewritten to watch-page form so their v parameter can
 * be looked up in a video feed. The link is kept in the instance bundle so onCreate can restore it
 * after the process is recreated. Touches either keep the controller visible or close the
 * activity.
 */
package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import es.itbook.rockaxis.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class VideoActivity extends Activity {

	MediaController mediaController;
	/**
	 * Static so setLink can fill it before the activity exists.
	 */
	private static String link_url;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new process has lost the static link; the saved state keeps it.
		if (link_url == null && savedInstanceState != null) {
			link_url = savedInstanceState.getString("link_url");
		}
		setContentView(R.layout.vidconsult);
		final VideoView myVideoView = findViewById(R.id.vidview);
		//putting uri
		String no_progressive = "localhost";
		String embed = "embed";
		String vidpath = "";

		String online = getLink();
		// A localhost link is treated as local content, and getMagazineName and getResource both
		// assume it begins with the magazines cache prefix.
		if (!getLink().contains(no_progressive)) {
			if (getLink().contains(embed)) {
				online = removeEmbed();
			}
			// The lookup runs on its own thread; the video starts once its stream URL is known.
			final String enlace = online;
			new Thread(new Runnable() {
				public void run() {
					final String vidpath = getUrlVideoRTSP(enlace);
					System.out.println("  vidpath "+vidpath);
					runOnUiThread(new Runnable() {
						public void run() {
							// The view is only touched on the UI thread, so the resolved URL is
							// posted back here.
							myVideoView.setVideoURI(Uri.parse(vidpath));
						}
					});
				}
			}).start();
		} else {
			vidpath=getFilesDir()+"/Dir_"+getMagazineName()+"/"+getResource();
			System.out.println("  vidpath "+vidpath);
			myVideoView.setVideoPath(vidpath);
		}

		// Overriding setMediaPlayer shows the controls as soon as the VideoView attaches its
		// player to this controller.
		mediaController = new MediaController(myVideoView.getContext()) {
			@Override
			public void setMediaPlayer(MediaPlayerControl player) {
				super.setMediaPlayer(player);
				show();
			}
		};
		myVideoView.setMediaController(mediaController);
		mediaController.setAnchorView(myVideoView);


		myVideoView.requestFocus();		
		myVideoView.start();


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("link_url", link_url);
	}

	// Touch: muestra los controles, o cierra la actividad si estaban ocultos
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mediaController.isShowing())
			mediaController.show();
		else {
			mediaController.show();
			finish();
		}
		return super.onTouchEvent(event);
	}


	/**
	 * Reads the feed entry for the link's v id and scans its media:content elements, where each
	 * one with yt:format and url replaces the candidate URL. The first element whose format is 1
	 * is returned at once; otherwise the last URL seen, or the input link, is returned. Any
	 * exception, such as a network failure or a link without a query, returns the input link so
	 * playback falls back to it.
	 */
	public static String getUrlVideoRTSP(String urlYoutube) {
		try {
			String gdataUrl = "http://gdata.youtube.com/feeds/api/videos/";
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			String id = extractYoutubeId(urlYoutube);
			URL url = new URL(gdataUrl + id);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			Document document;
			// The stream is closed by try-with-resources, and the connection is disconnected even
			// when parsing throws.
			try (InputStream entrada = urlConnection.getInputStream()) {
				document = documentBuilder.parse(entrada);
			} finally {
				urlConnection.disconnect();
			}
			Element element = document.getDocumentElement();

			NodeList nodeList = element.getElementsByTagName("media:content");

			String videoUrl = urlYoutube;
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);            
				if (node != null) {
					NamedNodeMap nodeMap = node.getAttributes();
					// Attributes are copied into a map keyed by qualified name so yt:format and
					// url can be looked up directly.
					HashMap<String, String> maps = new HashMap<String, String>();
					for (int j = 0; j < nodeMap.getLength(); j++) {
						Attr att = (Attr) nodeMap.item(j);
						maps.put(att.getName(), att.getValue());
					}
					if (maps.containsKey("yt:format")) {
						String f = maps.get("yt:format");
						if (maps.containsKey("url")) {
							videoUrl = maps.get("url");
						}
						if (f.equals("1"))
							return videoUrl;
					}
				}
			}
			return videoUrl;
		} catch (Exception ex) {
			return urlYoutube;	
		}

	}

	/**
	 * Returns the value of the last v parameter, or null when none exists. Example:
	 * watch?v=abc&t=5 gives abc.
	 */
	protected static String extractYoutubeId(String url) throws MalformedURLException {
		String id = null;
		String vars[] = new URL(url).getQuery().split("&");
		for ( String v : vars ){
			String param[] = v.split("=");
			if ( param[0].equals("v") ){
				id = param[1];
			}
		}
		return id;
	}

	public static void setLink(String link){
		link_url=link.replace("pspdfkit", "http");
	}

	public String getLink(){
		return link_url;
	}



	private String getResource() {
		String resource=getLink();
		// Drops the cache prefix, then the first segment, which is the magazine folder, leaving
		// the file path inside it.
		resource = resource.substring("http://localhost/Cache/magazines/".length(), resource.length());
		return resource.substring(resource.indexOf("/") + 1,resource.length());

	}




	private String removeEmbed() {
		String embed=getLink();
		System.out.println("Preparado para borrar embed "+embed);
		embed=embed.substring("http://youtube.com/embed/".length(),embed.length());
		embed="http://youtube.com/watch?v=" + embed;

		String relParam="?rel=";
		if (embed.contains(relParam)){
			embed=embed.substring(0,embed.length()-6);
		}    	  
		System.out.println("  borrado embed "+embed);
		return embed;
	}




	/**
	 * Obtiene el nombre de la carpeta magazine cuyos contenidos han sido descomprimidos en local
	 */
	private String getMagazineName() {

		String name=getLink();
		// Keeps only the segment right after the cache prefix.
		name = name.substring("http://localhost/Cache/magazines/".length(), name.length());
		name = name.substring(0, name.indexOf("/"));
		System.out.println("MAGAZINE NAME " + name);

		return name;
	}   


}
