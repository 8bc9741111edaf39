/*
 * Exercises the inventory API against a reader whose tags are lines written to the reader file.
 * Each test writes tag lines, connects through the harness, starts an inventory with a Recorder
 * delegate, and pumps the looper with waitFor until the expected callbacks have arrived. Recorder
 * collects and counts what every listener hears, so assertions can check order, filtering and stop
 * codes. continual() supplies the shared base configuration that each test extends. Only one
 * inventory may be active at a time, so each one is stopped, closed or unplugged before the next
 * starts.
 */
package com.nordalio.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest extends ReaderHarness {
	/**
	 * The four EPCs differ only in their last byte (01 to 04), which is what lets the select-mask
	 * test pick out C alone.
	 */
	static final String A = "3034257BF7194E4000000001", B = "3034257BF7194E4000000002";
	static final String C = "3034257BF7194E4000000003", D = "3034257BF7194E4000000004";
	/**
	 * A carries TID and user bytes and B carries TID only. Individual tests append C and D when
	 * they need more tags.
	 */
	static final String TAGS = "tag = " + A + " tid=E2801160200074CF085C0ADB user=0102030405060708\n"
			+ "tag = " + B + " tid=E2801160200074CF085C0ADC\n";

	/** A delegate that implements every listener and records what it hears. */
	static class Recorder implements UgiInventoryDelegate, UgiInventoryDelegate.InventoryDidStartListener,
			UgiInventoryDelegate.InventoryDidStopListener, UgiInventoryDelegate.InventoryFilterListener,
			UgiInventoryDelegate.InventoryFilterLowLevelListener, UgiInventoryDelegate.InventoryTagChangedListener,
			UgiInventoryDelegate.InventoryHistoryIntervalListener, UgiInventoryDelegate.InventoryTagFoundListener,
			UgiInventoryDelegate.InventoryTagSubsequentFindsListener {
		/**
		 * Upper-case EPCs in the order of their first find. A null tag would be stored as null.
		 */
		final List<String> found = new ArrayList<String>();
		/**
		 * Each entry is the EPC's lower-case toString, followed by " visible" or " gone" and then
		 * " first" on a first find. This is why checks compare against toLowerCase() of the
		 * constants.
		 */
		final List<String> changed = new ArrayList<String>();
		/**
		 * One entry per inventoryDidStop, holding its result code. A normal stop delivers 0 in
		 * runsAnInventory.
		 */
		final List<Integer> stops = new ArrayList<Integer>();
		/**
		 * subsequent sums numFinds across calls rather than counting calls. detailed sums the
		 * lengths of the per-read arrays.
		 */
		int starts, subsequent, history, detailed;
		/**
		 * The filters reject an EPC whose string matches these, ignoring case. Tests set them to C
		 * or D.
		 */
		String rejected = "", rejectedLowLevel = "";

		public void inventoryDidStart() { starts++; }
		public void inventoryDidStop(int result) { stops.add(result); }
		/**
		 * Returning true for a match is what keeps C out of found and out of the inventory's tags.
		 */
		public boolean inventoryFilter(UgiEpc epc) { return epc.toString().equalsIgnoreCase(rejected); }
		public boolean inventoryFilterLowLevel(byte[] epc) {
			// The same match on the raw EPC bytes, converted to a hex string. It keeps D out.
			return Util.byteArrayToString(epc).equalsIgnoreCase(rejectedLowLevel);
		}
		public void inventoryTagChanged(UgiTag tag, boolean firstFind) {
			changed.add(tag.getEpc() + (tag.getTagReadState().isVisible() ? " visible" : " gone") + (firstFind ? " first" : ""));
		}
		public void inventoryHistoryInterval() { history++; }
		public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] data) {
			// Upper-cased so entries compare equal to the constants A to D.
			found.add(tag == null ? null : tag.getEpc().toString().toUpperCase());
			if (data != null) detailed += data.length;
		}
		public void inventoryTagSubsequentFinds(UgiTag tag, int numFinds, UgiInventory.DetailedPerReadData[] data) {
			subsequent += numFinds;
		}
	}

	static UgiRfidConfiguration.Builder continual() {
		// Continuous mode capped at 50 rounds per second. Callers add their options before
		// build().
		return new UgiRfidConfiguration.Builder().withContinual(true).withMaxRoundsPerSecond(50);
	}

	@Test
	public void runsAnInventory() throws Exception {
		// C and D are added so each filter has a tag to reject.
		writeReader(TAGS + "tag = " + C + "\ntag = " + D + "\n");
		connect();
		Recorder r = new Recorder();
		r.rejected = C;
		r.rejectedLowLevel = D;
		// TID 12 bytes and user 8 bytes match the lengths in TAGS. A 50 ms history interval with
		// depth 4 lets the test wait for more than one history callback and then expect a
		// four-entry read history.
		UgiRfidConfiguration config = continual().withReportSubsequentFinds(true).withMaxTidBytes(12)
				.withMaxUserBytes(8).withHistoryIntervalMSec(50).withHistoryDepth(4).withReportRssi(true).build();
		UgiInventory inventory = ugi.startInventory(r, config);
		// subsequent > 2 and history > 1 can only hold after several rounds, so the later
		// read-count and history checks see real repetition.
		waitFor(() -> r.found.size() == 2 && r.subsequent > 2 && r.history > 1);
		assertEquals(1, r.starts);
		assertEquals(Arrays.asList(A, B), r.found);
		assertTrue(inventory.isScanning());
		assertEquals(2, inventory.getTags().size());
		assertNull(inventory.getTagByEpc(new UgiEpc(C)));
		assertNull(inventory.getTagByEpc(new UgiEpc(D)));
		UgiTag a = inventory.getTagByEpc(new UgiEpc(A));
		assertArrayEquals(Util.stringToByteArray("E2801160200074CF085C0ADB"), a.getTidBytes());
		assertArrayEquals(Util.stringToByteArray("0102030405060708"), a.getUserBytes());
		assertTrue(a.getTagReadState().isVisible());
		assertTrue(a.getTagReadState().getTotalReads() > 1);
		assertEquals(4, a.getTagReadState().getReadHistory().length);
		assertTrue(a.getTagReadState().getMostRecentRssiI() < 0);
		// A second start while an inventory is active must throw IllegalStateException.
		try {
			ugi.startInventory(r, config);
			fail("second inventory");
		} catch (IllegalStateException expected) {
		}

		// B leaves the field and comes back.
		writeReader("tag = " + A + "\n");
		// Rewriting the file with A alone makes B drop out of the field. The test then waits for
		// B's " gone" change.
		waitFor(() -> r.changed.contains(B.toLowerCase() + " gone"));
		assertFalse(inventory.getTagByEpc(new UgiEpc(B)).getTagReadState().isVisible());
		writeReader(TAGS);
		waitFor(() -> r.changed.contains(B.toLowerCase() + " visible"));
		// The assertion requires that A's first sighting is the first change reported.
		assertEquals(r.changed.get(0), A.toLowerCase() + " visible first");

		// Pausing reports a stop to the first delegate but keeps the inventory and its tags.
		inventory.pauseInventory();
		assertTrue(inventory.isPaused());
		assertFalse(inventory.isScanning());
		waitFor(() -> r.stops.size() == 1);
		Recorder second = new Recorder();
		// Resume swaps in a new delegate and configuration. A and B are already known, so second
		// hears only subsequent finds and no found calls.
		inventory.resumeInventory(second, continual().withReportSubsequentFinds(true).build());
		assertFalse(inventory.isPaused());
		waitFor(() -> second.starts == 1 && second.subsequent > 0);
		assertTrue(second.found.isEmpty());

		final boolean[] stopped = {false};
		// The stop completes asynchronously. The lambda writes into a one-element array that
		// waitFor polls.
		inventory.stopInventory(() -> stopped[0] = true);
		waitFor(() -> stopped[0]);
		// After the resume, the stop is reported only to the current delegate, with code 0.
		assertEquals(Arrays.asList(0), second.stops);
		assertNull(ugi.getActiveInventory());
		assertFalse(inventory.isScanning());
		// The round count stays readable after the stop and must pass 5.
		waitFor(() -> inventory.getNumInventoryRounds() > 5);
	}

	@Test
	public void seeksAndIgnoresEpcs() throws Exception {
		writeReader(TAGS + "tag = " + C + "\n");
		connect();
		Recorder one = new Recorder();
		// Seeking only B reports B even though A and C are in the field. idle(100) leaves time for
		// any wrong extra find to show up.
		UgiInventory inventory = ugi.startInventory(one, continual().build(), new UgiEpc(B));
		waitFor(() -> one.found.size() == 1);
		idle(100);
		assertEquals(Arrays.asList(B), one.found);
		stop(inventory);

		Recorder list = new Recorder();
		// A list seeks several EPCs at once, reported in file order.
		inventory = ugi.startInventory(list, continual().build(), Arrays.asList(new UgiEpc(A), new UgiEpc(C)));
		waitFor(() -> list.found.size() == 2);
		idle(100);
		assertEquals(Arrays.asList(A, C), list.found);
		stop(inventory);

		Recorder ignoring = new Recorder();
		// The inverse: every EPC except those listed is reported.
		inventory = ugi.startInventoryIgnoringEpcs(ignoring, continual().build(), Arrays.asList(new UgiEpc(A)));
		waitFor(() -> ignoring.found.size() == 2);
		idle(100);
		assertEquals(Arrays.asList(B, C), ignoring.found);
		stop(inventory);

		// The select mask: EPC bits 88 to 95 must read 0x03.
		Recorder masked = new Recorder();
		// An 8-bit mask at bit offset 88 of the EPC bank covers the last byte of a 96-bit EPC.
		// Only C ends in 03 (A and B end in 01 and 02).
		inventory = ugi.startInventory(masked, continual().withSelectBank(UgiRfidConfiguration.MemoryBank.Epc)
				.withSelectOffset(88).withSelectMask(new byte[] {3}).withSelectMaskBitLength(8).build());
		waitFor(() -> masked.found.size() == 1);
		idle(100);
		assertEquals(Arrays.asList(C), masked.found);
		stop(inventory);
	}

	@Test
	public void inventoryTypesComeFromTheReader() throws Exception {
		writeReader(TAGS);
		connect();
		// The type list is checked only after connect(), as the test name says it comes from the
		// reader.
		int types = UgiRfidConfiguration.getNumInventoryTypes();
		assertTrue(types > 1);
		assertEquals("Single find", UgiRfidConfiguration.getInventoryTypeName(3));
		// An index equal to the count is out of range and gives null.
		assertNull(UgiRfidConfiguration.getInventoryTypeName(types));
		// Type 0 must be continuous, with subsequent finds, a history, and the Geiger-counter
		// sound.
		UgiRfidConfiguration locate = UgiRfidConfiguration.forInventoryType(0);
		assertTrue(locate.wantsContinual() && locate.wantsReportSubsequentFinds() && locate.getHistoryDepth() > 0);
		assertEquals(UgiRfidConfiguration.SoundTypes.GEIGER_COUNTER, locate.getSoundType());

		// A single find stops by itself after one round.
		Recorder r = new Recorder();
		// Type 3 ends by itself: one stop callback, no active inventory, and exactly one round.
		UgiInventory inventory = ugi.startInventory(r, UgiRfidConfiguration.forInventoryType(3));
		waitFor(() -> r.stops.size() == 1);
		assertEquals(Arrays.asList(A, B), r.found);
		assertNull(ugi.getActiveInventory());
		waitFor(() -> inventory.getNumInventoryRounds() == 1);

		// Detailed per-read data, from a configuration given nothing else.
		Recorder detailed = new Recorder();
		// Two tags in the field must yield two per-read entries in total. This inventory is left
		// running for teardown to close.
		ugi.startInventory(detailed, continual().withDetailedPerReadData(true).build());
		waitFor(() -> detailed.detailed == 2);
	}

	@Test
	public void closingOrUnpluggingStopsTheInventory() throws Exception {
		writeReader(TAGS);
		connect();
		Recorder r = new Recorder();
		ugi.startInventory(r, continual().build());
		waitFor(() -> r.found.size() == 2);
		// Closing the connection ends the inventory with one stop callback and clears the active
		// inventory.
		ugi.closeConnection();
		waitFor(() -> r.stops.size() == 1);
		assertNull(ugi.getActiveInventory());

		// The jack is still plugged in from connect(), so reopening alone reconnects.
		ugi.openConnection();
		waitFor(() -> ugi.isConnected());
		Recorder unplugged = new Recorder();
		ugi.startInventory(unplugged, continual().build());
		waitFor(() -> unplugged.found.size() == 2);
		plug(false);
		waitFor(() -> unplugged.stops.size() == 1);
		// An unplug ends the inventory with a nonzero code, unlike the 0 of a normal stop.
		assertTrue(unplugged.stops.get(0) != 0);
		assertNull(ugi.getActiveInventory());
		// With no reader present, startInventory returns null instead of throwing.
		assertNull(ugi.startInventory(unplugged, continual().build()));
	}

	/**
	 * Pumps the looper until the stop callback has run, so the next startInventory finds no active
	 * inventory.
	 */
	static void stop(UgiInventory inventory) {
		final boolean[] stopped = {false};
		inventory.stopInventory(() -> stopped[0] = true);
		waitFor(() -> stopped[0]);
	}
}
