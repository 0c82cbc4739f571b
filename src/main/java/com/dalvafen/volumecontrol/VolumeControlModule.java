/*
 * Exposes a Titanium module to JavaScript. Its one working call moves the media-stream volume one
 * step up or down; the other method and the property only log and return or accept a fixed string.
 */
package com.dalvafen.volumecontrol;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name = "VolumeControl", id = "com.dalvafen.volumecontrol")
public class VolumeControlModule extends KrollModule
{

	// Standard Debugging variables
	private static final String LCAT = "VolumeControlModule";
	private static final boolean DBG = TiConfig.LOGD;

	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app)
	{
		Log.d(LCAT, "inside onAppCreate");
	}

	// methods
	@Kroll.method
	public String example()
	{
		Log.d(LCAT, "example called");
		return "hello world";
	}
	
	@Kroll.method
	public void setVolumeControl(HashMap args){
		// A missing "index" leaves 0. Any value other than 1 or -1 reads the volume but changes
		// nothing.
		int index = 0;
		if (args.containsKey("index")) 
			index = (Integer) args.get("index");
		AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);   
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
		//add
		if (index == 1) {
			// Steps from the current level and shows the system volume panel. For example, at
			// level 5 an index of 1 sets 6 and an index of -1 sets 4.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
		}else if (index == -1){//cut
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);
		}
		
		
	}

	// Properties
	@Kroll.getProperty
	public String getExampleProp()
	{
		Log.d(LCAT, "get example property");
		return "hello world";
	}

	@Kroll.setProperty
	public void setExampleProp(String value) {
		Log.d(LCAT, "set example property: " + value);
	}
}
