/*
 * Plays a video whose path is handed over through the static setter before launch, and closes the
 * activity when playback completes. The path lives in a static field and is also written to the
 * saved-instance bundle so a recreated activity can restore it. Before playback, paths containing
 * the streaming/ segment lose a custom scheme prefix and that segment.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import es.itbook.rockaxis.R;

public class PlayVideoRemote extends Activity {
	static String video_file_path;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new process has lost the static link; the saved state keeps it.
		if (video_file_path == null && savedInstanceState != null) {
			video_file_path = savedInstanceState.getString("video_file_path");
		}
		setContentView(R.layout.remote_video);
		VideoView video_view = findViewById(R.id.gridviewlibrary);
		MediaController mc=new MediaController(this);
		video_view.setMediaController(mc);
		String fileExtra=trataUris(video_file_path);	
		video_view.setVideoPath(fileExtra);
		video_view.requestFocus();
		video_view.start();

		video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				endActivity();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("video_file_path", video_file_path);
	}

	public void endActivity(){
		finish();
	}

	public static void setLink(String link) {
		video_file_path=link;	
	}


	/**
	 * Example: scheme prefix + host/streaming/clip.mp4 becomes host/clip.mp4, while a path without
	 * streaming/ is returned unchanged; the argument must not be null.
	 */
	private String trataUris(String online) {

		String streaming="streaming/";
		String result=online;
		if (online.contains(streaming)){
			 result = online.replace("pspdfkit://", "");
		}
		
		if (result.contains(streaming)){
			result=result.replace(streaming,"");
		}
		return result;
	}


}
