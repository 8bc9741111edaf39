/*
 * Checks where the audio settings come from: the server's entry for the phone model passed to
 * createWithDefaultUi, nothing when the server cannot be reached, or automatic configuration when
 * the server has no entry. It also covers the dialogs the default UI shows along the way and a
 * race around loading the device list.
 */
package com.nordalio.api;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest extends ReaderHarness {

	@Test
	public void usesTheServersEntryForThisPhone() {
		createWithDefaultUi("Pixel 4a");
		// Auto-rotate is off on this phone, and the jack is on top.
		click(dialog("Your device's auto-rotation setting is turned OFF"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Ugi.AudioConfigurationSource.Server, ugi.getAudioConfigurationSource());
		// The callback's answer goes into a one-element array because a lambda can only capture
		// effectively final locals. known && top collapses both flags into one value.
		final Boolean[] onTop = {null};
		ugi.getJackOnTop((known, top) -> onTop[0] = known && top);
		assertTrue(onTop[0]);

		ugi.openConnection();
		plug(true);
		waitFor(() -> ugi.isConnected());
		assertTrue(ugi.getAndroidDeviceDebugInfo().contains("samples/bit: 12, samples/second: 48000"));
		assertFalse(wasShown("automatic configuration"));
	}

	@Test
	public void opensWithoutTheServerAndAsksItAgain() {
		// The test expects no server at this local port, so the device info cannot load and the
		// source stays Unknown. The connection still opens.
		UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:9");
		createWithDefaultUi("Pixel 4a");
		ugi.openConnection();
		waitFor(() -> ugi.isInOpenConnection());
		assertEquals(Ugi.AudioConfigurationSource.Unknown, ugi.getAudioConfigurationSource());

		// Pointing back at the stub and forcing reconfiguration makes the Ugi ask the server
		// again. The test then waits for the loading dialog to close.
		UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + serverPort());
		ugi.forceAudioReconfiguration();
		AlertDialog waiting = dialog("loading device info");
		waitFor(() -> !waiting.isShowing());
		assertEquals(Ugi.AudioConfigurationSource.Server, ugi.getAudioConfigurationSource());
	}

	@Test
	public void opensWhenTheDeviceListArrivesBeforeTheWaitBegins() throws Exception {
		// Both fields are static, hence get(null) and getBoolean(null) below. setAccessible lets
		// the test read them whatever their access.
		Field monitor = DeviceInfo.class.getDeclaredField("loadingFromServerMonitor");
		Field loading = DeviceInfo.class.getDeclaredField("loadingFromServerFlag");
		monitor.setAccessible(true);
		loading.setAccessible(true);
		ugi = Ugi.createSingleton(context);
		// The waiting thread can't start waiting until the list has been taken on this thread.
		synchronized (monitor.get(null)) {
			ugi.openConnection();
			waitFor(() -> !loading.getBoolean(null));
		}
		// Passing this wait shows the open finished even though the list arrived before any thread
		// waited for it.
		waitFor(() -> ugi.isInOpenConnection());
	}

	@Test
	public void configuresAutomaticallyWithoutAnEntry() {
		createWithDefaultUi(null);
		ugi.openConnection();
		plug(true);
		dialog("automatic configuration");
		AlertDialog result = dialog("success: ");
		assertTrue(Shadows.shadowOf(result).getMessage().toString().endsWith("(48000, 8)"));
		click(result, AlertDialog.BUTTON_POSITIVE);
		// The server report may land after the connection completes, so the test waits for both
		// together.
		waitFor(() -> ugi.isConnected() && server.getAutoConfigReports().size() == 1);
		assertEquals(Ugi.AudioConfigurationSource.AutoConfig, ugi.getAudioConfigurationSource());
		assertTrue(server.getAutoConfigReports().get(0).getAsJsonObject().get("success").getAsBoolean());

		ugi.invokeAudioReconfiguration();
		AlertDialog prompt = dialog("Audio Configuration");
		assertTrue(Shadows.shadowOf(prompt).getMessage().toString().endsWith("currently from Automatic Configuration"));
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> server.getAutoConfigReports().size() == 2);

		ugi.invokeAudioJackLocation();
		AlertDialog location = dialog("Audio Jack Location");
		// Picks the third item, which the assertion below ties to Bottom, and confirms it with the
		// positive button.
		Shadows.shadowOf(location).clickOnItem(2);
		click(location, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Ugi.AudioJackLocation.Bottom, ugi.getAudioJackLocationPreference());
		assertNotNull(ugi.getConfigurationDelegate());
	}
}
