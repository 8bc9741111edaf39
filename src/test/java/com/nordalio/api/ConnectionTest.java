/*
 * Tests the connection life cycle as the jack is plugged and unplugged. It covers the order of
 * reported states, raising the media volume to maximum while connected and restoring it on unplug
 * or close, and marking an old protocol incompatible. It also covers pausing the activity, saving
 * the result of automatic audio configuration for the next connection, and screen orientation
 * following the jack location.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends ReaderHarness {

	@Test
	public void connectsWhilePluggedInAndRaisesTheVolume() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A low starting volume means both raising it to the stream maximum and restoring it to 3
		// can be seen.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		create(null);
		assertFalse(ugi.isAnythingPluggedIntoAudioJack());
		ugi.openConnection();
		// Waiting for NOT_CONNECTED before plugging in fixes the first recorded state, so the list
		// below has exactly three entries.
		waitFor(() -> states.contains(Ugi.ConnectionStates.NOT_CONNECTED));
		plug(true);
		waitFor(() -> ugi.isConnected());
		assertTrue(ugi.isAnythingPluggedIntoAudioJack());
		assertEquals(Arrays.asList(Ugi.ConnectionStates.NOT_CONNECTED, Ugi.ConnectionStates.CONNECTING,
				Ugi.ConnectionStates.CONNECTED), states);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		plug(false);
		waitFor(() -> ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		plug(true);
		waitFor(() -> ugi.isConnected());

		ugi.closeConnection();
		waitFor(() -> ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED);
		assertFalse(ugi.isInOpenConnection());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void oldReaderIsIncompatible() throws Exception {
		writeReader("protocol = 12\n");
		create(null);
		ugi.openConnection();
		plug(true);
		waitFor(() -> ugi.getConnectionState() == Ugi.ConnectionStates.INCOMPATIBLE_READER);
		assertFalse(ugi.isConnected());
		assertTrue(ugi.getReaderDescription().startsWith("Protocol 12,"));
	}

	@Test
	public void pausingTheLastActivityPausesTheConnection() {
		connect();
		activity.pause();
		waitFor(() -> ugi.getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED);
		// Pausing the only activity drops the link but keeps the open connection, so resuming
		// reconnects without a new openConnection.
		assertTrue(ugi.isInOpenConnection());
		activity.resume();
		waitFor(() -> ugi.isConnected());
	}

	@Test
	public void autoConfigurationChoosesTheReadersSettings() throws Exception {
		// The server had no entry for this phone, so the next step is automatic configuration.
		context.getSharedPreferences(Ugi.PREFERENCES_KEY, 0).edit().putInt("configSource", 2).commit();
		// The reader reports 44100 and 16, which the debug info below shows as samples/second and
		// samples/bit.
		writeReader("audio = 44100/16\n");
		connect();
		String before = ugi.getAndroidDeviceDebugInfo();
		ugi.forceAudioReconfiguration();
		waitFor(() -> ugi.getAudioConfigurationSource() == Ugi.AudioConfigurationSource.AutoConfig && ugi.isConnected());
		// Once automatic configuration has run, its flag is off and the samples-per-bit of 16 it
		// found is stored in the loaded device info.
		assertFalse(ugi.getDoAutomaticConfiguration());
		assertEquals(16, DeviceInfo.getDeviceInfoAfterLoaded().configuration.getAudioConnectionParams().getSamplesPerBit());

		// The next connection uses what was found.
		ugi.closeConnection();
		ugi.openConnection();
		waitFor(() -> ugi.isConnected());
		String after = ugi.getAndroidDeviceDebugInfo();
		assertNotEquals(before, after);
		assertTrue(after, after.contains("samples/bit: 16, samples/second: 44100"));
	}

	@Test
	public void jackOnTopTurnsTheActivityWhilePluggedIn() {
		// The flag is set before create() so the activity it builds sees it.
		AppActivity.handleRotation = true;
		create(null);
		ugi.setAudioJackLocation(Ugi.AudioJackLocation.Top);
		assertEquals(Ugi.AudioJackLocation.Top, ugi.getAudioJackLocationPreference());
		plug(true);
		// With the jack on top the activity is turned upside down while plugged in. Unplugging, or
		// choosing Bottom, gives plain portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.get().getRequestedOrientation());
		plug(false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.get().getRequestedOrientation());
		ugi.setAudioJackLocation(Ugi.AudioJackLocation.Bottom);
		plug(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.get().getRequestedOrientation());
	}
}
