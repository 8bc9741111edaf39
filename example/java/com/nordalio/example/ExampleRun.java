/*
 * Points the library at a local server stub before the activity is built, so the Ugi made in
 * onCreate already finds its URL base set. The loop then alternates idling the main looper and
 * sleeping, so that both posted callbacks and background threads advance for four seconds.
 */
package com.nordalio.example;

import android.content.Intent;

import com.nordalio.api.UgiServer;
import com.nordalio.stubs.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the example, under Robolectric: starts the server stand-in, runs the
 * activity, plugs the reader in, lets the main looper run for a few seconds, then tears down.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		CloudServer server = new CloudServer(0, new File("stubs/server/data"));
		// The port is read back from the server rather than reusing the 0 passed to its
		// constructor.
		UgiServer.getSingleton().setServerUrlBase("http://127.0.0.1:" + server.getPort());
		ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
		// A headset-plug broadcast with state 1 and a microphone is how the run plugs the reader
		// in.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", 1).putExtra("microphone", 1));
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		// The Ugi is static and outlives the activity, so it is closed and released explicitly.
		// Only after that is the server stopped.
		activity.pause().stop().destroy();
		ExampleActivity.ugi.closeConnection();
		ExampleActivity.ugi.release();
		server.stop();
	}
}
