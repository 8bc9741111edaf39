/*
 * Acts as the process-wide entry point to an audio-jack RFID reader, wrapping a native layer (Jni)
 * that does the protocol work. The class tracks Activity lifecycle calls to pause and resume the
 * connection, and turns raw native connection states into ConnectionStates for registered
 * listeners. When a configuration delegate is supplied, it also runs a chain of delegate
 * interactions: an auto-rotate warning, region selection, and firmware update prompts. A
 * background thread, woken through a lock and condition, polls a server channel for firmware
 * updates. Downloaded update files are verified and installed from a private directory. Call
 * createSingleton first, forward each Activity's lifecycle calls, then call openConnection.
 */
package com.nordalio.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The starting point for general NordaLio operations.
 * <p>
 * Once an instance of this class has been instantiated and you have an {@link Activity} your application can open a connection
 * to the Grokker accessory{@link #openConnection()} and perform operations such as {@link #startInventory(UgiInventoryDelegate, UgiRfidConfiguration)} as well as setting
 * up callbacks to receive {@link ConnectionStateListener connection state changes} such as when the Grokker connects or disconnects.
 */
public class Ugi {
	private static final String TAG = "UGI";

	/**
	 * Firmware channel names. They are sent as the channel query parameter by
	 * loadUpdatesFromChannelInternal, and the automatic check started from
	 * configAfterCreateAfterAutoRotate always uses the release channel.
	 */
	public static final String FIRMWARE_CHANNEL_RELEASE = "release";
	public static final String FIRMWARE_CHANNEL_DEVELOPMENT = "development";

	public static final int TestConnectionState_CONNECTING = 0;
	public static final int TestConnectionState_GETTING_INFO = 1;
	public static final int TestConnectionState_FIRST_ECHO = 2;

	/** The possible return values for a test connection call. */
	public enum TestConnectionResults {
		/** The test was successful. */
		SUCCESS,
		/** The test failed because no NordaLio device is plugged in. */
		NOT_PLUGGED_IN,
		/** The test failed because the Grokker can't be communicated with. */
		CANNOT_HANDSHAKE,
		/** The test failed because the Grokker cannot report its device information. */
		CANNOT_GET_INFO,
		;

		/**
		 * Maps an integer index to a result by array position, so the order must match the
		 * declaration order; for example, index 2 yields CANNOT_HANDSHAKE.
		 */
		static final TestConnectionResults[] TABLE = {
				SUCCESS,
				NOT_PLUGGED_IN,
				CANNOT_HANDSHAKE,
				CANNOT_GET_INFO,
			};
	}

	/**
	 * Reads the native layer's flag directly; nothing on the Java side caches it.
	 */
	public boolean getDeviceInitializedSuccessfully() {
		return Jni.GetDeviceInitializedSuccessfully();
	}

	/** The location of the audio jack on the device.
	 * 
	 * @see #getAudioJackLocationPreference()
	 * @see #setAudioJackLocation(AudioJackLocation)
	 */
	public enum AudioJackLocation {
		/** The exact jack location has not been specified. */
		Default,
		/** The jack is on the top of the device. */
		Top,
		/** The jack is on the bottom of the device. */
		Bottom,
		;
		
		/** Converts an integer to an AudioJackLocation.
		 * 
		 * @param jackLocationInt the integer
		 * @return the AudioJackLocation
		 * @see #getInt()
		 */
		public static AudioJackLocation fromInt(int jackLocationInt) {
			// Any value other than 1 or 2 falls back to Default, including 0, negatives or a stale
			// stored number such as 7. This keeps a bad preference value from throwing.
			return (jackLocationInt == 1) ? Top : (jackLocationInt == 2) ? Bottom : Default;
		}
		
		/** Converts an AudioJackLocation to an integer.
		 * 
		 * @return the integer
		 * @see #fromInt(int)
		 */
		public int getInt() {
			// Inverse of fromInt: Default is 0, Top is 1 and Bottom is 2. These are the integers
			// stored in SharedPreferences, so changing them would misread values saved earlier.
			return (this == Default) ? 0 : (this == Top) ? 1 : 2;
		}
	}

	/** The name of the SharedPreferences file used by the SDK. */
	static final String PREFERENCES_KEY = "com.nordalio.discovergrok";
	
	/**
	 * Key under PREFERENCES_KEY that holds AudioJackLocation.getInt(); missing means Default (0).
	 */
	private static final String AUDIO_JACK_LOCATION_KEY = "audioJackLocation";

	/**
	 * Static bit mask of LoggingTypes shared by every instance and read throughout the class as
	 * (loggingStatus & flag) != 0. The constructor resets it to STATE, so a value set before
	 * createSingleton is overwritten.
	 */
	static int loggingStatus;
	/**
	 * Only stored and returned here; nothing in this class reads it to change how log lines are
	 * written.
	 */
	private boolean loggingTimestamp;
	
	/**
	 * Bit flags for {@link Ugi#setLoggingStatus(int)}.
	 */
	public static class LoggingTypes {
		/** console log private */
		public static final int INTERNAL_BYTE_PROTOCOL = 0x0001;
		/** console log private */
		public static final int INTERNAL_CONNECTION_ERRORS = 0x0002;
		/** console log private */
		public static final int INTERNAL_CONNECTION_STATE = 0x0004;
		/** console log private */
		public static final int INTERNAL_PACKET_PROTOCOL = 0x0008;
		/** console log private */
		public static final int INTERNAL_COMMAND = 0x0010;
		/** console log private */
		public static final int INTERNAL_INVENTORY = 0x0020;
		/** console log private */
		public static final int INTERNAL_FIRMWARE_UPDATE = 0x0040;

		/** Log state changes */
		public static final int STATE = 0x1000;

		/** Log inventory rounds summary */
		public static final int INVENTORY = 0x2000;

		/** Log details of inventory rounds. This can be a lot of data. */
		public static final int INVENTORY_DETAIL = 0x4000;
	};

	/** A destination for log data. */
	public interface LoggingDestination {
		/** Process a log message.
		 * 
		 * @param s the log message
		 */
		public void logString(String s);
	}
	
	/** Possible connection states. */
	public enum ConnectionStates {
		/** Cannot open a connection because no device is plugged in. */
		NOT_CONNECTED,
		/** Trying to open a connection. Either not plugged in or we can't talk to the Grokker. */
		CONNECTING,
		/** The connected reader is not compatible with this software; a firmware update is required. */
		INCOMPATIBLE_READER,
		/** The appropriate connection is open. */
		CONNECTED
	};

	/** The interface which must be implemented to receive information when the connection to a Grokker changes.
	 * <p>
	 * As with all status-driven operations you should always also perform a {@link #getConnectionState()} when your {@link Activity} {@link Activity#onResume onResume}
	 * is invoked, as your {@link Activity} may not have been active to receive a connectionStateChanged callback.
	 */
	public interface ConnectionStateListener {
		/** This method will be called when the connection state changes.
		 * 
		 * @see #getConnectionState()
		 * @param newConnectionState the new state
		 */
		public void connectionStateChanged(ConnectionStates newConnectionState);
	}
	
	/**
	 * Listeners are called in insertion order. Being a plain list, adding the same listener twice
	 * makes it receive every change twice.
	 */
	private ArrayList<ConnectionStateListener> connectionStateListeners = new ArrayList<ConnectionStateListener>();
	/**
	 * Stays null until the native layer reports its first state, so getConnectionState can return
	 * null right after creation.
	 */
	private ConnectionStates connectionState;
	/**
	 * At most one inventory runs at a time. startInventory sets this field; it is cleared through
	 * clearActiveInventory or when the start fails.
	 */
	private UgiInventory activeInventory = null;
	
	/**
	 * Filled by the last successful getRegionNames response. setRegion can only look up names from
	 * this list and fails while it is null.
	 */
	private List<RegionEntry> lastRegionsLoaded = null;
	
	private Context context;
	
	/** The private constructor. */
	private Ugi(Context context, UgiConfigurationDelegate delegate) {
		this.context = context;
		
		// Native, utility and device-info setup runs only on the first construction after process
		// start or after release(), which resets firstInitDone.
		if (!firstInitDone) {
			Util.init();
			Jni.init(this);
			DeviceInfo.init(this, delegate != null);
			// Reads the stored jack location and writes it back through the setter. The real
			// effect is pushing the saved value into the native override before any connection
			// opens.
			this.setAudioJackLocation(this.getAudioJackLocationPreference());

			firstInitDone = true;
		}
		
		// Automatic audio configuration is turned on only when a delegate is given. openConnection
		// later turns it off if stored device info is found.
		this.configurationDelegate = delegate;
		if (configurationDelegate != null) {
			this.doAutomaticConfiguration = true;
			configurationDelegate.setUgi(this);
		}
		// Resets logging to state messages only on every construction, replacing any mask set
		// earlier.
		Ugi.loggingStatus = Ugi.LoggingTypes.STATE;
		// Private directory for downloaded .ugif update files. mkdir creates only one level, and a
		// failure is not checked here.
		this.directory = new File(context.getApplicationContext().getFilesDir(), "_NordaLioSDK");
		if (!this.directory.exists()) {
			this.directory.mkdir();
		}
		
		// Must come after native init. It is paired with ByteProtocolExit, which release() calls
		// first during teardown.
		Jni.ByteProtocolInit();
	}
	private static Ugi singleton;

	/**
	 * Runs the completion at once when the native layer already knows a current Activity.
	 * Otherwise the completion is queued until activityOnCreate flushes the queue after a 100 ms
	 * delay.
	 */
	public void waitForFirstActivity(Runnable completion) {
		if (Jni.getCurrentActivity() != null)
			completion.run();
		else
			this.waitingForActivityList.add(completion);
	}
	private ArrayList<Runnable> waitingForActivityList = new ArrayList<Runnable>();

	/**
	 * Creates the application singleton.
	 * You must call this before any other methods.
	 * 
	 * @param application the application context
	 * @return the UgiInstance
	 */
	@Deprecated
	public static Ugi create(Application application) {
		// Creates no delegate, so doAutomaticConfiguration stays false and none of the
		// configuration prompts run.
		return Ugi.createSingleton(application, null);
	}
	
	/**
	 * Creates the application singleton.
	 * You must call this before any other methods.
	 * This version uses the default configuration UI ({@link UgiDefaultConfigurationUi}).
	 * 
	 * @param context the application context
	 * @return the UgiInstance
	 */
	static public Ugi createSingleton(Context context) {
		// Same as the two-argument form, but with the default configuration UI as delegate, which
		// enables automatic configuration and the prompt chain.
		return Ugi.createSingleton(context, new UgiDefaultConfigurationUi());
	}
	
	/**
	 * Create the application singleton.
	 * You must call this before any other methods.
	 * This version will get information and prompt the user for what to do.
	 *
	 * @param context the application context
	 * @param delegate the delegate to call to get user responses, or null
	 * @return the UgiInstance
	 */
	static public Ugi createSingleton(Context context, UgiConfigurationDelegate delegate) {
		// A second creation throws until release() clears the singleton.
		if (singleton != null)
			throw new IllegalStateException("Only one Ugi object may be created");
		
		singleton = new Ugi(context, delegate);
		// The configuration chain starts only after singleton is assigned, so delegate callbacks
		// that reach back to the singleton find it set.
		if (singleton.configurationDelegate != null)
			singleton.configOnCreate();
		return singleton;
	}
	private final File directory;
	
	/**
	 * When the app last lost its final active Activity. appDidBecomeActive uses it to forget
	 * postponed firmware updates after an hour away; it is null while no background period is
	 * pending.
	 */
	private Date enteredBackgroundDate;

	/** Destroys the application singleton */
	public void release() {
		// Byte protocol shuts down before the rest of the native layer. Clearing singleton and
		// firstInitDone lets a later createSingleton repeat the full initialization.
		Jni.ByteProtocolExit();
		
		Jni.exit();
		Ugi.singleton = null;
		firstInitDone = false;
	}
	
	/**
	 * Static map from Activity to its screen-rotation flag. activityOnResume forwards a resume to
	 * the native layer only for activities registered here, and activityOnDestroy removes the
	 * entry.
	 */
	private static HashMap<Activity, Boolean> handleRotationMap = new HashMap<Activity, Boolean>();
	
	public void activityOnCreate(Activity activity, boolean handleScreenRotation)
	{	
		Ugi.handleRotationMap.put(activity, handleScreenRotation);
		
		// Queued waitForFirstActivity completions run on the main thread 100 ms later, not
		// synchronously, and the queue is then emptied so each runs once.
		if (this.waitingForActivityList.size() > 0) {
			Util.runOnMainThreadDelayed(100, new Runnable() {

				@Override
				public void run() {
					for (Runnable r : Ugi.this.waitingForActivityList)
						r.run();
					Ugi.this.waitingForActivityList.clear();
				}}
			);
		}
	}
	
	public void activityOnDestroy(Activity activity)
	{
		Jni.activityOnDestroy(activity);
		Ugi.handleRotationMap.remove(activity);
	}
	static boolean firstInitDone = false;
	
	public void activityOnResume(Activity activity)
	{
		// The count must go up before the native resume, so that appDidBecomeActive can reopen a
		// paused connection first.
		this.appOrServiceIsActive();

		Boolean handleScreenRotationObj = Ugi.handleRotationMap.get(activity);
		// An Activity that never went through activityOnCreate still counts as active, but the
		// native layer is not told it resumed.
		if (handleScreenRotationObj != null) {
			boolean handleScreenRotation = handleScreenRotationObj;
			Jni.activityOnResume(activity, handleScreenRotation);
		}
	}
	
	public void activityOnPause(Activity activity)
	{
		// The count goes down before the native pause. The actual connection pause is delayed 100
		// ms in appOrServiceIsNotActive.
		this.appOrServiceIsNotActive();
		
		Jni.activityOnPause(activity);
	}
	
	/**
	 * Net count of active activities or services, plus a flag so that appDidBecomeActive and
	 * appDidBecomeNotActive alternate strictly.
	 */
	private int activeActivityCount = 0;
	private boolean appIsActive = false;

	/**
	 * Call to indicate that the application or service is active.
	 * 
	 * Note that when a second activity becomes active, the ordering of the calls to start and pause
	 * don't match these "Activator" calls, but the net result is that this method will not 
	 * actually be acted upon until the last activity is paused and it isn't immediately replaced
	 * by this activity being resumed.
	 */
	public void appOrServiceIsActive() {
		// Example: A resumes (count 1, becomes active). A pauses (count 0, a 100 ms check is
		// scheduled). B resumes within that window (count 1), but appIsActive is still true, so
		// nothing is re-run. The delayed check then sees 1 and leaves the app active.
		this.activeActivityCount++;
		if (this.activeActivityCount == 1 && !this.appIsActive) {
			this.appIsActive = true;
			this.appDidBecomeActive();
		}
	}
	
	/**
	 * Call to indicate that the application or service is not active.
	 * 
	 * Note that when a second activity becomes active, the ordering of the calls to start and pause
	 * don't match these "Activator" calls, but the net result is that this method will not 
	 * actually be acted upon until the last activity is paused and it isn't immediately replaced
	 * by this activity being resumed.
	 */
	public void appOrServiceIsNotActive() {
		this.activeActivityCount--;
		// The 100 ms grace period lets the next Activity resume before the connection is torn down
		// during an Activity switch.
		if (this.activeActivityCount == 0) {
			Util.runOnMainThreadDelayed(100, new Runnable() {

				@Override
				public void run() {
					// Checked again after the delay because a resume in between may have raised
					// the count. The appIsActive test stops a second deactivation.
					if (Ugi.this.activeActivityCount == 0 && Ugi.this.appIsActive) {
						Ugi.this.appIsActive = false;
						Ugi.this.appDidBecomeNotActive();
					}
				}}
			);
		}
	}
	
	/**
	 * Resumes a connection the app still wants, asks for a firmware channel reload if at least 600
	 * s passed since the last load, and clears postponed-update readers after an hour in the
	 * background.
	 */
	private void appDidBecomeActive()
	{
		if (this.inOpenConnection) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
				Jni.log("STATE: Activity active, resuming connection");
			// commandOpenConnectionCalled acts as shouldReconnect here. If true, the native layer
			// reconnects with its previous parameters (null is passed for desired params). If
			// false, it does a fresh open using device-info parameters.
			CallJniCallCommandOpenConnection(this.commandOpenConnectionCalled);
		}
		
		this.forceFirmwareChannelReload(true);
		
		// Example: away for 61 minutes, so postponements are cleared and the date reset, and
		// prompts can appear again. Away for 30 minutes, so both are kept, and the hour keeps
		// counting from the first departure.
		if (enteredBackgroundDate != null) {
			long interval = new Date().getTime() - enteredBackgroundDate.getTime();
			if (interval >= DELAY_AFTER_USER_POSTPONES_UPDATE_BEFORE_ASKING_AGAIN) {
				firmwareUpdateReaderIdsCancelled.clear();
				enteredBackgroundDate = null;
			}
		}
	}
	
	
	/**
	 * One hour in milliseconds (60*60*1000 = 3,600,000).
	 */
	private final long DELAY_AFTER_USER_POSTPONES_UPDATE_BEFORE_ASKING_AGAIN = 60*60*1000;

	/**
	 * Pauses the connection without clearing inOpenConnection, so appDidBecomeActive reopens it.
	 * The native close is sent only if an open command was actually issued.
	 */
	private void appDidBecomeNotActive()
	{
		if (this.inOpenConnection) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
				Jni.log("STATE: No activities active, pausing connection");
			if (this.commandOpenConnectionCalled)
				Jni.CommandCloseConnection(true);
		}
		
		// Only the first departure is recorded, so repeated pause and resume cycles within the
		// hour do not restart the timer.
		if (enteredBackgroundDate == null)
			enteredBackgroundDate = new Date();
	}
	
	/**
	 * Updates both the local map used on resume and the native layer immediately.
	 */
	public void activityUpdateHandleScreenRotation(Activity activity, boolean handleScreenRotation)
	{
		Ugi.handleRotationMap.put(activity, handleScreenRotation);
		Jni.activityUpdateHandleScreenRotation(activity, handleScreenRotation);
	}
	
	public Activity getCurrentActivity() {
		return Jni.getCurrentActivity();
	}

	public void setAudioJackLocation(AudioJackLocation jackLocation) {
		// commit() writes synchronously, so the preference is on disk before the native override
		// is applied.
		SharedPreferences settings = this.context.getSharedPreferences(Ugi.PREFERENCES_KEY, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(Ugi.AUDIO_JACK_LOCATION_KEY, jackLocation.getInt());
	    editor.commit();
	    Jni.overrideJackLocation(jackLocation);
	}
	
	public AudioJackLocation getAudioJackLocationPreference() {
		SharedPreferences settings = this.context.getSharedPreferences(Ugi.PREFERENCES_KEY, Context.MODE_PRIVATE);
		// Missing key reads as Default's integer 0.
		int jackLocationInt = settings.getInt(Ugi.AUDIO_JACK_LOCATION_KEY, AudioJackLocation.Default.getInt());
		AudioJackLocation jackLocation = AudioJackLocation.fromInt(jackLocationInt);
		return jackLocation;
	}

	/**
	 * Fixed at construction. When null, every config* step and delegate prompt is skipped.
	 */
	private final UgiConfigurationDelegate configurationDelegate;
	/**
	 * When true, openConnection passes progress and completion callbacks so the native layer
	 * searches for working audio parameters. The auto-config completion and loading known device
	 * info turn it off.
	 */
	private boolean doAutomaticConfiguration = false;

	
	public UgiConfigurationDelegate getConfigurationDelegate() {
		return this.configurationDelegate;
	}
	
	public boolean getDoAutomaticConfiguration() {
		return this.doAutomaticConfiguration;
	}
	
	public void setDoAutomaticConfiguration(boolean doAutomaticConfiguration) {
		this.doAutomaticConfiguration = doAutomaticConfiguration;
	}
	
	Context getContext() {
		return this.context;
	}
	
	public interface GetJackOnTopCompletion {
		public void exec(boolean deviceRecognized, boolean isJackOnTop);
	}
	
	/**
	 * If no device info is known for this phone, reports (false, false), so callers treat the jack
	 * as not on top.
	 */
	public void getJackOnTop(final GetJackOnTopCompletion completion) {
		DeviceInfo.getDeviceInfo(new DeviceInfo.GetDeviceInfoCompletion() {
			public void exec(DeviceInfo deviceInfo, boolean loadedFromServer) {
				if (deviceInfo != null) {
					completion.exec(true, deviceInfo.configuration.isJackOnTop());
				} else
					completion.exec(false, false);
			}
		});
	}
	
	/**
	 * The app's intent to be connected: true from openConnection's device-info callback until
	 * closeConnection. Lifecycle pauses do not change it.
	 */
	private boolean inOpenConnection;
	/**
	 * Whether a native open command was issued for the current session. It decides between
	 * reconnecting and a fresh open on resume, and whether a close is needed on pause.
	 */
	private boolean commandOpenConnectionCalled;
	
	/**
	 * Opens a connection to the attached NordaLio device so requests (such as {@link #startInventory(UgiInventoryDelegate, UgiRfidConfiguration)}) can be performed.
	 * <p>
	 * You should wait for either a {@link ConnectionStates#CONNECTED} or a {@link ConnectionStates#NOT_CONNECTED} callback on
	 * {@link ConnectionStateListener#connectionStateChanged(ConnectionStates) connectionStateChanged} before performing additional operations,
	 * only after that has occurred will {@link #getSoftwareIsReader()} and similar methods be valid.
	 */
	public void openConnection() {
		// The return value says whether the device-info lookup will involve the delegate.
		// configBeforeGetDeviceInfo starts the delegate's waiting UI, and configAfterGetDeviceInfo
		// inside the callback finishes it.
		boolean getInfoInvokedDelegate = DeviceInfo.getDeviceInfo(new DeviceInfo.GetDeviceInfoCompletion() {
			public void exec(DeviceInfo deviceInfo, boolean invokedDelegate) {
				if (invokedDelegate && Ugi.this.configurationDelegate != null)
					Ugi.this.configAfterGetDeviceInfo();
				
				// Known device info already supplies audio parameters, so automatic configuration
				// is skipped for this open.
				if (deviceInfo != null)
					doAutomaticConfiguration = false;
				Ugi.this.inOpenConnection = true;

				if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
					Jni.log("STATE: openConnection");
				
				// The native open is sent only while some Activity is active. Otherwise it waits
				// for appDidBecomeActive, which calls it with shouldReconnect false because this
				// flag was reset.
				commandOpenConnectionCalled = false;
				if (Ugi.this.activeActivityCount > 0)
					CallJniCallCommandOpenConnection(false);
			}
		});
		if (this.configurationDelegate != null && getInfoInvokedDelegate)
			configBeforeGetDeviceInfo();
	}
	
	/**
	 * Issues the native open. With shouldReconnect false, desired parameters come from stored
	 * device info, or default AudioConnectionParams when none is known; with true, null lets the
	 * native layer reuse what it had.
	 */
	private void CallJniCallCommandOpenConnection(boolean shouldReconnect) {
		AudioConnectionParams desiredConnectionParams = null;
		if (!shouldReconnect) {
			DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
			if (deviceInfo != null)
				desiredConnectionParams = deviceInfo.configuration.getAudioConnectionParams();
			else
				desiredConnectionParams = new AudioConnectionParams();
		}
		// Both auto-configuration callbacks are built only when doAutomaticConfiguration is true.
		// Otherwise null is passed and the native layer opens with the given parameters only.
		Jni.CallCommandOpenConnection(shouldReconnect, desiredConnectionParams, this, this.doAutomaticConfiguration
				? new Jni.OpenConnectionConfigurationProgressCompletion() {

					@Override
					public void exec(boolean isPluggedIn, AudioConnectionParams params, int configNumber, int progressForConfig, int totalForConfig) {
						if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0) {
							if (isPluggedIn)
								Jni.log("STATE: auto config progress: #" + configNumber + " " + progressForConfig + "/" + totalForConfig + ": " + params.getSampleRate() + " samples/second, " + params.getSamplesPerBit() + " samples/bit");
							else
								Jni.log("STATE: auto config progress: disconnected");
						}
						if (Ugi.this.configurationDelegate != null)
							Ugi.this.configurationDelegate.autoConfigurationProgress(isPluggedIn, params, configNumber, progressForConfig, totalForConfig);
					}
				}
				: null,
			this.doAutomaticConfiguration
				? new Jni.OpenConnectionConfigurationCompletion() {

				@Override
				public void exec(boolean success, AudioConnectionParams params, int seconds) {
					if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0) {
						if (success)
							Jni.log("STATE: auto config completed successfully (" + seconds + " seconds): " + params.getSampleRate() + " samples/second, " + params.getSamplesPerBit() + " samples/bit");
						else
							Jni.log("STATE: auto config failed (" + seconds + " seconds)");
					}
					
					// Auto-configuration runs once per request. The result, success or failure, is
					// stored through DeviceInfo before the delegate hears of it.
					doAutomaticConfiguration = false;
					DeviceInfo.setAudioConfigurationFromAutoConfig(Ugi.this, success, params, seconds);
					if (Ugi.this.configurationDelegate != null)
						Ugi.this.configurationDelegate.autoConfigurationCompleted(success, params, seconds);
				}
				
			}
			: null
		);
		// Set only after the native call returns, so pause and resume know a close or reconnect is
		// needed.
		this.commandOpenConnectionCalled = true;
	}
	
	/** Closes the connection to the attached NordaLio device. */
	public void closeConnection() {
		// The inventory is stopped before the connection closes.
		if (this.activeInventory != null)
			this.activeInventory.stopInventory();

		// While paused, appDidBecomeNotActive already closed the native connection, so a second
		// close is skipped.
		if (this.activeActivityCount > 0)
			Jni.CommandCloseConnection(false);
		
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
			Jni.log("STATE: closeConnection called");

		this.inOpenConnection = false;
	}
	
	/**
	 * Returns true after {@link #openConnection()} has been called until {@link #closeConnection()} has been called. 
	 */
	public boolean isInOpenConnection() {
		return this.inOpenConnection;
	}
	
	/**
	 * Determines if anything is plugged into the audio jack.
	 * @return true if anything is plugged in
	 */
	public boolean isAnythingPluggedIntoAudioJack() {
		return Jni.isHeadsetPluggedIn();
	}

	/**
	 * Get the current connection state.
	 * @return the connection state
	 */
	public ConnectionStates getConnectionState() {
		return this.connectionState;
	}

	/**
	 * Adds a connection state listener to receive connection and disconnection notifications.
	 * 
	 * @param connectionStateListener the one to add
	 */
	public void addConnectionStateListener(ConnectionStateListener connectionStateListener) {
		this.connectionStateListeners.add(connectionStateListener);
	}

	/** Removes a connection state listener.
	 * 
	 * @param connectionStateListener the one to remove
	 */
	public void removeConnectionStateListener(ConnectionStateListener connectionStateListener) {
		this.connectionStateListeners.remove(connectionStateListener);
	}

	/** The connectionState changed, notify listeners and update the connectionState field.
	 * 
	 * @param newState the new connection state
	 * @internal
	 */
	private void sendConnectionStateChanged(ConnectionStates newState) {
		// Repeated reports of the same state are dropped, so listeners, the delegate and firmware
		// checks react only to real changes.
		if (this.connectionState != newState) {
			this.connectionState = newState;
			
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0) {
				String extra = "";
				// Reader details are read only in states where the native layer has talked to a
				// reader. In other states, getReaderDescription would only say "Not connected".
				if (this.connectionState == ConnectionStates.CONNECTED || this.connectionState == ConnectionStates.INCOMPATIBLE_READER) {
					AudioConnectionParams params = Jni.getByteProtocolGetConfigurationParams();
					extra = " at " + params.getSampleRate() + " samples/second, " + params.getSamplesPerBit() + " samples/bit: " + this.getReaderDescription()
						+ (this.getSoftwareIsReader() ? "" : " - LOADER");
				}
				Jni.log("STATE: Connection state changed: " + this.connectionState + extra);
			}

			if (newState == ConnectionStates.CONNECTED) {
				// A different internal id from the one recorded at the last successful channel
				// load means another reader was plugged in. Its cached update list no longer
				// applies, so the channel is reloaded at once rather than only after 600 s.
				boolean switchingGrokkers = this.getReaderInternalId() != Ugi.this.automaticCheckInternalId;
				if (switchingGrokkers) {
					this.automaticCheckInfos = null;
					Ugi.this.automaticCheckInternalId = 0;
				}
				this.forceFirmwareChannelReload(!switchingGrokkers);
			}
			
			// The delegate runs before public listeners, so firmware or region prompts are aborted
			// or started before app code reacts.
			if (this.configurationDelegate != null)
				this.configConnectionStateChanged(this.connectionState);
			
			for (ConnectionStateListener listener : this.connectionStateListeners)
				listener.connectionStateChanged(this.connectionState);
			

			// Runs on every real change. When connected with a cached list for this reader, it
			// offers an update; otherwise it triggers a channel reload, and the load completion
			// performs the check.
			this.forceFirmwareGrokkerCheck();
		}
	}

	/**
	 * Raw native values: 0 is NOT_CONNECTED, 1 (handshaking) and 2 (connecting) are both
	 * CONNECTING, 3 is INCOMPATIBLE_READER, and any other value is CONNECTED.
	 */
	void jniConnectionStateChanged(int jniConnectionState) {
		if (jniConnectionState == RAW_CONNECTION_STATE_NOT_CONNECTED) {
			this.sendConnectionStateChanged(ConnectionStates.NOT_CONNECTED);
		} else if (jniConnectionState == RAW_CONNECTION_STATE_HANDSHAKING) {
			this.sendConnectionStateChanged(ConnectionStates.CONNECTING);
		} else if (jniConnectionState == RAW_CONNECTION_STATE_CONNECTING) {
			this.sendConnectionStateChanged(ConnectionStates.CONNECTING);
		} else if (jniConnectionState == RAW_CONNECTION_STATE_INCOMPATIBLE_READER) {
			this.sendConnectionStateChanged(ConnectionStates.INCOMPATIBLE_READER);
		} else {
			this.sendConnectionStateChanged(ConnectionStates.CONNECTED);
		}
	}
	
	/**
	 * Determines if a device is plugged in and available to operate on.
	 * @return true if a device is connected
	 */
	public boolean isConnected() {
		return (this.connectionState == ConnectionStates.CONNECTED);
	}
	
	/**
	 * Gets the active NordaLio inventory, if any.
	 * @return the inventory, or null if there isn't one
	 * @see #startInventory(UgiInventoryDelegate, UgiRfidConfiguration)
	 * @see #startInventory(UgiInventoryDelegate, UgiRfidConfiguration, UgiEpc)
	 */
	public UgiInventory getActiveInventory() {
		return this.activeInventory;
	}
	
	/**
	 * Lets the next startInventory proceed; without it the one-inventory check would throw.
	 */
	void clearActiveInventory() {
		this.activeInventory = null;
	}
	
	/** 
	 * Starts an inventory by specifying the delegate and the inventory properties, as well as a list of EPCs to seek.
	 * @param delegate the {@link UgiInventoryDelegate} to call back to while the inventory is running.
	 * @param configuration the RFID configuration to use for this inventory.
	 * @param epcsToSeek the list of EPCs to discover <i>preferentially</i>, or null.
	 * @return the inventory.
	 */
	public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcsToSeek) {
		return this.startInventory(delegate, configuration, epcsToSeek, false);
	}
	
	/** 
	 * Starts an inventory by specifying the delegate and the inventory properties, as well as a list of EPCs to <i>ignore</i>.
	 * 
	 * @param delegate the {@link UgiInventoryDelegate} to call back to while the inventory is running.
	 * @param configuration the RFID configuration to use for this inventory.
	 * @param epcsToIgnore the list of EPCs to <i>not</i> discover during this inventory, or null.
	 * @return the inventory.
	 */
	public UgiInventory startInventoryIgnoringEpcs(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcsToIgnore) {
		return this.startInventory(delegate, configuration, epcsToIgnore, true);
	}
	
	/** 
	 * Starts an inventory by specifying the delegate and the inventory properties, as well as an optional list of EPCs.
	 * @param delegate the {@link UgiInventoryDelegate} to call back to while the inventory is running.
	 * @param configuration the RFID configuration to use for this inventory.
	 * @param epcs an optional list of EPCs to discover during this inventory, or null.
	 * @param isBlockList false to make the list a seek list, or true to make it an ignore list.
	 * @return the inventory.
	 */
	private UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, List<UgiEpc> epcs, boolean isBlockList) {
		// Only one inventory may run; a second start throws instead of replacing the first.
		if (this.activeInventory != null)
			throw new IllegalStateException("Can't start inventory when one is already active");
		this.activeInventory = new UgiInventory(this, configuration, delegate);
		// If the inventory fails to start, the field is cleared and null is returned, so callers
		// must check for null.
		boolean success = this.activeInventory.startInventory(epcs, isBlockList);
		if (!success)
			this.activeInventory = null;
		return this.activeInventory;
	}

	/**
	 * Starts an inventory by specifying the delegate and the inventory properties.
	 * @param delegate the {@link UgiInventoryDelegate} to call back to while the inventory is running.
	 * @param configuration the {@link UgiRfidConfiguration} to use for this inventory.
	 */
	public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration) {
		return this.startInventory(delegate, configuration, null, false);
	}

	
	/**
	 * Starts an inventory by specifying the delegate and the inventory properties, as well as an EPC to seek.
	 * @param delegate the {@link UgiInventoryDelegate} to call back to while the inventory is running.
	 * @param configuration the {@link UgiRfidConfiguration} to use for this inventory.
	 * @param epcToSeek the EPC to discover <i>preferentially</i>.
	 */
	public UgiInventory startInventory(UgiInventoryDelegate delegate, UgiRfidConfiguration configuration, UgiEpc epcToSeek) {
		// Wraps the single EPC in a seek list (not an ignore list). A null epcToSeek becomes a
		// one-element list holding null.
		List<UgiEpc> epcs = new ArrayList<UgiEpc>(1);
		epcs.add(epcToSeek);
		return this.startInventory(delegate, configuration, epcs, false);
	}

	// ++ INCOMPATIBLE_READER Support
	
	static private final int RAW_CONNECTION_STATE_NOT_CONNECTED = 0;
	static private final int RAW_CONNECTION_STATE_HANDSHAKING = 1;
	static private final int RAW_CONNECTION_STATE_CONNECTING = 2;
	static private final int RAW_CONNECTION_STATE_INCOMPATIBLE_READER = 3;
	
	// ++ Reports
	
	public int getRequiredProtocolVersion() { return Jni.GetRequiredProtocolVersion(); }
	public int getSupportedProtocolVersion() { return Jni.GetSupportedProtocolVersion(); }
	public int getReaderProtocolVersion() { return Jni.GetReaderProtocolVersion(); }
	
	/**
	 * The revision is capped at 5. For example, revision 7 on a type named T yields "T.5-915", and
	 * revision 3 yields "T.3-915".
	 */
	public String getReaderHardwareModel() {
		int revision = this.getReaderHardwareRevision();
		if (revision > 5)
			revision = 5;
		return this.getReaderHardwareTypeName() + "." + revision + "-915";
	}
	
	/**
	 * Indicates a hardware type for a serial number returned by {@link Ugi#getReaderSerialNumber()}. This is largely just informational.
	 * 
	 * @see Ugi#getReaderSerialNumber()
	 */
	public enum ReaderHardwareTypes {
		/** The reader hardware type is not recognized. The software may not have been updated to understand new hardware. */
		UNKNOWN,
		/** A prototype reader with the controller on a Silabs development board soldered on. */
		PROTOTYPE_SILABS_BOARD,
		/** A prototype board with optional hardware modules. */
		PROTOTYPE_ROGER,
		/** A micro Grokker. */
		PROTOTYPE_MICROREADER,
		/** Arnie. */
		PROTOTYPE_ARNIE,
		/** A production Grokker. */
		GROKKER,
		;
		/**
		 * Indexed by the native hardware type number, so the order must follow the native
		 * numbering.
		 */
		private static final ReaderHardwareTypes[] TABLE = {
			UNKNOWN,
			PROTOTYPE_SILABS_BOARD,
			PROTOTYPE_ROGER,
			PROTOTYPE_MICROREADER,
			PROTOTYPE_ARNIE,
			GROKKER,
		};
	}
	
	public ReaderHardwareTypes getReaderHardwareType() { 
		int hardwareTypeValue = Jni.GetReaderHardwareType();
		// Native values at or past the table length (6 or more) become UNKNOWN, so newer hardware
		// does not throw.
		return hardwareTypeValue < ReaderHardwareTypes.TABLE.length ? ReaderHardwareTypes.TABLE[hardwareTypeValue] : ReaderHardwareTypes.UNKNOWN;
	}
	
	public String getReaderHardwareTypeName() { 
		return Jni.GetReaderHardwareTypeName();
	}
	
	public int getReaderHardwareRevision() { return Jni.GetReaderHardwareRevision(); }
	public int getFirmwareVersionMajor() { return Jni.GetSoftwareVersionMajor(); }
	public int getFirmwareVersionMinor() { return Jni.GetSoftwareVersionMinor(); }
	public int getFirmwareVersionBuild() { return Jni.GetSoftwareVersionBuild(); }
	
	public int getReaderSerialNumber() { return Jni.GetReaderSerialNumber(); }
	
	/**
	 * Native reader id. It is used in server query strings and compared with
	 * automaticCheckInternalId to spot a reader switch.
	 */
	long getReaderInternalId() { return Jni.GetReaderInternalId(); }
	
	public String getRegionName() { return Jni.GetRegionName(); }
	int getRegionIndex() { return Jni.GetRegionIndex(); }
	
	public int getMaxTonesInSound() { return Jni.GetMaxTonesInSound(); }
	
	public double getMaxPower() { return Jni.GetMaxPower(); }
	public int getMaxSensitivity() { return Jni.GetMaxSensitivity(); }
	
	public int getNumVolumeLevels() { return Jni.GetNumVolumeLevels(); }
	
	/**
	 * False while the reader runs non-reader (loader) software. The state log then appends " -
	 * LOADER", and isUpdateRequired treats a CONNECTED loader as needing firmware.
	 */
	private boolean getSoftwareIsReader() { return Jni.GetSoftwareIsReader(); }
	
	public boolean getHasBattery() { return Jni.GetHasBattery(); }
	public boolean getHasExternalPower() { return Jni.GetHasExternalPower(); }
	
	public boolean getUserMustSetRegion() { return Jni.CommandUserMustSetRegion(); }
	public boolean getUserCanSetRegion() { return Jni.CommandUserCanSetRegion(); }
	
	public int getBatteryCapacity() { return Jni.GetBatteryCapacity(); }
	
	public int getBatteryCapacity_mAh() { return Jni.GetBatteryCapacitymAh(); }
	
	// -- Reports
	
	public String getReaderDescription()
	{
		String description;
		// Details are read only when a reader has answered (CONNECTED or INCOMPATIBLE_READER);
		// otherwise the fixed text is returned.
		if (this.isConnected() || this.connectionState == ConnectionStates.INCOMPATIBLE_READER)
			description = "Protocol " + this.getReaderProtocolVersion() + ", HW: " + this.getReaderHardwareModel() + " (ID " + this.getReaderSerialNumber() + ")" + 
				", firmware: " + this.getFirmwareVersionMajor() + "." + this.getFirmwareVersionMinor() + "." + this.getFirmwareVersionBuild() +
				", region " + this.getRegionName();
		else
			description = "Not connected";
		return description;
	}
	
	/**
	 * Plain value holder passed to and from the native layer with no checks on the Java side.
	 */
	public static class GeigerCounterSound {
		public int frequency;
		public double clickRate;
		public int durationMsec;
		public int maxClicksPerSecond;
		public int historyDepthMsec;
	}
	
	public GeigerCounterSound getGeigerCounterSound() { return Jni.getGeigerCounterSound(); };
	public void setGeigerCounterSound(GeigerCounterSound geigerCounterSound) { Jni.setGeigerCounterSound(geigerCounterSound); }
	
	/**
	 * Immutable frequency and duration pair; arrays of these describe the found-item sounds in the
	 * native layer.
	 */
	public static class SpeakerTone {
		private int frequency;
		private int durationMsec;
		
		public int getFrequency() { return this.frequency; }
		public int getDurationMsec() { return this.durationMsec; }
	
		public SpeakerTone(int frequency, int durationMsec) {
			this.frequency = frequency;
			this.durationMsec = durationMsec;
		}
	}
	
	public SpeakerTone[] getFoundItemSound() {
		return Jni.getFoundItemSound();
	}
	
	public void setFoundItemSound(SpeakerTone[] config) {
		Jni.setFoundItemSound(config);
	}
 

	public SpeakerTone[] getFoundLastItemSound() {
		return Jni.getFoundLastItemSound();
	}
	
	public void setFoundLastItemSound(SpeakerTone[] config) {
		Jni.setFoundLastItemSound(config);
	}
	// ++ Diagnostic Data
	
	public static class DiagnosticData {
		public int byteProtocolBytesReceived;
		public int byteProtocolBytesSent;
		public double byteProtocolSkewFactor;
		public int byteProtocolSubsequentReadTimeouts;
		
		public int packetProtocolPacketsReceived;
		public int packetProtocolPacketsSent;
		public int packetProtocolSendTimeouts;
		public int packetProtocolSendRetries;
		public int packetProtocolSendFailures;
		public int packetProtocolInvalidPackets;
		public int packetProtocolCrcMismatches;
		public int packetProtocolInternalCrcMismatches;

		public int rawTagFinds;
		public int inventoryUnique;
		public int inventoryForgotten;
		public int inventoryForgottenNotAcknowledged;
		public int inventoryForgottenNotSent;
		public int rawInventoryRounds;
	}
	
	/**
	 * When resetStatistics is true, the native counters are presumably cleared after being read,
	 * so the next call starts fresh.
	 */
	public DiagnosticData getDiagnosticData(boolean resetStatistics) {
		return Jni.getDiagnosticData(resetStatistics);
	}
	
	public static class BatteryInfo {
		public int percentRemaining;
		public int minutesRemaining;
		public double voltage;
		public boolean isCharging;
		public boolean externalPowerIsConnected;
		public boolean canScan;
	}
	
	public BatteryInfo getBatteryInfo() {
		return Jni.getBatteryInfo();
	}
	
	// ++ Region Operation

	/**
	 * The completion callback for a {@link #getRegionNames(GetRegionNamesCompletion) getRegionNames} call.
	 */
	public interface GetRegionNamesCompletion {
		/**
		 * The completion callback for a getRegionNames call.
		 *
		 * @param regionNames the names of the regions, or null if they could not be loaded
		 * @param suggestedIndex the index of the current region, or -1
		 */
		public void exec(String[] regionNames, int suggestedIndex);
	}

	/**
	 * A set of details for a region.
	 */
	static class RegionEntry {
		/**
		 * Fields are filled from the server's region JSON by name, so the field names must match
		 * the JSON keys.
		 */
		public String name;
		public int region;
		public int revisionNumber;
		public int minMsPerInventoryRound;
		public int maxPower;
		public boolean listenBeforeTalkDefault;
		public boolean listenBeforeTalkAllowOverride;
		public int listenBeforeTalkMS;
		public int listenBeforeTalkThreshhold;
		public int frequencyBand;
		public int maxTimePerFrequency;
		/**
		 * Passed whole to the native layer by setRegion and validateRegionEntry.
		 */
		public int[] frequencies;
	}

	/**
	 * JSON holder for the region response; the regions list becomes lastRegionsLoaded.
	 */
	private static class RegionFile {
		public List<RegionEntry> regions;
		
		RegionFile() {}
	}

	/**
	 * Public form that asks only for approved regions (all=false).
	 */
	public void getRegionNames(final GetRegionNamesCompletion completion) {
		this.getRegionNames(completion, false);
	}
	
	private void getRegionNames(final GetRegionNamesCompletion completion, final boolean includeNotYetApproved) {
		// Identifies the reader to the server by internal id, serial number and hardware revision.
		// The all flag also requests regions not yet approved.
		String path = "/firmware/regions" +
			"?internalId=" + this.getReaderInternalId() + 
			"&serialNumber=" + this.getReaderSerialNumber() +
			"&hardwareRevision=" + this.getReaderHardwareRevision() +
			"&all=" + includeNotYetApproved;
		UgiServer.getSingleton().apiGet(path, RegionFile.class,
				new UgiServer.ApiJsonCompletion<RegionFile>() {
					@Override
					public void exec(RegionFile result, int httpResultCode) {
						// A failed request reports null names and index -1, and leaves
						// lastRegionsLoaded as it was.
						if (result == null)
							completion.exec(null, -1);
						else {
							// Cached so that setRegion can later find the full entry for a chosen
							// name.
							Ugi.this.lastRegionsLoaded = result.regions;
							
							String[] ret = new String[Ugi.this.lastRegionsLoaded.size()];
							int suggestedIndex = -1;
							for (int i = 0; i < Ugi.this.lastRegionsLoaded.size(); i++) {
								RegionEntry regionEntry = Ugi.this.lastRegionsLoaded.get(i);
								// Validation runs only for the all-regions request, and a failure
								// only logs; the entry is still offered.
								if (includeNotYetApproved && !Jni.validateRegionEntry(regionEntry))
									Log.e(TAG, "Region validation error: " + regionEntry.name);
								ret[i] = regionEntry.name;
								// A suggestion is given only when the reader already has a region
								// set. If several entries share the region number, the last one
								// wins.
								if (!Ugi.this.getUserMustSetRegion() && regionEntry.region == Ugi.this.getRegionIndex())
									suggestedIndex = i;
							}
							completion.exec(ret, suggestedIndex);
						}
					}
				}
		);
	}

	/**
	 * The callback for a {@link Ugi#setRegion(String, SetRegionCompletion) setRegion} call.
	 */
	public interface SetRegionCompletion {
		/**
		 * Indicates if the region change was successful.
		 */
		public void exec(boolean success);
	}
	
	/**
	 * Looks the name up in the cached list (case-sensitive, first match) and passes that entry to
	 * the native layer. With no list loaded, or no match, it reports false at once.
	 */
	public void setRegion(final String name, final SetRegionCompletion completion) {
		if (this.lastRegionsLoaded == null) {
			completion.exec(false);
			return;
		}
		for (RegionEntry regionEntry : this.lastRegionsLoaded) {
			if (regionEntry.name.equals(name)) {
				Jni.setRegion(this, regionEntry, completion);
				return;
			}
		}
		completion.exec(false);
	}
	
	// Just for testing purposes: reset the "user has set the region" flag back to false
	public boolean debug_unsetRegionConfiguredFlag() {
		// Clears the reader's "user has set the region" flag, which makes getUserMustSetRegion
		// drive the region prompt again on the next connection.
		return Jni.CommandProvisionSetUserHasSetRegion(false);
	}

	public interface TuneAntennaOneFrequencyTunedCompletion {
		/** Indicates the result of tuning one frequency.
		 * 
		 * @param frequency the frequency just tuned
		 * @param reflectedPower the power reflected at that frequency
		 * @param numTuned the number of frequencies tuned so far
		 * @param numTotal the total number of frequencies
		 * @return true to stop tuning now, false to continue on
		 */
		public boolean exec(int frequency, int reflectedPower, int numTuned, int numTotal);
	}
	
	public interface TuneAntennaCompletion {
		/**
		 * The callback for completing antenna tuning.
		 * 
		 * @param success indicates whether tuning was generally successful; specific individual frequencies may still not be tuned
		 */
		public void exec(boolean success);
	}
	
	public void tuneAntenna(TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, final TuneAntennaCompletion completion) {
		// The per-frequency callback can stop tuning early by returning true; the final completion
		// still reports overall success.
		Jni.tuneAntenna(oneFrequencyTunedCompletion, completion);
	}
	
	public int[] getAntennaTuning() {
		return Jni.CommandGetAntennaTuning();
	}
	
	// ++ Automatic Firmware Update

	/**
	 * A possible result from checking the compatibility of the update versus the software.
	 * The enum values ascend in version number from INVALID to UPGRADE.
	 * 
	 * @see UgiFirmwareUpdateInfo#getCompatibilityValue()
	 * @see UgiFirmwareUpdateInfo#updateCompatibility()
	 */
	public enum CompatibilityValues {
		/** The file update is not for this reader */
		INVALID,
		/** The update cannot be installed on this reader */
		INCOMPATIBLE,
		/** The update is an older software version than is installed on the reader */
		DOWNGRADE,
		/** The update is the same version as is installed on the reader */
		SAME_VERSION,
		/** The update is a newer version than is installed on the reader */
		UPGRADE,
		;
		
		static final CompatibilityValues[] TABLE = {
			INVALID, INCOMPATIBLE, DOWNGRADE, SAME_VERSION, UPGRADE,
		};
	}

	/**
	 * JSON holder for the firmware channel response; every entry in updates becomes one
	 * UgiFirmwareUpdateInfo.
	 */
	private static class FirmwareFile {
		// Warning: The JSON interface depends on these names being exact.
		public List<FirmwareEntry> updates;
		public String channel;
		
		FirmwareFile() {}
	}
	
	/**
	 * One update as listed by the server. readerSerialNumbers and compatibility are passed through
	 * unchanged to UgiFirmwareUpdateInfo.
	 */
	private static class FirmwareEntry {
		// Warning: The JSON interface depends on these names being exact.
		public String name;
		public int protocol;
		public String compatibility;
		public String notes;
		public Collection<Integer> readerSerialNumbers;
		
		FirmwareEntry() {}
	}
	
	/**
	 * The callback delivering the list of updates in a channel.
	 */
	public interface LoadUpdatesFromChannelCompletion {
		/** 
		 * @param updates the updates, or null
		 */
		public void exec(ArrayList<UgiFirmwareUpdateInfo> updates);
	}
	
	/**
	 * Gets a list of updates in the specified channel, leaving out invalid and incompatible ones.
	 * 
	 * @param channel the channel (see {@link Ugi#FIRMWARE_CHANNEL_RELEASE} etc.)
	 * @param completion the completion callback
	 */
	public void loadUpdatesFromChannel(String channel, final LoadUpdatesFromChannelCompletion completion) {
		// Runs when connected or when an update is required (for example, INCOMPATIBLE_READER,
		// which is not "connected"). Otherwise it reports null at once.
		if (!this.isConnected() && !this.isUpdateRequired())
			completion.exec(null);
		else {
			this.loadUpdatesFromChannelInternal(channel, new LoadUpdatesFromChannelCompletion() {
				@Override
				public void exec(ArrayList<UgiFirmwareUpdateInfo> updates) {
					if (updates != null) {
						// Invalid and incompatible entries are removed in place, and i is stepped
						// back so the item shifted into slot i is not skipped. Example: [A ok, B
						// invalid, C ok] becomes [A, C], with C still checked.
						for (int i = 0; i < updates.size(); i++) {
							UgiFirmwareUpdateInfo update = updates.get(i);
							update.updateCompatibility();
							if (update.getCompatibilityValue() == CompatibilityValues.INVALID || update.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE) {
								updates.remove(i);
								i--;
							}
						}
						// Sorts what remains, newest usable version first, so index 0 is the best
						// candidate.
						Ugi.this.updateFirmwareInfoCompatibility(updates);
					}
					completion.exec(updates);
				}});
		}
	}
	
	/**
	 * Gets a list of updates in the specified channel. This version does not filter the results, and will include downgrades, etc.
	 * 
	 * @param channel the channel (see {@link Ugi#FIRMWARE_CHANNEL_RELEASE} etc.)
	 * @param completion the completion callback
	 * @internal
	 */
	final void loadUpdatesFromChannelInternal(String channel, final LoadUpdatesFromChannelCompletion completion) {
		// Unfiltered query for this reader and channel; downgrades and same-version entries are
		// kept.
		String path = "/firmware/info?" +
		    "internalId=" + this.getReaderInternalId() +
			"&serialNumber=" + this.getReaderSerialNumber() +
			"&channel=" + channel;
		UgiServer.getSingleton().apiGet(path, FirmwareFile.class,
				new UgiServer.ApiJsonCompletion<FirmwareFile>() {
					@Override
					public void exec(FirmwareFile firmwareFile, int httpResultCode) {
						// Both outcomes reach the caller through Util.runOnMainThread, so
						// completions never run on the network callback directly.
						if (firmwareFile == null) {
							Util.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									completion.exec(null);
								}
							});							
						} else {
							final ArrayList<UgiFirmwareUpdateInfo> infos = new ArrayList<UgiFirmwareUpdateInfo>();
							for (FirmwareEntry fe : firmwareFile.updates) {
								UgiFirmwareUpdateInfo info = new UgiFirmwareUpdateInfo(Ugi.this, fe.name, fe.protocol, fe.compatibility, fe.notes, fe.readerSerialNumbers);
								infos.add(info);
							}
							Util.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									completion.exec(infos);
								}
							});
						}
					}
				}
		);
	}
	
	/**
	 * Updates the compatibility of each update summary and sorts the list: usable updates first, newest version first.
	 * You always get back a list in the expected order if you use {@link #loadUpdatesFromChannel(String, LoadUpdatesFromChannelCompletion)}.
	 * 
	 * @param infos the list of {@link UgiFirmwareUpdateInfo}, sorted in place.
	 */
	public void updateFirmwareInfoCompatibility(ArrayList<UgiFirmwareUpdateInfo> infos) {
		// Compatibility is refreshed before sorting because the comparator reads it.
		for (UgiFirmwareUpdateInfo info : infos)
			info.updateCompatibility();

		Collections.sort(infos, new Comparator<UgiFirmwareUpdateInfo>() {
			@Override
			public int compare(UgiFirmwareUpdateInfo f1, UgiFirmwareUpdateInfo f2) {
				// Invalid or incompatible entries sort after usable ones. Usable ones go by
				// descending major, then minor, then build, then newest date. Example: 2.1.0 comes
				// before 1.9.5, and 1.9.5 before 1.9.2.
				if (f1.getCompatibilityValue() == CompatibilityValues.INVALID || f1.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE)
					return 1;
				else if (f2.getCompatibilityValue() == CompatibilityValues.INVALID || f2.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE)
					return -1;
				else if (f1.getSoftwareVersionMajor() != f2.getSoftwareVersionMajor()) {
					return f2.getSoftwareVersionMajor() - f1.getSoftwareVersionMajor();
				} else if (f1.getSoftwareVersionMinor() != f2.getSoftwareVersionMinor()) {
					return f2.getSoftwareVersionMinor() - f1.getSoftwareVersionMinor();
				} else if (f1.getSoftwareVersionBuild() != f2.getSoftwareVersionBuild()) {
					return f2.getSoftwareVersionBuild() - f1.getSoftwareVersionBuild();
				} else
					return f2.getSofwareVersionDate().compareTo(f1.getSofwareVersionDate());
			}
		});
	}

	/**
	 * The callback indicating that the firmware update has been loaded.
	 */
	public interface LoadUpdateWithNameCompletion {
		/** 
		 * Indicates whether a firmware update has been successfully loaded from the server.
		 * 
		 * @param success true if successful
		 */
		public void updateLoaded(boolean success);
	}
	
	/**
	 * Loads a firmware update from the UGI server.
	 *
	 * @param updateFileName the file name of the update to load
	 * @param completion a completion with a boolean that is true if the update was loaded
	 */
	public void loadUpdateWithName(String updateFileName, LoadUpdateWithNameCompletion completion) {
		// The file name becomes part of the URL path and is also the local file name.
		String path = "/firmware/update/" + updateFileName + "?internalId=" + this.getReaderInternalId() + "&serialNumber=" + this.getReaderSerialNumber();
		Ugi.this.loadUpdateInternal(path, updateFileName, completion);
	}

	/** @internal */
	public void loadUpdateInternal(String path, String updateFileName, LoadUpdateWithNameCompletion completion) {
		// Earlier .ugif files are deleted first, so getUpdateFile and firmwareUpdate see only the
		// new download, even if this request fails.
		this.removeUpdatesInUgiDirectory();
		
		UgiServer.getSingleton().apiGeneric(path, "GET", null,
				new UgiServer.ApiGenericCompletion() {
					@Override
					public void exec(byte[] response, int httpResultCode) {
						// Anything but HTTP 200 counts as failure and nothing is written. On
						// success the body is saved as-is under the update's name in the private
						// directory.
						if (httpResultCode != 200)
							completion.updateLoaded(false);
						else {
							File destinationFile = new File(Ugi.this.directory, updateFileName);
							try {
								Util.byteArrayToFile(destinationFile, response);
								completion.updateLoaded(true);
							} catch (IOException e) {
								Log.e(TAG, "Saving update file: " + destinationFile.getAbsolutePath(), e);
								completion.updateLoaded(false);
							}
						}
					}
				}
		);
	}
	
	private void removeUpdatesInUgiDirectory() {
		// A null list (directory missing or unreadable) leaves nothing to delete.
		File[] files = this.directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(".ugif"))
					file.delete();
			}
		}
	}

	/**
	 * Returns the first .ugif found in the private directory, or null when there is none.
	 * firmwareUpdate and doFirmwareGrokkerCheck rely on it.
	 */
	private File getUpdateFile() {
		File[] files = this.directory.listFiles();
		if (files != null) {
			for (File file : this.directory.listFiles()) {
				if (file.getName().endsWith(".ugif"))
					return file;
			}
		}
		return null;
	}

	/**
	 * Converts one hex character to 0–15; for example 'b' and 'B' both give 11. EOF (-1) or any
	 * other character throws IOException, which the firmware reader turns into BAD_FILE.
	 */
	private static int HexCharToNum(int c) throws IOException {
		if (c == -1)
			throw new IOException("Expected hex digit, got EOF");
		int n;
		if (c >= '0' && c <= '9')
			n = c - '0';
		else if (c >= 'a' && c <= 'f')
			n = (c - 'a') + 10;
		else if (c >= 'A' && c <= 'F')
			n = (c - 'A') + 10;
		else
			throw new IOException("Can't parse hex digit: " + c);
		return n;
	}
	
	private static int ReadHex(Reader reader, int numBytes) throws IOException {
		int n = 0;
		while (numBytes-- > 0) {
			int hi = HexCharToNum(reader.read()); int lo = HexCharToNum(reader.read());
			// Reads 2*numBytes hex characters big-endian. Example: "1aff" with numBytes 2 gives
			// (0x1a << 8) | 0xff = 6911.
			n = (n << 8) | (hi << 4) | lo;
		}
		return n;
	}
	
	// Returns -1 at end of stream, including when the last byte has only one hex digit
	private static int ReadHexSkipEOL(InputStream stream) throws IOException {
		// Newlines are skipped only before the first digit of a byte. A newline between the two
		// digits reaches HexCharToNum and throws. Returns 0–255 per byte, or -1 at the end.
		int n = -1;
		int c;
		while ((c = stream.read()) != -1) {
			if (c == '\n') continue;
			int hi = HexCharToNum(c);
			c = stream.read();
			if (c != -1) {
				int lo = HexCharToNum(c);
				n = (hi << 4) | lo;
			}
			break;
		}
		return n;
	}
		
	public FirmwareUpdateReturnValues firmwareUpdate(FirmwareUpdateDelegate delegate) {
		// Downgrades and same-version installs are allowed only while the debug
		// force-previous-version flag is set.
		return this.firmwareUpdate(delegate, this.debug_forceFirmwareUpdateToPreviousVersion, this.debug_forceFirmwareUpdateToPreviousVersion);
	}
	
	public FirmwareUpdateReturnValues firmwareUpdate(FirmwareUpdateDelegate delegate, boolean isDowngradeAllowed, boolean isSameVersionAllowed) {
		// Marks a file install in progress so isUpdateInProgress and configConnectionStateChanged
		// see it. The outer finally clears it on every return path, including NO_FILE.
		this.updateInProgress = true;
		try {
			File updateFile = this.getUpdateFile();
			if (updateFile == null || !updateFile.canRead())
				return FirmwareUpdateReturnValues.NO_FILE;
			
			InputStream in = null;
			
			FirmwareUpdateReturnValues ret = null;

			try {
				in = new BufferedInputStream(new FileInputStream(updateFile));

				// The first line, up to a newline or end of stream, is the preamble; the rest of
				// the stream is the payload.
				StringBuffer sb = new StringBuffer();
				
				while (true) {
					int ch = in.read();
					if (ch == '\n' || ch == -1)
						break;
					sb.append((char)ch);
				}
				
				String firstLine = sb.toString();
				// The preamble must match exactly, giving four groups: encoding, scheme, payload
				// length and an MD5 hex digest.
				Matcher m = Ugi.preamblePattern.matcher(firstLine);
				if (!m.matches()) {
					ret = FirmwareUpdateReturnValues.BAD_FILE;
				} else {
					// Groups may be empty because the pattern uses *. An empty or oversized number
					// makes parseInt throw, which the outer catch turns into BAD_FILE.
					int encoding = Integer.parseInt(m.group(1));
					int scheme = Integer.parseInt(m.group(2));
					int firmwareLength = Integer.parseInt(m.group(3));
					String expectedMd5Digest = m.group(4);
	
					BufferedReader rdr = new BufferedReader(new StringReader(expectedMd5Digest));
					
					// Two hex characters per byte. An odd-length digest drops its last character,
					// and a digest that is not 16 bytes later fails the length check against MD5.
					byte[] expectedMd5 = new byte[expectedMd5Digest.length() / 2];
					for (int i = 0; i < expectedMd5.length; i++)
						expectedMd5[i] = (byte)ReadHex(rdr, 1);
					
					// Only scheme 1 is accepted; any other scheme is BAD_FILE before the payload
					// is read.
					if (scheme != 1) {
						ret = FirmwareUpdateReturnValues.BAD_FILE;
					} else {
						byte[] firmware;
						// Encoding 1: the remaining bytes are used as the firmware.
						if (encoding == 1) {	// plain
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buf = new byte[4096];
							int num;
							while ((num = in.read(buf)) != -1)
								baos.write(new String(buf, 0, num).getBytes()); 
							firmware = baos.toByteArray();
						} else if (encoding == 2) {	// hex-encoded, AES-encrypted
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int by;
							while ((by = Ugi.ReadHexSkipEOL(in)) != -1)
								baos.write(by);
							byte[] cipherText = baos.toByteArray();
							
							Cipher decryptor = Cipher.getInstance("AES/CBC/PKCS5PADDING");
							SecretKeySpec key = new SecretKeySpec(Ugi.KEY, "AES");
							decryptor.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Ugi.IV));
							
							firmware = decryptor.doFinal(cipherText);
						} else {
							ret = FirmwareUpdateReturnValues.BAD_FILE;
							firmware = null;
						}
						
						// ret is still null only for encodings 1 and 2, so firmware is non-null
						// from here on.
						if (ret == null) {
							// The decoded length must equal the preamble's length field; then its
							// MD5 must match the digest byte for byte.
							if (firmware.length != firmwareLength)
								ret = FirmwareUpdateReturnValues.BAD_FILE;
							else {
								MessageDigest md5 = MessageDigest.getInstance("MD5");
								md5.update(firmware);
								byte[] digest = md5.digest();
								if (expectedMd5.length != digest.length)
									ret = FirmwareUpdateReturnValues.BAD_FILE;
								else {
									for (int i = 0; i < expectedMd5.length; i++) {
										if (expectedMd5[i] != digest[i]) {
											ret = FirmwareUpdateReturnValues.BAD_FILE;
											break;
										}
									}
									
									if (ret == null) {
										// The file checks out; install it into the Grokker
										String firmwareString = new String(firmware);
										// The native integer result is mapped to
										// FirmwareUpdateReturnValues.
										ret = FirmwareUpdateReturnValues.fromInt(Jni.firmwareUpdate(updateFile.getName(), firmwareString, isDowngradeAllowed, isSameVersionAllowed, delegate));
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Reading update file", e);
				// Any failure while reading, parsing, decrypting or hashing is reported as
				// BAD_FILE rather than thrown.
				ret = FirmwareUpdateReturnValues.BAD_FILE;
			} finally {
				if (in != null)
					Util.silentClose(in);
			}
		
			return ret;
		} finally {
			this.updateInProgress = false;
		}
	}
	
	/**
	 * Determines whether a firmware update is in progress, either automatic or manual.
	 * 
	 * @return true if an update is in progress.
	 */
	public boolean isUpdateInProgress() {
		// True during the Java-side file verification as well as during the native transfer.
		return Jni.FirmwareUpdateIsUpdateInProgress() || this.updateInProgress;
	}
	
	/**
	 * Determines whether a firmware update is required.
	 * 
	 * @return true if an update is required.
	 */
	public boolean isUpdateRequired() {
		// Only while the app wants a connection. Either the reader reports INCOMPATIBLE_READER, or
		// it is CONNECTED but running non-reader software.
		return this.isInOpenConnection() && (
			(this.getConnectionState() == ConnectionStates.INCOMPATIBLE_READER) ||
			(!this.getSoftwareIsReader() && this.getConnectionState() == ConnectionStates.CONNECTED));
	}
	
	// returns CompatibilityValues compatibility
	public CompatibilityValues firmwareCheckCompatibility(String updateFilePath, String updateText) {
		// The native result's first element is an Integer index into CompatibilityValues.TABLE,
		// where 0 is INVALID and 4 is UPGRADE.
		Object[] results = Jni.FirmwareCheckCompatibility(updateFilePath, updateText);
		int compatibilityIndex = (Integer)results[0];
		return CompatibilityValues.TABLE[compatibilityIndex];
	}

	// AES key for encoding 2 firmware files (placeholder value)
	private final static byte[] KEY = new byte[16];
	private final static byte[] IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	/**
	 * Anchored to the whole first line. The digit groups may be empty and the digest may be any
	 * number of hex characters; later checks reject bad values.
	 */
	private final static Pattern preamblePattern = Pattern.compile("^UGrokIt\\.e([0-9]*)\\.f([0-9]*)\\.([0-9]*)\\.([0-9a-fA-F]*)$");

	/**
	 * Progress callback for testing bidirectional audio.
	 * 
	 * @see #testConnection(AudioConnectionParams, int, TestConnectionProgressCompletion, TestConnectionCompletion)
	 */
	public interface TestConnectionProgressCompletion {
		void exec(int stage, int attempts, int retries);
	}
	
	/**
	 * Tests bidirectional audio with the connected Grokker for a specified number of echoes.
	 * 
	 * @param audioConfiguration the audio configuration
	 * @param tries the number of echo attempts to make
	 * @param progressCompletion the progress callback
	 * @param completion the completion callback
	 */
	public void testConnection(AudioConnectionParams audioConfiguration, int tries, TestConnectionProgressCompletion progressCompletion, TestConnectionCompletion completion) {
		// All work and both callbacks are handled by the native layer; this method only forwards
		// the arguments.
		Jni.CallCommandTestConnection(audioConfiguration, tries, progressCompletion, completion);
	}
	
	/**
	 * The completion callback for a {@link #testConnection(AudioConnectionParams, int, TestConnectionProgressCompletion, TestConnectionCompletion)} call.
	 */
	public interface TestConnectionCompletion {
		public void exec(TestConnectionResults results, int successes, int tries);
	}
	
	// ++ Logging
	
	public int getLoggingStatus() { return Ugi.loggingStatus; }
	
	public void setLoggingStatus(int loggingStatus) {
		// Bits 0x1000 and up only gate Java-side log calls. The seven low bits each switch one
		// native debug channel. Example: 0x1003 enables byte-protocol and connection-error debug
		// plus STATE messages.
		Ugi.loggingStatus = loggingStatus;
		
		Jni.ByteProtocolSetDebug((loggingStatus & Ugi.LoggingTypes.INTERNAL_BYTE_PROTOCOL) != 0);
		Jni.ByteProtocolSetErrorDebug((loggingStatus & Ugi.LoggingTypes.INTERNAL_CONNECTION_ERRORS) != 0);
		Jni.ByteProtocolSetStateDebug((loggingStatus & Ugi.LoggingTypes.INTERNAL_CONNECTION_STATE) != 0);
		Jni.PacketProtocolSetDebug((loggingStatus & Ugi.LoggingTypes.INTERNAL_PACKET_PROTOCOL) != 0);

		Jni.CommandSetDebug((loggingStatus & Ugi.LoggingTypes.INTERNAL_COMMAND) != 0);
		Jni.InventorySetDebug((loggingStatus & Ugi.LoggingTypes.INTERNAL_INVENTORY) != 0);
		Jni.FirmwareSetDebug((loggingStatus & Ugi.LoggingTypes.INTERNAL_FIRMWARE_UPDATE) != 0);
	}
	
	public boolean getLoggingTimestamp() { return this.loggingTimestamp; }
	public void setLoggingTimestamp(boolean loggingTimestamp) { this.loggingTimestamp = loggingTimestamp; }
	
	public LoggingDestination getLoggingDestination() { return Jni.getLoggingDestination(); }
	public void setLoggingDestination(LoggingDestination loggingDestination) { Jni.setLoggingDestination(loggingDestination); }
	
	public String getAndroidDeviceDebugInfo() {
		// Describes the audio parameters the byte protocol is currently using.
		AudioConnectionParams acp = Jni.getByteProtocolGetConfigurationParams();
		return acp.toString();
	}
	
	
	// ++ SDK Version Info
	public int getSdkVersionMajor() { return 1; }
	public int getSdkVersionMinor() { return 7; }
	public int getSdkVersionBuild() { return 10; }
	public Date getSdkVersionDateTime() {
		Date dateTime;
		try {
			// The native build stamp is parsed as "MMM d yyyy HH:mm:ss" in UTC with US month
			// names. If parsing fails, the current time is returned instead of throwing.
			String jniDateString = Jni.GetCompileDateTime();
			SimpleDateFormat fmt = new SimpleDateFormat("MMM d yyyy HH:mm:ss", Locale.US);
			fmt.setTimeZone(new SimpleTimeZone(0, "UTC"));
			dateTime = fmt.parse(jniDateString);
		} catch (ParseException e) {
			Log.e("", "Parsing date", e);
			dateTime = new Date();
		}
		return dateTime;
	}
	// -- SDK Version Info
	
	// Configuration
	private interface GetAutoRotateIsOffCompletion {
		public void exec(boolean isOff);
	}
	
	/**
	 * Auto-rotate is checked only when the jack is known to be on top; otherwise it reports not
	 * off. If the setting cannot be read, the value stays 0 and counts as off.
	 */
	private void getAutoRotateIsOff(final GetAutoRotateIsOffCompletion completion) {
		this.getJackOnTop(new GetJackOnTopCompletion() {
			@Override
			public void exec(boolean jackIsKnown, boolean jackIsOnTop) {
				boolean isOff = false;
				if (jackIsOnTop) {
					int accelerometerAutoRotate = 0;
					try {
						accelerometerAutoRotate = Settings.System.getInt(Ugi.this.getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
					} catch (Exception e) {
						Log.w(TAG, "Can't get ACCELEROMETER_ROTATION. Continuing.", e);
					}
					isOff = (accelerometerAutoRotate == 0);
				}
				completion.exec(isOff);
			}
		});		
	}
	
	/**
	 * First step of the delegate chain: wait for the delegate to be ready, warn about auto-rotate
	 * if needed, then continue to the firmware setup.
	 */
	private void configOnCreate() {
		this.configurationDelegate.waitUntilReady(new Runnable() {

			@Override
			public void run() {
				Ugi.this.getAutoRotateIsOff(new GetAutoRotateIsOffCompletion() {
					@Override
					public void exec(boolean isOff) {
						if (isOff)
							Ugi.this.configurationDelegate.notifyAutoRotateOff(new Runnable() {

								@Override
								public void run() {
									Ugi.this.configAfterCreateAfterAutoRotate();
								}
							});
						else
							Ugi.this.configAfterCreateAfterAutoRotate();
					}
				});
			}
		});
	}
	
	private void configAfterCreateAfterAutoRotate() {
		// The automatic firmware check starts only if the delegate asks for it. Without it,
		// automaticCheckCondition stays null and every firmware check and reload request does
		// nothing.
		if (this.configurationDelegate.getDoAutomaticFirmwareUpdate()) {
			this.automaticCheckForFirmwareUpdate(Ugi.FIRMWARE_CHANNEL_RELEASE, new AutomaticCheckForFirmwareUpdateCompletion() {

				@Override
				public void updateReady(final UgiFirmwareUpdateInfo info, boolean required) {
					// Required updates skip the prompt: an available file is installed at once.
					// With no usable update, the delegate shows the load error and the interaction
					// ends.
					if (info == null || required) {
						if (info != null)
							Ugi.this.startFirmwareUpdate();
						else {
							Ugi.this.firmwareUpdateInProgress = false;

							if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
								Jni.log("STATE: notifyFirmwareUpdateErrorLoadingUpdate (required)");
							Ugi.this.configurationDelegate.notifyFirmwareUpdateErrorLoadingUpdate(new Runnable() {

								@Override
								public void run() {
									Ugi.this.sendAfterFirmwareUpdate(false);	 
								}
							});
						}
					} else if (Ugi.this.firmwareUpdateReaderIdsCancelled.contains(Ugi.this.getReaderSerialNumber())) {
						// Don't prompt
					} else {
						// Optional upgrades are offered only for readers whose serial number the
						// user has not postponed in this session.
						if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
							Jni.log("STATE: promptForFirmwareUpdate: version " + info.getSoftwareVersionMajor() + "." + info.getSoftwareVersionMinor() + "." + info.getSoftwareVersionBuild());
						// Set before the prompt, so a connection change while it is shown aborts
						// it through configConnectionStateChanged.
						Ugi.this.firmwareUpdateInProgress = true;
						// The first runnable downloads and installs. The second postpones for this
						// reader by recording its serial number. The third ends the interaction
						// without recording anything.
						Ugi.this.configurationDelegate.promptForFirmwareUpdate(info, new Runnable() {
							public void run() {
								Ugi.this.configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingFirmwareUpdate);
								Ugi.this.loadUpdateWithName(info.getName(), new LoadUpdateWithNameCompletion() {									
									public void updateLoaded(boolean success) {
										Ugi.this.configurationDelegate.finishBackgroundAction();
										Ugi.this.firmwareUpdateInProgress = false;
										if (success)
											Ugi.this.startFirmwareUpdate();
										else {
											if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
												Jni.log("STATE: notifyFirmwareUpdateErrorLoadingUpdate");
											Ugi.this.configurationDelegate.notifyFirmwareUpdateErrorLoadingUpdate(new Runnable() {

												@Override
												public void run() {
													Ugi.this.sendAfterFirmwareUpdate(false);

												}});
										}
									}});					}
						}, new Runnable() {

							@Override
							public void run() {
								Ugi.this.firmwareUpdateReaderIdsCancelled.add(Ugi.this.getReaderSerialNumber());
								Ugi.this.sendAfterFirmwareUpdate(false);
							}}, new Runnable() {
								@Override
								public void run() {
								       Ugi.this.sendAfterFirmwareUpdate(false);
								}});
					}
				}				
			});
		}
		
	}
	
	/**
	 * Serial numbers of readers whose optional update was postponed. The set is cleared after an
	 * hour in the background, or when repromptForAutomaticFirmwareUpdateIfAvailable is skipped for
	 * them.
	 */
	private Set<Integer> firmwareUpdateReaderIdsCancelled = new HashSet<Integer>();
	
	private void sendAfterFirmwareUpdate(boolean success) {
        // Every end of a firmware interaction goes through here, so the in-progress flag is
        // cleared before the delegate's afterFirmwareUpdate runs.
        this.firmwareUpdateInProgress = false;
        this.configurationDelegate.afterFirmwareUpdate(success);
}

	/** Repeats the prompt the automatic firmware update check would have done,
	 * unless the user has postponed the update for this reader.
	 */
	public void repromptForAutomaticFirmwareUpdateIfAvailable() {
		// Postponed readers are never re-prompted here. Others get a fresh check, or a channel
		// reload when the cached list is missing or belongs to another reader.
		if (!Ugi.this.firmwareUpdateReaderIdsCancelled.contains(Ugi.this.getReaderSerialNumber()))
			this.forceFirmwareGrokkerCheck();
	}
	
	private void startFirmwareUpdate() {
		// cancelUpdate is reset for each attempt. FirmwareUpdateDelegateImpl returns it from each
		// progress call to stop the transfer.
		Ugi.this.firmwareUpdateInProgress = true;
		Ugi.this.cancelUpdate = false;
		
		Ugi.this.configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.StartingUpdate);
		
		// The file check and native install run off the UI path through Util.runInBackground. The
		// outcome returns through Util.runOnMainThread before the delegate is called.
		Util.runInBackground(new Runnable() {
			@Override
			public void run() {
				final FirmwareUpdateReturnValues result = Ugi.this.firmwareUpdate(new FirmwareUpdateDelegateImpl());
				
				Util.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Ugi.this.configurationDelegate.finishBackgroundAction();
						if (result != FirmwareUpdateReturnValues.SUCCESS) {
							if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
								Jni.log("STATE: notifyFirmwareUpdateErrorStartingUpdate: " + result);
							Ugi.this.configurationDelegate.notifyFirmwareUpdateErrorStartingUpdate(new Runnable() {

								@Override
								public void run() {
									Ugi.this.sendAfterFirmwareUpdate(false);
								}
							});
						} else {
							// A required update cannot be cancelled, so no cancel runnable is
							// passed and the delegate should hide the button.
							boolean showCancelButton = !Ugi.this.isUpdateRequired();
							
							if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
								Jni.log("STATE: displayFirmwareUpdateProgressWithCancelCompletion: canCancel = " + (showCancelButton ? "YES" : "NO"));
							Ugi.this.configurationDelegate.displayFirmwareUpdateProgress(showCancelButton ? new Runnable() {

								@Override
								public void run() {
									// Sets the flag returned from the next progress callback,
									// which asks the native update to stop.
									Ugi.this.firmwareUpdateInProgress = false;
									Ugi.this.cancelUpdate = true;
								}
							} : null);
						}
					}
				});
			}
		});
	
	}
	
	/**
	 * True while a firmware prompt, download or progress display is under way. A connection change
	 * during that time aborts the interaction.
	 */
	private boolean firmwareUpdateInProgress;
	/**
	 * Set by the progress display's cancel runnable; returned to the native updater from
	 * firmwareUpdateProgress.
	 */
	private boolean cancelUpdate;
	/**
	 * True from loadRegions until a region is set successfully or the connection drops.
	 */
	private boolean setRegionInProgress;
	private boolean updateInProgress = false;
	
	private void configConnectionStateChanged(ConnectionStates connectionState) {
		// An interaction is aborted only when no file install is running (updateInProgress false),
		// so a real transfer is never interrupted from here.
		if (this.firmwareUpdateInProgress && !this.updateInProgress) {
			// The connection changed while the user was being asked about an update
			if (this.firmwareUpdateInProgress) {
		        if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
		            Jni.log("STATE: abortFirmwareUpdateInteraction");
				this.configurationDelegate.abortFirmwareUpdateInteraction();
			}
			this.sendAfterFirmwareUpdate(false);
		}
		
		// Runs on every state change while connected, so a reader that still needs a region is
		// prompted on each change.
		if (this.isConnected() && this.getUserMustSetRegion())
			this.invokeSetRegion();
		
		// A disconnect during region selection tells the delegate it was cancelled and clears the
		// flag.
		if (!this.isConnected() && this.setRegionInProgress) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
				Jni.log("STATE: setRegionCancelled");
			this.configurationDelegate.setRegionCancelled();
			this.setRegionInProgress = false;
		}
		
	}
	
	public void invokeSetRegion() {
		// Does nothing when not connected. A reader whose firmware cannot set regions gets a
		// notice instead of the region list.
		if (this.isConnected()) {
			if (this.getUserCanSetRegion())
				this.loadRegions();
			else
				this.configurationDelegate.notifyFirmwareDoesNotSupportSetRegion();
		}
	}
	
	/**
	 * Loads the approved regions while the delegate shows a waiting state. A failure offers a
	 * retry that calls this method again.
	 */
	private void loadRegions() {
		this.setRegionInProgress = true;
		this.configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingRegions);
		this.getRegionNames(new GetRegionNamesCompletion() {

			@Override
			public void exec(String[] regionNames, int suggestedRegion) {
				Ugi.this.configurationDelegate.finishBackgroundAction();
				// Results that arrive after a disconnect are dropped, since the region flow cannot
				// finish.
				if (Ugi.this.isConnected()) {
					if (regionNames == null) {
						if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
							Jni.log("STATE: notifyLoadRegionFailure");
						Ugi.this.configurationDelegate.notifyLoadRegionFailureWithCompletion(new Runnable() {

							@Override
							public void run() {
								Ugi.this.loadRegions();
							}
						});
					} else
						Ugi.this.regionsLoaded(regionNames, suggestedRegion);
				}
			}});
	}
	
	/**
	 * Choose, then confirm, then set. Declining the confirmation, or a failed set, loops back to
	 * the same list and suggestion.
	 */
	private void regionsLoaded(final String[] regionNames, final int suggestedRegion) {
		if (this.isConnected()) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
				Jni.log("STATE: chooseRegionFromRegions: " + regionNames.length + " regions");
			this.configurationDelegate.chooseRegionFromRegions(regionNames, suggestedRegion, new UgiConfigurationDelegate.ChooseRegionCompletion() {

				@Override
				public void exec(final String regionName) {
					if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
						Jni.log("STATE: confirmRegion: " + regionName);
					Ugi.this.configurationDelegate.confirmRegion(regionName, new UgiConfigurationDelegate.ConfirmRegionCompletion() {

						@Override
						public void exec(boolean confirmed) {
							if (confirmed) {
								Ugi.this.configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.SettingRegion);
								Ugi.this.setRegion(regionName, new SetRegionCompletion() {

									@Override
									public void exec(boolean success) {
										Ugi.this.configurationDelegate.finishBackgroundAction();
										if (success) {
											Ugi.this.setRegionInProgress = false;
											if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
												Jni.log("STATE: notifySetRegionSuccess: " + regionName);
											Ugi.this.configurationDelegate.notifySetRegionSuccess(regionName, new Runnable() {

												@Override
												public void run() {
													if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
														Jni.log("STATE: afterSetRegionSuccess");

													Ugi.this.configurationDelegate.afterSetRegionSuccess();
													// Firmware checks are skipped while a region must be
													// set, so one runs here once the region is in place.
													Ugi.this.doFirmwareGrokkerCheck();
												}});
										} else {
											if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
												Jni.log("STATE: notifySetRegionFailure: " + regionName);
											Ugi.this.configurationDelegate.notifySetRegionFailure(regionName, new Runnable() {

												@Override
												public void run() {
													Ugi.this.regionsLoaded(regionNames, suggestedRegion);
												}});
										}
									}});
							} else
								Ugi.this.regionsLoaded(regionNames, suggestedRegion);
						}});
				}
			});
		}
	}
	
	private void configBeforeGetDeviceInfo() {
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
			Jni.log("STATE: configBeforeGetDeviceInfo");
		// Paired with configAfterGetDeviceInfo, which finishes this background action when the
		// device-info callback runs.
		this.configurationDelegate.startBackgroundAction(UgiConfigurationDelegate.WaitingCauses.LoadingDeviceList);
	}
	
	private void configAfterGetDeviceInfo() {
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
			Jni.log("STATE: configAfterGetDeviceInfo");
		this.configurationDelegate.finishBackgroundAction();
	}
	
	public void invokeAudioReconfiguration() {
		if (this.configurationDelegate != null) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
				Jni.log("STATE: invokeAudioReconfiguration");
			// Does nothing without a delegate; with one, only asks it to prompt.
			this.configurationDelegate.promptAudioReconfiguration();
		}
	}
	
	public void forceAudioReconfiguration() {
		// Clears stored audio settings and re-enables auto-configuration. If a connection is
		// wanted, it is closed and reopened so the search runs now.
		DeviceInfo.resetPreferences(this);
		this.doAutomaticConfiguration = true;
		
		if (this.isInOpenConnection()) {
			this.closeConnection();
			this.openConnection();
		}
	}
	
	public enum AudioConfigurationSource {
		/** Do not use; indicates that the source is not known at this time. */
		Unknown,
		/** The local user interaction mechanism or local storage has specified the audio configuration. */
		Local,
		/** A server has specified the audio configuration. */
		Server,
		/** An automatic configuration has specified the audio configuration. */
		AutoConfig,
		;
		
		/**
		 * Indexed by the integer stored for the source, in the same order getInt uses.
		 */
		private static AudioConfigurationSource[] TABLE = {
	        Unknown,
	        Local,
	        Server,
	        AutoConfig,
		};
		
		static AudioConfigurationSource fromInt(int i) {
			// Out-of-range values, including negatives, map to Unknown instead of throwing.
			return (i >= 0 && i < TABLE.length) ? TABLE[i] : Unknown;
		}
		
		int getInt() {
			// Inverse of fromInt: Local is 1, Server is 2, AutoConfig is 3 and Unknown is 0.
			return (this == Local) ? 1 : (this == Server) ? 2 : (this == AutoConfig) ? 3 : 0;
		}
	}

	public AudioConfigurationSource getAudioConfigurationSource() {
		return DeviceInfo.getAudioConfigurationSource();
	}

	public void invokeAudioJackLocation() {
		// Does nothing without a delegate.
		if (this.configurationDelegate != null) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
				Jni.log("STATE: invokeAudioJackLocation");
			this.configurationDelegate.promptAudioJackLocation();
		}
	}
	
	// -- Configuration

    public interface AutomaticCheckForFirmwareUpdateCompletion {
        public void updateReady(UgiFirmwareUpdateInfo updateInfo, boolean required);
    }
	/**
	 * State of the automatic firmware check, shared between the background loop, the load
	 * completion and the reload triggers. automaticCheckCondition stays null until the check is
	 * started, and the other methods test that to see whether it is running.
	 */
	String automaticCheckChannel;
	private AutomaticCheckForFirmwareUpdateCompletion automaticCheckCompletion;
	ArrayList<UgiFirmwareUpdateInfo> automaticCheckInfos;
	long automaticCheckInternalId;
	Lock automaticCheckLock;
	Condition automaticCheckCondition;
	boolean automaticCheckLoading;
	Date automaticCheckLastLoad;
	Date automaticCheckNextLoad;
	
    /**
     * Starts a background loop that holds the lock except while waiting on the condition. It
     * starts a channel load whenever no load is running and automaticCheckNextLoad has passed;
     * otherwise it waits for a signal.
     */
    public void automaticCheckForFirmwareUpdate(String channel, AutomaticCheckForFirmwareUpdateCompletion completion) {
    	this.automaticCheckChannel = channel;
    	this.automaticCheckCompletion = completion;

    	this.automaticCheckLock = new ReentrantLock();
    	this.automaticCheckCondition = automaticCheckLock.newCondition();
    	this.automaticCheckLoading = false;
    	// The epoch marks "never loaded", so the first forceFirmwareChannelReload(true) is not
    	// blocked by the 600 s rule.
    	this.automaticCheckLastLoad = new Date(0);	// “the epoch”
    	// Now, so the loop's first pass starts a load at once.
    	this.automaticCheckNextLoad = new Date();
    	
    	Util.runInBackground(new Runnable() {
			@Override
			public void run() {
				Ugi.this.automaticCheckLock.lock();
				while (true) {
					if (Ugi.this.automaticCheckCompletion == null)
						break;
					
					// loadUpdatesFromChannel returns null right away when no reader is connected
					// and no update is required. The completion then schedules a retry in 300 s.
					if (!Ugi.this.automaticCheckLoading && Ugi.this.automaticCheckNextLoad.compareTo(new Date()) <= 0) { // nextLoad <= now
						Ugi.this.automaticCheckLoading = true;
						Ugi.this.automaticCheckLastLoad = new Date();
						Ugi.this.loadUpdatesFromChannel(Ugi.this.automaticCheckChannel, new AutomaticCheckChannelLoadCompletion());
					} else {
						try {
							// The wait has no timeout. A future next-load time alone does not wake
							// the loop; a signal from the load completion or
							// forceFirmwareChannelReload is needed.
							Ugi.this.automaticCheckCondition.await();
						} catch (InterruptedException e) {
						}
					}
				}
				Ugi.this.automaticCheckLock.unlock();
			}});
    }

	/**
	 * Records the result of each automatic channel load, schedules the next one, and wakes the
	 * loop.
	 */
	private class AutomaticCheckChannelLoadCompletion implements LoadUpdatesFromChannelCompletion {
		@Override
		public void exec(ArrayList<UgiFirmwareUpdateInfo> updates) {
			if (updates != null && updates.size() > 0) {
				Ugi.this.automaticCheckInfos = updates;
				automaticCheckInternalId = Jni.GetReaderInternalId();
				// After a successful load, the next routine load is 86,400 s (one day) later, and
				// the check runs at once with the fresh list.
				Ugi.this.automaticCheckNextLoad = new Date(System.currentTimeMillis() + DELAY_AFTER_SUCCESSFUL_FIRMWARE_FILE_READ * 1000);
				
				Ugi.this.doFirmwareGrokkerCheck();
			} else {
				// There's no update; maybe there will be soon, maybe not, but
				// wait a little bit to check again
				Ugi.this.automaticCheckNextLoad = new Date(System.currentTimeMillis() + DELAY_AFTER_ERROR_READING_FIRMWARE_FILE * 1000);
			}
			// The loading flag is cleared before signalling, so the woken loop can start the next
			// load once its time arrives.
			Ugi.this.automaticCheckLoading = false;
			Ugi.this.automaticCheckLock.lock();
			Ugi.this.automaticCheckCondition.signal();
			Ugi.this.automaticCheckLock.unlock();
		}
	};
	
    // Delays in seconds
    private static final long DELAY_BEFORE_REREADING_FIRMWARE_FILE = 600L;
    private static final long DELAY_AFTER_ERROR_READING_FIRMWARE_FILE = 300L;
    private static final long DELAY_AFTER_SUCCESSFUL_FIRMWARE_FILE_READ = 86400L;
    
    /**
     * Wakes up the automatic check so it reloads the firmware channel.
     *
     * @param onlyIfSomeTimeHasPassed if true, do nothing unless the last load is old enough
     */
    public void forceFirmwareChannelReload(boolean onlyIfSomeTimeHasPassed) {
    	// No effect until the automatic check has been started.
    	if (this.automaticCheckCondition != null) {
    		if (onlyIfSomeTimeHasPassed) {
    			// Example: last load at time T, so a request with onlyIfSomeTimeHasPassed is
    			// ignored until T + 600 s. After that, the next load is set to now and the loop is
    			// signalled.
    			Date earliestAutomaticReload = new Date(this.automaticCheckLastLoad.getTime() + DELAY_BEFORE_REREADING_FIRMWARE_FILE * 1000);
    			if (earliestAutomaticReload.after(new Date()))
    				return;
    		}

	    	this.automaticCheckNextLoad = new Date();
			this.automaticCheckLock.lock();
			this.automaticCheckCondition.signal();
			this.automaticCheckLock.unlock();
    	}
	}

    /** Checks the last update if the current connection is a grokker. */
    public boolean forceFirmwareGrokkerCheck() {
    	boolean result = false;
    	// When not connected, this only returns false. Otherwise, a missing list or one loaded for
    	// another reader triggers a reload, and the load completion does the check.
    	if (this.isConnected()) {
	    	if (Ugi.this.automaticCheckInfos == null || Ugi.this.automaticCheckInternalId != Jni.GetReaderInternalId())
	    		this.forceFirmwareChannelReload(false);
	    	else
	    		result = this.doFirmwareGrokkerCheck();
    	}
		return result;
	}

    /** Does the actual firmware update check by calling {@link #automaticCheckCompletion} */
    final boolean doFirmwareGrokkerCheck() {
    	// Stays true when a required-update path is taken, even though the answer arrives later
    	// through automaticCheckCompletion.
    	boolean result = true;
		// Skipped while not running, not connected, during an install, or while a region must
		// still be chosen.
		if (this.automaticCheckCondition != null && this.isConnected() && !this.isUpdateInProgress() && !Ugi.this.getUserMustSetRegion()) {
    		if (this.isUpdateRequired()) {
        		File updateFile = this.getUpdateFile();
        		// A .ugif already in the private directory is offered as the required update
        		// without asking the server again.
        		if (updateFile != null) {
        			// An update file is already on hand; offer it as the required update
        			String updateName = updateFile.getAbsolutePath();
        			// Keeps only the file name after the last separator, matching the name
        			// loadUpdateWithName saved it under.
        			int sepPos = updateName.lastIndexOf(File.separatorChar);
        			if (sepPos != -1)
        				updateName = updateName.substring(sepPos + 1);
        			
        			// Built with this SDK's supported protocol version and no compatibility string
        			// or serial list, since only a local file is known.
        			final UgiFirmwareUpdateInfo info = new UgiFirmwareUpdateInfo(this, updateName , this.getSupportedProtocolVersion(), null, "", null);
        			this.automaticCheckCompletion.updateReady(info, true);
        		} else {
        			if (this.automaticCheckInfos == null)
        				this.automaticCheckCompletion.updateReady(null, true); // Can't update; in a bad state
        			else {
	        			this.updateFirmwareInfoCompatibility(this.automaticCheckInfos);
	        			// After sorting, entry 0 is the best candidate. If even it is invalid or
	        			// incompatible, no listed update can be installed.
	        			final UgiFirmwareUpdateInfo info = this.automaticCheckInfos.get(0);
	        			if (info.getCompatibilityValue() == CompatibilityValues.INVALID || info.getCompatibilityValue() == CompatibilityValues.INCOMPATIBLE)
	        				this.automaticCheckCompletion.updateReady(null, true); // Nope.
	        			else {
	                		this.loadUpdateWithName(info.getName(), new LoadUpdateWithNameCompletion() {

								@Override
								public void updateLoaded(boolean success) {
									// A failed download is reported as "required but none
									// available" and is not retried here.
									if (!success)	// No retry here
										Ugi.this.automaticCheckCompletion.updateReady(null, true);
									else
										Ugi.this.automaticCheckCompletion.updateReady(info, true);
								}
	                		});
	        			}            			
        			}
        		}
    		} else if (this.activeInventory == null && this.automaticCheckInfos != null) {
    			// We have information on updates available, but we aren't *required* to update
    			this.updateFirmwareInfoCompatibility(this.automaticCheckInfos);
    			
    			// The debug flag picks the second entry, the next-newest version, and also accepts
    			// a DOWNGRADE there.
    			int primaryUpgradeIndex = (this.debug_forceFirmwareUpdateToPreviousVersion) ? 1 : 0;
    			// A list too short for the chosen index, or a candidate that is not an upgrade,
    			// returns false and offers nothing.
    			if (this.automaticCheckInfos.size() > primaryUpgradeIndex) {
	    			final UgiFirmwareUpdateInfo info = this.automaticCheckInfos.get(primaryUpgradeIndex);
	    			if (info.getCompatibilityValue() == CompatibilityValues.UPGRADE || (this.debug_forceFirmwareUpdateToPreviousVersion && info.getCompatibilityValue() == CompatibilityValues.DOWNGRADE))
	           			this.automaticCheckCompletion.updateReady(info, false);	
	    			else
	    				result = false;
    			} else
    				result = false;
    		} else
				result = false;
    	} else
    		result = false;
    	return result;
    }
    
    /**
     * When set, both the automatic offer and firmwareUpdate(delegate) allow installing an older
     * version.
     */
    private boolean debug_forceFirmwareUpdateToPreviousVersion = false;
    
    public boolean debug_getForceFirmwareUpdateToPreviousVersion() {
    	return this.debug_forceFirmwareUpdateToPreviousVersion;
    }
    
    public void debug_setForceFirmwareUpdateToPreviousVersion(boolean forcePreviousVersion) {
    	this.debug_forceFirmwareUpdateToPreviousVersion = forcePreviousVersion;
    	if (forcePreviousVersion)
    		Jni.log("FOR DEBUGGING -- will update to the PREVIOUS firmware version");
    }
	
	/** 
	 * Indicates why the firmware update failed. Note that any reported value other than {@link FirmwareUpdateReturnValues#SUCCESS} indicates that an update was not performed.
	 */
	public enum FirmwareUpdateReturnValues {
		/** Success. */
		SUCCESS(0),
		/** No firmware update file was provided to be installed (or that you've retrieved yet). */
		NO_FILE(100),
		/** The file to be installed could not be properly parsed and verified. It is likely corrupt. */
		BAD_FILE(101),
		/** The file to be installed is not compatible with the hardware version of this Grokker. */
		INCOMPATIBLE_HARDWARE(102),
		/** The file to be installed is not compatible with the current firmware version or Region on this Grokker. */
		INCOMPATIBLE_VERSION(103),
		/** The file to be installed was corrupted or altered in transit. */
		CRC_MISMATCH(3),
		/** There was a protocol failure. */
		PROTOCOL_FAILURE(104),
		/** After installing, it can't be reconnected. */
		CANT_RECONNECT(105),
		/** The firmware update was cancelled. */
		CANCELLED(106);

		/**
		 * Numeric code used by the native firmware updater: 0 for success, 3 for CRC mismatch, and
		 * 100 and up for the other failures.
		 */
		final int value;
		
		FirmwareUpdateReturnValues(int value) {
			this.value = value;
		}
		
		static FirmwareUpdateReturnValues fromInt(int value) {
			// Maps the listed native codes to constants. The mapping has to stay in step with the
			// value given to each constant above.
			return (value == 0) ? SUCCESS
				: (value == 100) ? NO_FILE
				: (value == 101) ? BAD_FILE
				: (value == 102) ? INCOMPATIBLE_HARDWARE
				: (value == 103) ? INCOMPATIBLE_VERSION
				: (value == 3) ? CRC_MISMATCH
				: (value == 104) ? PROTOCOL_FAILURE
				: (value == 105) ? CANT_RECONNECT
				: (value == 106) ? CANCELLED
				: SUCCESS;
		}
	}

	
	/**
	 * Receives progress and completion notifications from the firmware update process.
	 * <p>
	 * The delegate will be called on a separate thread, so UI calls will have to be run through runOnUiThread.
	 */
	public interface FirmwareUpdateDelegate {
		
		
		/**
		 * This method will be called as the firmware update process proceeds. You should update any UI about the progress.
		 * <p>
		 * This method will <b>not</b> <i>be called from the main thread</i>, it will be called from the firmware update thread. If you want to
		 * update the UI you will need to post through {@link Activity#runOnUiThread(Runnable)} or {@link android.view.View#post(Runnable)}.
		 * <p>
		 * Only if this method returns true will the firmware update be cancelled.
		 *
		 * @param amountSoFar the number of bytes send to the UGI reader in the firmware update so far.
		 * @param amountTotal the total number of bytes to send to the UGI reader in the firmware update.
		 * @param canCancel whether the update can still be cancelled
		 * @return true if the firmware update should be cancelled
		 */
		public boolean firmwareUpdateProgress(int amountSoFar, int amountTotal, boolean canCancel);
		
		/**
		 * This method will be called when the firmware update process has completed.
		 * <p>
		 * This method will <b>not</b> <i>be called from the main thread</i>, it will be called from the firmware update thread. If you want to
		 * update the UI you will need to post through {@link Activity#runOnUiThread(Runnable)} or {@link android.view.View#post(Runnable)}.
		 * 
		 * @param result the result of the update
		 * @param secondsElapsed the time the update took
		 */
		public void firmwareUpdateCompleted(FirmwareUpdateReturnValues result, int secondsElapsed);
	}
    
    /**
     * Bridges native update progress and completion to the configuration delegate. It is used only
     * by startFirmwareUpdate.
     */
    private class FirmwareUpdateDelegateImpl implements FirmwareUpdateDelegate {

		@Override
		public boolean firmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
				Jni.log("STATE: updateFirmwareUpdateProgress: " + amountDone + " / " + amountTotal + ", canCancel = " + (canCancel ? "YES" : "NO"));
			Ugi.this.configurationDelegate.updateFirmwareUpdateProgress(amountDone, amountTotal, canCancel);
			// Returning cancelUpdate lets the progress display's cancel runnable stop the native
			// transfer on the next progress report.
			return Ugi.this.cancelUpdate;
		}

		@Override
		public void firmwareUpdateCompleted(FirmwareUpdateReturnValues result, final int seconds) {
			// Any outcome ends the interaction, so a later connection change does not try to abort
			// it.
			Ugi.this.firmwareUpdateInProgress = false;
			
			// A cancelled update ends quietly with afterFirmwareUpdate(false); there is no failure
			// dialog.
			if (result == FirmwareUpdateReturnValues.CANCELLED)
				Ugi.this.sendAfterFirmwareUpdate(false);
			else if (result == FirmwareUpdateReturnValues.SUCCESS) {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
					Jni.log("STATE: notifyFirmwareUpdateSuccess: " + seconds + " seconds");
				Ugi.this.configurationDelegate.notifyFirmwareUpdateSuccess(seconds, new Runnable() {
					public void run() {
						Ugi.this.sendAfterFirmwareUpdate(true);
					}
				});
			}
			else {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0)
					Jni.log("STATE: notifyFirmwareUpdateFailure: " + result);
				// The retry runnable is offered only while still connected. The failure notice
				// also says whether the update is still required.
				Ugi.this.configurationDelegate.notifyFirmwareUpdateFailure(Ugi.this.isUpdateRequired(), Ugi.this.isConnected() ? new Runnable() {
					public void run() {
						Ugi.this.startFirmwareUpdate();
					}
				} : null, new Runnable() {
					public void run() {
						Ugi.this.sendAfterFirmwareUpdate(false);
					}
				});
			}
		}

    }
	
}
