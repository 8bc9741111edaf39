/*
 * Checks what the Ugi reports about the reader: descriptive and battery values read from the
 * reader file, the stages and result of a connection test, sound settings kept within reader
 * limits, EPC helpers, and logging. Each test writes a reader file, creates or connects the Ugi
 * through the harness, and pumps the looper until asynchronous results arrive.
 */
package com.nordalio.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends ReaderHarness {

	@Test
	public void describesTheReaderInTheFile() throws Exception {
		// Each key sets a value the getters read back. For example, battery_millivolts 3800 must
		// come back as a voltage of 3.8.
		writeReader("serial_number = 777\ninternal_id = 55\nfirmware = 3.1.9\nhardware_name = Grokker\n"
				+ "hardware_revision = 7\nregion = 2\nmax_power = 27.5\nmax_sensitivity = -70\n"
				+ "battery = 1\nbattery_percent = 64\nbattery_minutes = 90\nbattery_millivolts = 3800\n"
				+ "battery_mah = 1500\ncharging = 1\n");
		create(null);
		// Before any connection, the description is "Not connected" and there is no battery info.
		assertEquals("Not connected", ugi.getReaderDescription());
		assertNull(ugi.getBatteryInfo());
		ugi.openConnection();
		plug(true);
		waitFor(() -> ugi.isConnected());
		assertEquals("Protocol 24, HW: Grokker.5-915 (ID 777), firmware: 3.1.9, region ETSI", ugi.getReaderDescription());
		assertEquals(Ugi.ReaderHardwareTypes.GROKKER, ugi.getReaderHardwareType());
		assertEquals(55, ugi.getReaderInternalId());
		assertEquals(27.5, ugi.getMaxPower(), 0);
		assertEquals(-70, ugi.getMaxSensitivity());
		assertTrue(ugi.getHasBattery());
		assertEquals(64, ugi.getBatteryCapacity());
		assertEquals(1500, ugi.getBatteryCapacity_mAh());
		Ugi.BatteryInfo battery = ugi.getBatteryInfo();
		assertEquals(64, battery.percentRemaining);
		assertEquals(90, battery.minutesRemaining);
		assertEquals(3.8, battery.voltage, 1e-9);
		// The file has no key for external power, and the test expects it off while charging and
		// scanning are on.
		assertTrue(battery.isCharging && battery.canScan && !battery.externalPowerIsConnected);
		assertTrue(ugi.getDeviceInitializedSuccessfully());
		Calendar built = Calendar.getInstance();
		built.setTime(ugi.getSdkVersionDateTime());
		assertTrue(built.get(Calendar.YEAR) >= 2026);

		Ugi.DiagnosticData d = ugi.getDiagnosticData(true);
		assertEquals(1.0, d.byteProtocolSkewFactor, 0);
		assertTrue(d.packetProtocolPacketsSent > 0);
		// The test expects a call with false, right after one with true, to report zero packets
		// sent.
		assertEquals(0, ugi.getDiagnosticData(false).packetProtocolPacketsSent);

		plug(false);
		waitFor(() -> !ugi.isConnected());
		assertEquals("Not connected", ugi.getReaderDescription());
		// Unplugging resets both the description and the initialized flag.
		assertFalse(ugi.getDeviceInitializedSuccessfully());
	}

	@Test
	public void testsTheConnection() {
		// Created but not plugged in: the test must end with NOT_PLUGGED_IN and report no stage at
		// all.
		create(null);
		final List<Integer> stages = new ArrayList<Integer>();
		// Holds the results, successes and tries passed to the completion callback.
		final Object[] result = new Object[3];
		AudioConnectionParams params = new AudioConnectionParams();
		ugi.testConnection(params, 5, (stage, attempts, retries) -> stages.add(stage),
				(results, successes, tries) -> { result[0] = results; result[1] = successes; result[2] = tries; });
		waitFor(() -> result[0] != null);
		assertEquals(Ugi.TestConnectionResults.NOT_PLUGGED_IN, result[0]);
		assertTrue(stages.isEmpty());

		plug(true);
		result[0] = null;
		ugi.testConnection(params, 5, (stage, attempts, retries) -> stages.add(stage),
				(results, successes, tries) -> { result[0] = results; result[1] = successes; result[2] = tries; });
		waitFor(() -> result[0] != null);
		assertEquals(Ugi.TestConnectionResults.SUCCESS, result[0]);
		assertEquals(5, result[1]);
		// Once plugged in, all five requested tries succeed.
		assertEquals(5, result[2]);
		// Each stage is reported once, in this order.
		assertEquals(List.of(Ugi.TestConnectionState_CONNECTING, Ugi.TestConnectionState_GETTING_INFO,
				Ugi.TestConnectionState_FIRST_ECHO), stages);
	}

	@Test
	public void keepsTheSoundsItIsGiven() throws Exception {
		// The reader advertises 5 volume levels and at most 2 tones per sound.
		writeReader("volume_levels = 5\nmax_tones = 2\n");
		connect();
		assertEquals(5, ugi.getNumVolumeLevels());
		assertEquals(2, ugi.getMaxTonesInSound());

		Ugi.GeigerCounterSound g = new Ugi.GeigerCounterSound();
		g.frequency = 3000;
		g.durationMsec = 4;
		g.clickRate = 2.9;
		g.maxClicksPerSecond = 25;
		g.historyDepthMsec = 500;
		ugi.setGeigerCounterSound(g);
		Ugi.GeigerCounterSound back = ugi.getGeigerCounterSound();
		assertEquals(3000, back.frequency);
		// The click rate set as 2.9 must read back as exactly 2.
		assertEquals(2, back.clickRate, 0);
		assertEquals(500, back.historyDepthMsec);

		ugi.setFoundItemSound(new Ugi.SpeakerTone[] {new Ugi.SpeakerTone(1000, 50), new Ugi.SpeakerTone(2000, 60)});
		Ugi.SpeakerTone[] tones = ugi.getFoundItemSound();
		assertEquals(2, tones.length);
		assertEquals(2000, tones[1].getFrequency());
		assertEquals(60, tones[1].getDurationMsec());

		// The reader keeps no more than its maximum.
		ugi.setFoundLastItemSound(new Ugi.SpeakerTone[] {new Ugi.SpeakerTone(1, 2), new Ugi.SpeakerTone(3, 4),
				new Ugi.SpeakerTone(5, 6)});
		// Three tones are given, but only the reader's maximum of two are kept.
		assertEquals(2, ugi.getFoundLastItemSound().length);
	}

	@Test
	public void epcValues() {
		create(null);
		// Each no-argument UgiEpc is in the library's own format and differs from the next one
		// created.
		UgiEpc fresh = new UgiEpc();
		UgiEpc other = new UgiEpc();
		assertTrue(fresh.isNordaLioEpc());
		assertFalse(fresh.equals(other));
		assertTrue(fresh.toTagURI().startsWith("urn:epc:tag:gid-96:"));
		assertNull(fresh.getManufacturerNameIfUnprogrammed());

		UgiEpc sgtin = new UgiEpc("3034257BF7194E4000001A85");
		assertFalse(sgtin.isNordaLioEpc());
		// An EPC outside that format renders as a raw 96-bit URI. toString gives lower case.
		assertEquals("urn:epc:raw:96.x3034257BF7194E4000001A85", sgtin.toTagURI());
		assertEquals("3034257bf7194e4000001a85", sgtin.toString());
		assertArrayEquals(Util.stringToByteArray("3034257bf7194e4000001a85"), sgtin.toBytes());

		UgiEpc factory = new UgiEpc("E28011606000020000000000");
		// The prefix marks an unprogrammed factory EPC, for which a manufacturer name is known.
		assertTrue(factory.isUnprogrammedEpc());
		assertEquals("Impinj", factory.getManufacturerNameIfUnprogrammed());
		// A 17-digit string is accepted and recognized in the same way.
		assertEquals("Alien Technology", new UgiEpc("E2003412012345678").getManufacturerNameIfUnprogrammed());
		// A different prefix is not recognized as unprogrammed.
		assertFalse(new UgiEpc("E2FFF412012345678").isUnprogrammedEpc());
	}

	@Test
	public void loggingReachesTheReaderAndTheDestination() {
		final List<String> lines = new ArrayList<String>();
		final List<Boolean> onMain = new ArrayList<Boolean>();
		create(null);
		ugi.setLoggingDestination(s -> {
			lines.add(s);
			// Records each line and whether it arrived on the main looper's thread.
			onMain.add(Thread.currentThread() == android.os.Looper.getMainLooper().getThread());
		});
		// Only these three types are on, which is why no PACKET lines may appear.
		ugi.setLoggingStatus(Ugi.LoggingTypes.STATE | Ugi.LoggingTypes.INTERNAL_COMMAND
				| Ugi.LoggingTypes.INTERNAL_CONNECTION_STATE);
		ugi.openConnection();
		plug(true);
		waitFor(() -> ugi.isConnected());
		idle(50);
		assertTrue(lines.contains("STATE: openConnection"));
		assertTrue(lines.contains("COMMAND: open connection"));
		// The internal connection state is logged as the number 4.
		assertTrue(lines.contains("CONNECTION STATE: 4"));
		assertTrue(lines.stream().anyMatch(s -> s.startsWith("STATE: Connection state changed: CONNECTED at 48000 samples/second")));
		assertFalse(onMain.contains(false));
		assertFalse(lines.stream().anyMatch(s -> s.startsWith("PACKET:")));

		// Status 0 silences all logging, but the destination stays set.
		ugi.setLoggingStatus(0);
		lines.clear();
		ugi.closeConnection();
		idle(50);
		assertTrue(lines.isEmpty());
		assertNotNull(ugi.getLoggingDestination());
	}
}
