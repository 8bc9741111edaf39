package com.nordalio.stubs;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the phone's audio hardware under Robolectric: a phone always answers the output
 * sample rate and buffer size, which Robolectric leaves null. Registered in robolectric.properties.
 */
@Implements(AudioManager.class)
public class ShadowPhoneAudioManager extends ShadowAudioManager {
	@Implementation
	protected String getProperty(String key) {
		if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) {
			return "48000";
		}
		if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key)) {
			return "256";
		}
		return null;
	}
}
