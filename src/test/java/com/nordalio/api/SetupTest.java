package com.nordalio.api;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends ReaderHarness {

	@Test
	public void createsOnceAndAgainAfterRelease() {
		Ugi first = connect();
		try {
			Ugi.createSingleton(context, null);
			fail("second singleton");
		} catch (IllegalStateException expected) {
		}
		plug(false);
		ugi.closeConnection();
		activity.pause().stop().destroy();
		first.release();

		// The new singleton gets the reader's callbacks, not the released one.
		states.clear();
		Ugi second = connect();
		assertNotSame(first, second);
		assertTrue(second.isConnected());
		assertEquals(Ugi.ConnectionStates.CONNECTED, states.get(states.size() - 1));
	}

	@Test
	public void releaseGivesUpTheAudioFocusItHolds() {
		connect();
		ShadowAudioManager audio = Shadows.shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
		AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
		ugi.release();
		ugi = null;
		assertSame(listener, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void deprecatedCreateTakesTheApplication() {
		ugi = Ugi.create(RuntimeEnvironment.getApplication());
		assertSame(null, ugi.getConfigurationDelegate());
		assertFalse(ugi.getDoAutomaticConfiguration());
	}

	@Test
	public void defaultConfigurationUiIsTheDelegate() {
		// The server was asked once before and had no entry for this model.
		context.getSharedPreferences(Ugi.PREFERENCES_KEY, 0).edit()
				.putBoolean("listLoadedFromServer", true).commit();
		ugi = Ugi.createSingleton(context);
		assertTrue(ugi.getConfigurationDelegate() instanceof UgiDefaultConfigurationUi);
		assertSame(ugi, ugi.getConfigurationDelegate().getUgi());
		assertTrue(ugi.getDoAutomaticConfiguration());
	}
}
