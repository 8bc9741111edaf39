/*
 * Provides what every reader test needs. Before each test, the server URL points at a local server
 * started once per class, and the reader file is reset to a bare serial number. create() and
 * connect() build the singleton Ugi and resume AppActivity, which hands its lifecycle to that Ugi.
 * Teardown unplugs, destroys the activity, closes and releases the Ugi, so the next test can
 * create a fresh singleton. All asynchronous results are observed by stepping the Robolectric main
 * looper in 5 ms increments through waitFor and idle.
 */
package com.nordalio.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordalio.stubs.CloudServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * What the tests share: the app's activity, the host's plug broadcast, the reader file that the
 * reader stand-in reads (UGI_READER_FILE, set by the build), and waiting on the main looper.
 */
public abstract class ReaderHarness {
	/**
	 * Read once at class load. If it is unset, new File(null) in writeReader throws
	 * NullPointerException.
	 */
	static final String READER_FILE = System.getenv("UGI_READER_FILE");

	/** The app's activity: it hands its lifecycle to the Ugi under test. */
	public static class AppActivity extends UgiActivity {
		/**
		 * Static so a test can set it before the activity is built. setUpHarness resets it so it
		 * never leaks into the next test.
		 */
		static boolean handleRotation;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(android.R.style.Theme_DeviceDefault);
			// The theme is set before super.onCreate so it applies from the activity's start.
			super.onCreate(savedInstanceState);
		}

		@Override
		public boolean ugiShouldHandleRotation() {
			return handleRotation;
		}

		@Override
		public Ugi getUgi() {
			// Returns the static field, so the activity always sees the current test's Ugi, or
			// null before create.
			return ugi;
		}
	}

	/**
	 * Static because AppActivity reads it. tearDownHarness releases and clears it.
	 */
	static Ugi ugi;
	Context context;
	ActivityController<AppActivity> activity;
	/**
	 * Every state reported by the listener added in create(), in arrival order.
	 */
	final List<Ugi.ConnectionStates> states = new ArrayList<Ugi.ConnectionStates>();

	@Before
	public void setUpHarness() throws IOException {
		context = RuntimeEnvironment.getApplication();
		AppActivity.handleRotation = false;
		// Points the Ugi's server client at the local server, starting the server on first use.
		UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + serverPort());
		// Replaces whatever a previous test wrote, so tags and settings do not carry over.
		writeReader("serial_number = 1234\n");
	}

	/** The server stand-in, serving stubs/server/data; started once for a test class. */
	static CloudServer server;

	/**
	 * Creates the server lazily, once per class until stopServer clears it. An IOException fails
	 * the test as an AssertionError.
	 */
	static int serverPort() {
		try {
			if (server == null) {
				server = new CloudServer(0, new File("stubs/server/data"));
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return server.getPort();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			// Cleared so the next class's first serverPort starts a new server.
			server = null;
		}
	}

	@After
	public void tearDownHarness() {
		// Tests that never created a Ugi skip this teardown.
		if (ugi != null) {
			plug(false);
			if (activity != null) {
				activity.pause().stop().destroy();
			}
			ugi.closeConnection();
			// Lets the close finish on the looper before the Ugi is released.
			idle(200);
			ugi.release();
			ugi = null;
		}
		// Detaches any logging lambda a test installed, so it is not called after the test ends.
		Jni.setLoggingDestination(null);
	}

	static void writeReader(String text) throws IOException {
		// FileWriter truncates, so each call replaces the whole reader file rather than appending
		// to it.
		try (FileWriter w = new FileWriter(new File(READER_FILE))) {
			w.write(text);
		}
	}

	/** Creates the Ugi (null delegate unless given) and a resumed activity that listens for states. */
	Ugi create(UgiConfigurationDelegate delegate) {
		ugi = Ugi.createSingleton(context, delegate);
		ugi.addConnectionStateListener(new Ugi.ConnectionStateListener() {
			@Override
			public void connectionStateChanged(Ugi.ConnectionStates s) {
				states.add(s);
			}
		});
		// setup() takes the activity through create, start and resume. The idle lets posted work
		// run.
		activity = Robolectric.buildActivity(AppActivity.class).setup();
		idle(150);
		return ugi;
	}

	/**
	 * Creates the Ugi with the default configuration UI, on a phone of the given model (null keeps
	 * Robolectric's, which the server doesn't know), and resumes the app's activity.
	 */
	void createWithDefaultUi(String model) {
		if (model != null) {
			ShadowBuild.setModel(model);
		}
		ugi = Ugi.createSingleton(context);
		activity = Robolectric.buildActivity(AppActivity.class).setup();
		idle(150);
	}

	/** Creates the Ugi with no delegate, opens the connection and plugs the reader in. */
	Ugi connect() {
		create(null);
		ugi.openConnection();
		plug(true);
		// Blocks until connected, failing after ten seconds.
		waitFor(() -> ugi.isConnected());
		return ugi;
	}

	/** The host's broadcast for a headset with a microphone going in or out of the jack. */
	void plug(boolean in) {
		// Both extras go together: 1 for in, 0 for out.
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", in ? 1 : 0).putExtra("microphone", in ? 1 : 0));
		// Runs the receivers of the broadcast before returning.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	static void waitFor(Callable<Boolean> condition) {
		// The deadline is wall-clock, so time spent on other threads counts toward the ten
		// seconds.
		long deadline = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				// Checked only after a false result, so a condition that already holds never times
				// out.
				assertTrue("timed out", System.currentTimeMillis() < deadline);
				step();
			}
		} catch (Exception e) {
			// Exceptions thrown by the condition are wrapped. The timeout's AssertionError is an
			// Error, so it passes through unchanged.
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper for a while. */
	static void idle(int ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Five milliseconds on the main looper's clock and in real time, so delayed posts come due. */
	static void step() {
		// Advancing only the looper clock would give background threads no real time. Sleeping
		// alone would leave delayed posts unrun.
		ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a showing alert whose title or message starts with the text. */
	static AlertDialog dialog(String text) {
		final AlertDialog[] found = {null};
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()) {
					ShadowAlertDialog s = Shadows.shadowOf((AlertDialog) d);
					// String.valueOf turns a null title or message into "null", so startsWith
					// never throws. If several alerts match, the last one wins.
					if (String.valueOf(s.getTitle()).startsWith(text) || String.valueOf(s.getMessage()).startsWith(text)) {
						found[0] = (AlertDialog) d;
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Whether an alert with that title or message was ever shown. */
	static boolean wasShown(String text) {
		// Unlike dialog(), this also counts alerts that have since been dismissed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				ShadowAlertDialog s = Shadows.shadowOf((AlertDialog) d);
				if (String.valueOf(s.getTitle()).startsWith(text) || String.valueOf(s.getMessage()).startsWith(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Clicks a button of the alert as a user would. */
	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Lets the handlers of the click run before the caller continues.
		idle(20);
	}
}
