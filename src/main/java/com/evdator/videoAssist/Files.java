/*
 * Turns a name chosen by the user into something the player or graphics layer can open: a stream
 * URL, a stored shortcut, a discovered host, a local media file or, in remote modes, the bare
 * name. The remote flags and both folder paths are read from Preferences once, in the constructor,
 * so later preference changes are not seen by an existing instance. Each predict method tries its
 * candidates in a fixed order and returns the first match, or null when nothing applies.
 */
package com.evdator.videoAssist;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;

public class Files {
	
	private final Context context;
	private final boolean isRemote_server;
	private final boolean isRemote_client;
	private final String videoPath;
	private final String graphicsPath;
	private final NsdHelper nsdHelper;
	
	public Files(Context context, NsdHelper nsdHelper) {
		this.context = context;
		this.nsdHelper = nsdHelper;
		this.isRemote_server = new Preferences(context).isRemote_server();
		this.isRemote_client = new Preferences(context).isRemote_client();
		this.videoPath = new Preferences(context).videoPath();
		this.graphicsPath = new Preferences(context).graphicsPath();
	}


	@Nullable
	public String predictVideoFilename (@Nullable String name) {
		// A null name short-circuits to null before any lookup.
		if (name == null) return null;

		// rtsp stream
		if (name.toLowerCase().contains("rtsp://")) {
			// The match is case-insensitive and may sit anywhere in the name; URLs are returned
			// unchanged.
			return name;
		}

		if (name.toLowerCase().contains("juice://")) {
			return name;
		}

		// shortcut stored in preferences by user
		String shortcutUri = new Preferences(context).shortcutToUri(name);
		if (shortcutUri != null) return shortcutUri;


		// video name is name of a discovered service
		if (nsdHelper!=null) {
			String service = NsdHelper.getHost(context, name);
			if (service!=null) {
				return "rtsp://" + service + ":1935";
			}
		}

		String mp4File = videoPath + File.separator + name + ".mp4";
		String m4aFile = videoPath + File.separator + name + ".m4a";
		String tsFile = videoPath + File.separator + name + ".ts";
		String mp3File = videoPath + File.separator + name + ".mp3";
		String wavFile = videoPath + File.separator + name + ".wav";
		// Extension order decides ties: if both clip.mp4 and clip.wav exist, "clip" resolves to
		// the .mp4.
		if (Utils.exists(mp4File)) return mp4File;
		if (Utils.exists(m4aFile)) return m4aFile;
		if (Utils.exists(tsFile)) return tsFile;
		if (Utils.exists(mp3File)) return mp3File;
		if (Utils.exists(wavFile)) return wavFile;

		// With no local file, either remote mode hands back the name as given; otherwise the
		// result is null.
		if (isRemote_server) {
			return name;
		}

		if (isRemote_client) {
			return name;
		}
		return null;
	}
	@Nullable
	public String predictGraphicFilename(String name) {
		String file = null;
		String basePath = graphicsPath + File.separator + name;
		// Same scheme for graphics, in the order xml, pdf, png, jpg, webp.
		if (Utils.exists(basePath + ".xml")) {
			file = basePath + ".xml";
		} else if (Utils.exists(basePath + ".pdf")) {
			file = basePath + ".pdf";
		} else if (Utils.exists(basePath + ".png")) {
			file = basePath + ".png";
		} else if (Utils.exists(basePath + ".jpg")) {
			file = basePath + ".jpg";
		} else if (Utils.exists(basePath + ".webp")) {
			file = basePath + ".webp";
		} else if (isRemote_server) {
			file = name;
		} else if (isRemote_client) {
			file = name;
		}
		return file;
	}

}
