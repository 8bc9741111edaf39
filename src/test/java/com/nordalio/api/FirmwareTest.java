/*
 * Tests firmware updates against the stub server's channels. It covers listing updates with their
 * compatibility, a field trial limited to one serial number, loading a file into the app's files
 * directory, and installing it through Install, which records progress and can cancel. load and
 * loadUpdate turn the asynchronous callbacks into return values by waiting on holder arrays.
 */
package com.nordalio.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends ReaderHarness {
	/**
	 * This is the release channel's newest file; its name carries version 2.5.0, one minor version
	 * above the reader's default.
	 */
	static final String UPGRADE = "fw-2.5.0-2026-10-01.ugif";

	List<UgiFirmwareUpdateInfo> load(String channel) {
		// Two slots are needed because the answer itself may be null. reply[1] marks that the
		// callback ran, and reply[0] holds the list.
		final Object[] reply = {null, false};
		ugi.loadUpdatesFromChannel(channel, updates -> { reply[0] = updates; reply[1] = true; });
		waitFor(() -> (Boolean) reply[1]);
		@SuppressWarnings("unchecked")
		List<UgiFirmwareUpdateInfo> updates = (List<UgiFirmwareUpdateInfo>) reply[0];
		return updates;
	}

	static List<String> names(List<UgiFirmwareUpdateInfo> updates) {
		List<String> names = new ArrayList<String>();
		for (UgiFirmwareUpdateInfo u : updates) {
			// Joining name and compatibility lets one string list check both the order and the
			// classification.
			names.add(u.getName() + " " + u.getCompatibilityValue());
		}
		return names;
	}

	@Test
	public void looksForUpdatesInAChannel() throws Exception {
		create(null);
		// Before a reader is connected, the channel lookup answers null rather than a list.
		assertNull(load(Ugi.FIRMWARE_CHANNEL_RELEASE));
		ugi.openConnection();
		plug(true);
		waitFor(() -> ugi.isConnected());
		List<UgiFirmwareUpdateInfo> updates = load(Ugi.FIRMWARE_CHANNEL_RELEASE);
		// The list is newest first, each entry judged against the reader's 2.4.7: newer is
		// UPGRADE, equal is SAME_VERSION, older is DOWNGRADE.
		assertEquals(List.of(UPGRADE + " UPGRADE", "fw-2.4.7-2026-06-15.ugif SAME_VERSION",
				"fw-2.3.0-2026-01-20.ugif DOWNGRADE"), names(updates));
		UgiFirmwareUpdateInfo newest = updates.get(0);
		assertEquals(5, newest.getSoftwareVersionMinor());
		assertEquals(2, newest.getCompatibilityMajor());
		assertEquals("Faster inventories", newest.getNotes());
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("America/Denver"));
		assertEquals("2026-10-01", day.format(newest.getSofwareVersionDate()));
		assertNull(load("nightly"));

		// The second argument is a reader version. null still gives UPGRADE, 2.4.8 is INCOMPATIBLE
		// with this file, and unparsable text or a file name without a full version gives INVALID.
		assertEquals(Ugi.CompatibilityValues.UPGRADE, ugi.firmwareCheckCompatibility(UPGRADE, "2.0.0"));
		assertEquals(Ugi.CompatibilityValues.UPGRADE, ugi.firmwareCheckCompatibility(UPGRADE, null));
		assertEquals(Ugi.CompatibilityValues.INCOMPATIBLE, ugi.firmwareCheckCompatibility(UPGRADE, "2.4.8"));
		assertEquals(Ugi.CompatibilityValues.INVALID, ugi.firmwareCheckCompatibility(UPGRADE, "two"));
		assertEquals(Ugi.CompatibilityValues.INVALID, ugi.firmwareCheckCompatibility("fw-2.5.ugif", null));
	}

	@Test
	public void aFieldTrialIsOnlyForItsReaders() throws Exception {
		writeReader("serial_number = 5555\n");
		connect();
		// With serial number 5555, the release list starts with a 2.6.0 trial file that the
		// default reader is not offered.
		assertEquals("fw-2.6.0-2026-11-01.ugif UPGRADE", names(load(Ugi.FIRMWARE_CHANNEL_RELEASE)).get(0));
	}

	/** Records an install; cancels at the first progress report when asked. */
	static class Install implements Ugi.FirmwareUpdateDelegate {
		final List<Boolean> canCancel = new ArrayList<Boolean>();
		Ugi.FirmwareUpdateReturnValues result;
		boolean cancel;

		/**
		 * Every call appends its canCancel flag, so the list's length is the number of progress
		 * reports. Returning true asks for a cancel.
		 */
		public boolean firmwareUpdateProgress(int amountSoFar, int amountTotal, boolean canCancel) {
			this.canCancel.add(canCancel);
			assertTrue(amountSoFar <= amountTotal);
			return cancel;
		}

		public void firmwareUpdateCompleted(Ugi.FirmwareUpdateReturnValues result, int secondsElapsed) {
			this.result = result;
		}
	}

	boolean loadUpdate(String name) {
		final Boolean[] loaded = {null};
		ugi.loadUpdateWithName(name, ok -> loaded[0] = ok);
		waitFor(() -> loaded[0] != null);
		return loaded[0];
	}

	Install install(Install delegate, Ugi.FirmwareUpdateReturnValues expected) {
		// firmwareUpdate's return value only says whether the install started; the outcome arrives
		// later through firmwareUpdateCompleted. For SUCCESS this waits for delegate.result and
		// checks the in-progress flag on both sides.
		assertEquals(expected, ugi.firmwareUpdate(delegate));
		if (expected == Ugi.FirmwareUpdateReturnValues.SUCCESS) {
			assertTrue(ugi.isUpdateInProgress());
			waitFor(() -> delegate.result != null);
			assertFalse(ugi.isUpdateInProgress());
		}
		return delegate;
	}

	@Test
	public void downloadsAndInstallsUpdates() throws Exception {
		connect();
		// With nothing loaded yet the answer is NO_FILE, and a name the server lacks loads
		// nothing.
		assertEquals(Ugi.FirmwareUpdateReturnValues.NO_FILE, ugi.firmwareUpdate(new Install()));
		assertFalse(loadUpdate("fw-9.9.9-2030-01-01.ugif"));

		assertTrue(loadUpdate(UPGRADE));
		File saved = new File(context.getFilesDir(), "_NordaLioSDK/" + UPGRADE);
		assertTrue(saved.isFile());
		Install cancelled = new Install();
		cancelled.cancel = true;
		// The install starts with SUCCESS but ends CANCELLED, and the reader stays at minor
		// version 4.
		assertEquals(Ugi.FirmwareUpdateReturnValues.CANCELLED, install(cancelled, Ugi.FirmwareUpdateReturnValues.SUCCESS).result);
		assertEquals(4, ugi.getFirmwareVersionMinor());

		Install plain = install(new Install(), Ugi.FirmwareUpdateReturnValues.SUCCESS);
		assertEquals(Ugi.FirmwareUpdateReturnValues.SUCCESS, plain.result);
		// Cancel is allowed at the first progress report but not at the last.
		assertTrue(plain.canCancel.get(0));
		assertFalse(plain.canCancel.get(plain.canCancel.size() - 1));
		waitFor(() -> ugi.isConnected());
		assertEquals(5, ugi.getFirmwareVersionMinor());

		// Encoding 2, from the development channel.
		assertEquals(List.of("fw-2.6.1-2026-12-01.ugif UPGRADE"), names(load(Ugi.FIRMWARE_CHANNEL_DEVELOPMENT)));
		assertTrue(loadUpdate("fw-2.6.1-2026-12-01.ugif"));
		// Loading the newer file removed the one saved earlier.
		assertFalse(saved.exists());
		assertEquals(Ugi.FirmwareUpdateReturnValues.SUCCESS, install(new Install(), Ugi.FirmwareUpdateReturnValues.SUCCESS).result);
		waitFor(() -> ugi.getFirmwareVersionMinor() == 6);
		assertEquals(1, ugi.getFirmwareVersionBuild());

		// A downgrade needs permission.
		assertTrue(loadUpdate("fw-2.3.0-2026-01-20.ugif"));
		assertEquals(Ugi.FirmwareUpdateReturnValues.INCOMPATIBLE_VERSION, ugi.firmwareUpdate(new Install()));

		// A corrupt file is refused before the reader sees it.
		File corrupt = new File(context.getFilesDir(), "_NordaLioSDK/" + UPGRADE);
		String text = new String(Files.readAllBytes(new File("stubs/server/data/updates/" + UPGRADE).toPath()), StandardCharsets.US_ASCII);
		Files.write(corrupt.toPath(), text.replace("firmware 2.5.0", "firmware 2.5.1").getBytes(StandardCharsets.US_ASCII));
		// Deleting the downgrade file leaves the rewritten upgrade file as the only one loaded,
		// since each load removed its predecessor.
		new File(context.getFilesDir(), "_NordaLioSDK/fw-2.3.0-2026-01-20.ugif").delete();
		assertEquals(Ugi.FirmwareUpdateReturnValues.BAD_FILE, ugi.firmwareUpdate(new Install()));
		// One extra leading byte is also enough for BAD_FILE.
		Files.write(corrupt.toPath(), ("x" + text).getBytes(StandardCharsets.US_ASCII));
		assertEquals(Ugi.FirmwareUpdateReturnValues.BAD_FILE, ugi.firmwareUpdate(new Install()));
	}

	@Test
	public void unpluggingFailsTheInstall() throws Exception {
		connect();
		assertTrue(loadUpdate(UPGRADE));
		Install delegate = new Install() {
			@Override
			public boolean firmwareUpdateProgress(int amountSoFar, int amountTotal, boolean canCancel) {
				// canCancel is empty only during the first call, so the jack is pulled once,
				// before super records anything.
				if (this.canCancel.isEmpty()) {
					plug(false);
				}
				return super.firmwareUpdateProgress(amountSoFar, amountTotal, canCancel);
			}
		};
		// The install started, but the unplug ends it with PROTOCOL_FAILURE, and the reader keeps
		// minor version 4 after reconnecting.
		assertEquals(Ugi.FirmwareUpdateReturnValues.PROTOCOL_FAILURE, install(delegate, Ugi.FirmwareUpdateReturnValues.SUCCESS).result);
		waitFor(() -> !ugi.isConnected());
		plug(true);
		waitFor(() -> ugi.isConnected());
		assertEquals(4, ugi.getFirmwareVersionMinor());
	}
}
