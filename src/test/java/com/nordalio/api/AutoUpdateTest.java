/*
 * Covers the automatic firmware update flow through the default UI. The cases are the offer dialog
 * for a reader below the release version, declining and re-asking, cancelling or unplugging
 * mid-install, a loader updated without asking, an incompatible protocol, and the debug switch
 * that offers the previous version. Each test first writes the reader's properties as text.
 */
package com.nordalio.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest extends ReaderHarness {

	/** The default UI on a phone the server knows (jack at the bottom), connected to the reader. */
	void connectWithDefaultUi(String reader) throws Exception {
		// An empty reader string leaves the reader at firmware minor version 4, below the offered
		// 2.5.0.
		writeReader(reader);
		createWithDefaultUi("SM-A525");
		ugi.openConnection();
		plug(true);
	}

	static int prompts() {
		int n = 0;
		// ShadowDialog keeps every dialog shown since the test began, so this is a running total
		// of offers, not the number open now. String.valueOf turns a missing message into the text
		// "null", which never matches.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()).startsWith("An update is available")) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void offersAnUpgradeOnceAndInstallsIt() throws Exception {
		connectWithDefaultUi("");
		AlertDialog prompt = dialog("An update is available");
		assertTrue(Shadows.shadowOf(prompt).getMessage().toString().contains("Version: 2.5.0\nFaster inventories"));
		// The channel is not loaded again and again, offering the update each time.
		idle(1000);
		assertEquals(1, prompts());

		click(prompt, AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = dialog("grokker update");
		assertEquals(View.VISIBLE, progress.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		AlertDialog done = dialog("update successful");
		assertTrue(wasShown("loading update"));
		assertTrue(Shadows.shadowOf(done).getMessage().toString().endsWith("version: 2.5.0"));
		click(done, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ugi.isConnected());
		assertEquals(5, ugi.getFirmwareVersionMinor());
		assertFalse(ugi.isUpdateRequired());
	}

	@Test
	public void laterDoesNotAskAgainForThatReader() throws Exception {
		connectWithDefaultUi("");
		dialog("An update is available");
		// While the reader has not been declined, both a reprompt and a forced check add an offer,
		// taking the total from 1 to 2 to 3.
		ugi.repromptForAutomaticFirmwareUpdateIfAvailable();
		waitFor(() -> prompts() == 2);
		assertTrue(ugi.forceFirmwareGrokkerCheck());
		waitFor(() -> prompts() == 3);

		// Declining with the negative button stops both routes from offering again for this
		// reader, so the total stays at 3.
		click(dialog("An update is available"), AlertDialog.BUTTON_NEGATIVE);
		ugi.repromptForAutomaticFirmwareUpdateIfAvailable();
		ugi.forceFirmwareGrokkerCheck();
		idle(300);
		assertEquals(3, prompts());
	}

	@Test
	public void cancellingOrUnpluggingEndsTheInstall() throws Exception {
		connectWithDefaultUi("");
		click(dialog("An update is available"), AlertDialog.BUTTON_POSITIVE);
		click(dialog("grokker update"), AlertDialog.BUTTON_NEGATIVE);
		idle(800);
		assertFalse(wasShown("update successful"));
		// After a cancel no success dialog appears and the reader keeps minor version 4. A
		// reprompt then offers the same update again.
		assertEquals(4, ugi.getFirmwareVersionMinor());

		ugi.repromptForAutomaticFirmwareUpdateIfAvailable();
		click(dialog("An update is available"), AlertDialog.BUTTON_POSITIVE);
		dialog("grokker update");
		plug(false);
		AlertDialog failed = dialog("update failed");
		assertEquals(View.GONE, failed.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void aLoaderIsUpdatedWithoutAsking() throws Exception {
		// The reader described as a loader is updated with no offer at all, and ends at minor
		// version 3 rather than the 5 reached by the upgrade path.
		connectWithDefaultUi("loader = 1\nfirmware = 1.0.0\n");
		AlertDialog done = dialog("update successful");
		assertEquals(0, prompts());
		click(done, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> ugi.isConnected() && !ugi.isUpdateRequired());
		assertEquals(3, ugi.getFirmwareVersionMinor());
	}

	@Test
	public void anIncompatibleReaderNeedsAnUpdate() throws Exception {
		connectWithDefaultUi("protocol = 12\n");
		waitFor(() -> ugi.getConnectionState() == Ugi.ConnectionStates.INCOMPATIBLE_READER);
		assertTrue(ugi.isUpdateRequired());
	}

	@Test
	public void debugOffersThePreviousVersion() throws Exception {
		// A reader already at 2.5.0 gets no offer. With the debug switch on, a forced check offers
		// 2.4.7 instead.
		connectWithDefaultUi("firmware = 2.5.0\n");
		idle(300);
		assertEquals(0, prompts());
		ugi.debug_setForceFirmwareUpdateToPreviousVersion(true);
		assertTrue(ugi.forceFirmwareGrokkerCheck());
		AlertDialog prompt = dialog("An update is available");
		assertTrue(Shadows.shadowOf(prompt).getMessage().toString().contains("Version: 2.4.7"));
	}
}
