/*
 * Tests setting the reader's region against the local server's region list, tuning the antenna,
 * and the dialogs of the default configuration UI that ask for a region when the reader has none.
 * Plain tests call the Ugi directly through the setRegion helper. UI tests open with the default
 * UI on a phone model the server knows, plug in, then find and click alerts by their leading text.
 * reply is shared by the asynchronous callbacks, and each wait first clears the slot it polls.
 */
package com.nordalio.api;

import android.app.AlertDialog;
import android.view.View;

import com.nordalio.stubs.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegionTest extends ReaderHarness {
	/**
	 * reply[0] holds a callback's result or the region names; reply[1] holds the suggested index.
	 */
	final Object[] reply = new Object[2];

	void setRegion(String name) {
		// Cleared so waitFor sees this call's answer and not an earlier one.
		reply[0] = null;
		ugi.setRegion(name, ok -> reply[0] = ok);
		waitFor(() -> reply[0] != null);
	}

	@Test
	public void setsTheRegionFromTheServersList() throws Exception {
		writeReader("region = 2\n");
		connect();
		setRegion("ETSI");
		// Setting the region the reader already has is refused.
		assertEquals(false, reply[0]);
		reply[0] = null;
		ugi.getRegionNames((names, suggested) -> { reply[0] = names; reply[1] = suggested; });
		waitFor(() -> reply[0] != null);
		assertArrayEquals(new String[] {"FCC", "ETSI", "Japan", "Australia"}, (String[]) reply[0]);
		// The suggestion is the reader's current region, at index 1 in the server's list.
		assertEquals(1, reply[1]);
		assertEquals("ETSI", ugi.getRegionName());

		setRegion("Japan");
		assertEquals(true, reply[0]);
		assertEquals("Japan", ugi.getRegionName());
		assertEquals(8, ugi.getAntennaTuning().length);
		assertEquals(916800, ugi.getAntennaTuning()[0]);
		// A name that is not in the list is refused.
		setRegion("Atlantis");
		assertEquals(false, reply[0]);

		// A reader whose region is not set must have it set; the server is asked for every region.
		assertTrue(ugi.debug_unsetRegionConfiguredFlag());
		assertTrue(ugi.getUserMustSetRegion() && ugi.getUserCanSetRegion());
		ugi.getRegionNames((names, suggested) -> { reply[0] = names; reply[1] = suggested; });
		// reply[0] still holds false from the refused name, so the wait keys on the suggestion
		// instead. A value of -1 means no region is suggested.
		waitFor(() -> reply[1] != null && (Integer) reply[1] == -1);
		setRegion("FCC");
		assertFalse(ugi.getUserMustSetRegion());
	}

	/** The default UI on a phone the server knows (jack at the bottom), the connection open. */
	void openWithDefaultUi(String reader) throws Exception {
		writeReader(reader);
		createWithDefaultUi("SM-A525");
		ugi.openConnection();
	}

	@Test
	public void defaultUiSetsAnUnsetRegion() throws Exception {
		// region_set 0 makes the default UI ask for a region as soon as the reader is plugged in.
		openWithDefaultUi("region_set = 0\nfirmware = 9.0.0\n");
		plug(true);
		AlertDialog choose = dialog("Please choose the region");
		assertTrue(wasShown("loading regions"));
		// The negative button is hidden, so the choice cannot be cancelled.
		assertEquals(View.GONE, choose.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// Item 3 is the fourth entry of the server's list, which is Australia.
		Shadows.shadowOf(choose).clickOnItem(3);
		click(choose, AlertDialog.BUTTON_POSITIVE);
		// A warning must be accepted before the region is actually set.
		click(dialog("Setting a region other than"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog done = dialog("Set region to Australia");
		assertTrue(wasShown("setting region"));
		click(done, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Australia", ugi.getRegionName());
		assertFalse(ugi.getUserMustSetRegion());

		// The reader keeps the region set when plugged in again: no second choice.
		int shown = ShadowDialog.getShownDialogs().size();
		plug(false);
		waitFor(() -> !ugi.isConnected());
		plug(true);
		waitFor(() -> ugi.isConnected());
		idle(300);
		assertEquals("Australia", ugi.getRegionName());
		assertFalse(ugi.getUserMustSetRegion());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void defaultUiSetsNothingWhenNoRegionIsChosen() throws Exception {
		openWithDefaultUi("region_set = 0\nfirmware = 9.0.0\n");
		plug(true);
		// Pressing OK with no item chosen sets nothing and shows no warning.
		click(dialog("Please choose the region"), AlertDialog.BUTTON_POSITIVE);
		idle(100);
		assertFalse(wasShown("Setting a region other than"));
		assertTrue(ugi.getUserMustSetRegion());
	}

	@Test
	public void defaultUiTellsWhenTheReaderRefusesTheRegion() throws Exception {
		openWithDefaultUi("region_set = 0\nfirmware = 9.0.0\n");
		// A second server with its own data answers the region setting with an error. It is
		// stopped in finally even if the test fails.
		CloudServer refusing = new CloudServer(0, new File("src/test/data/refused-region"));
		try {
			UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + refusing.getPort());
			plug(true);
			AlertDialog choose = dialog("Please choose the region");
			Shadows.shadowOf(choose).clickOnItem(0);
			click(choose, AlertDialog.BUTTON_POSITIVE);
			click(dialog("Setting a region other than"), AlertDialog.BUTTON_POSITIVE);
			click(dialog("Error setting region Out of band"), AlertDialog.BUTTON_POSITIVE);
			// After the error, a fresh choice dialog appears, not the old one.
			assertTrue(dialog("Please choose the region") != choose);
			assertTrue(ugi.getUserMustSetRegion());
		} finally {
			refusing.stop();
		}
	}

	@Test
	public void defaultUiRetriesWithoutTheServerAndCancelsWhenUnplugged() throws Exception {
		openWithDefaultUi("region_set = 0\nfirmware = 9.0.0\n");
		// An address where no server answers, so loading regions fails and the retry dialog
		// appears.
		UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:9");
		plug(true);
		AlertDialog retry = dialog("Before using a new Grokker");
		// The working server is restored before Retry, so the retry loads the list.
		UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + serverPort());
		click(retry, AlertDialog.BUTTON_POSITIVE);
		AlertDialog choose = dialog("Please choose the region");
		plug(false);
		waitFor(() -> !choose.isShowing());
		// After unplugging, either the region is still unset or the reader is gone.
		assertTrue(ugi.getUserMustSetRegion() || !ugi.isConnected());
	}

	@Test
	public void defaultUiTellsWhenTheFirmwareCannotSetRegions() throws Exception {
		// region_settable 0 makes the UI say the firmware cannot set regions.
		openWithDefaultUi("region_set = 0\nregion_settable = 0\nfirmware = 9.0.0\n");
		plug(true);
		dialog("This firmware version does not support region setting");
		assertFalse(ugi.getUserCanSetRegion());
	}

	@Test
	public void tunesTheAntennaOverTheRegionsFrequencies() throws Exception {
		// The region's frequencies, in the order tuning must visit them.
		writeReader("frequencies = 865700, 866300, 866900, 867500\n");
		connect();
		final List<Integer> tuned = new ArrayList<Integer>();
		ugi.tuneAntenna((frequency, reflectedPower, numTuned, numTotal) -> {
			tuned.add(frequency);
			assertEquals(4, numTotal);
			// Returning false lets tuning continue to the next frequency.
			return false;
		}, ok -> reply[0] = ok);
		waitFor(() -> reply[0] != null);
		assertEquals(true, reply[0]);
		assertEquals(Arrays.asList(865700, 866300, 866900, 867500), tuned);
		int[] tuning = ugi.getAntennaTuning();
		assertEquals(8, tuning.length);
		// The test expects eight tuning values, with the last tuned frequency at index 6.
		assertEquals(867500, tuning[6]);

		// Returning true stops it after that frequency.
		tuned.clear();
		reply[0] = null;
		// tuned.add always returns true, so the lambda returns true once numTuned is 2. Tuning
		// stops there and the completion reports false.
		ugi.tuneAntenna((frequency, reflectedPower, numTuned, numTotal) -> tuned.add(frequency) && numTuned == 2,
				ok -> reply[0] = ok);
		waitFor(() -> reply[0] != null);
		assertEquals(false, reply[0]);
		assertEquals(2, tuned.size());
	}
}
