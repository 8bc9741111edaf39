/*
 * Pairs a flag for whether the audio jack is on top with the AudioConnectionParams to use on a
 * device. The package-private constructor starts from jackOnTop false and freshly defaulted audio
 * parameters, and toString prefixes the running device's Build.MODEL.
 */
package com.nordalio.api;

import android.os.Build;

/**
 * Configuration items that are hardware dependent.
 * 
 *
 */
public class DeviceConfiguration {
	private boolean jackOnTop;
	public boolean isJackOnTop() {
		return jackOnTop;
	}


	public void setJackOnTop(boolean jackOnTop) {
		this.jackOnTop = jackOnTop;
	}
	
	private AudioConnectionParams audioConnectionParams;


	public AudioConnectionParams getAudioConnectionParams() {
		return audioConnectionParams;
	}


	public void setAudioConnectionParams(AudioConnectionParams audioConnectionParams) {
		this.audioConnectionParams = audioConnectionParams;
	}

	DeviceConfiguration() {
		jackOnTop = false;
		audioConnectionParams = new AudioConnectionParams();		
	}
	
	@Override
	public String toString() {
		// Throws a NullPointerException if audioConnectionParams was set to null.
		return "model: " + Build.MODEL + ", jackOnTop: " + jackOnTop + ", audio (" + audioConnectionParams.toString() + ")"; 
	}
}
