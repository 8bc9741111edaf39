/*
 * Connects the Java SDK to the native "ugrokitapi" library. The library is loaded when the class
 * is first used. Java objects are flattened into the int and double arrays the native calls take,
 * and arrays the native side returns are rebuilt into objects. Native callbacks arrive with an
 * opaque callbackObject that was passed down earlier; most of them cast it back and repost the
 * user-facing call onto the main thread through Util.runOnMainThread. Shared static state also
 * tracks headset plug, audio focus and the resumed Activity, so that music volume is forced to
 * maximum while a reader with a microphone is plugged in and focus is held, and screen orientation
 * follows the jack position. init must run before requestAudioFocus, abandonAudioFocus, exit or
 * connectionStateCallback, because those use the ugi, listener and audioManager fields that init
 * sets.
 */
package com.nordalio.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Class which calls the jni functions so they don't clutter the Ugi class too much, as well as handles
 * callbacks from the JNI back to the main thread.
 */
class Jni {
    public static final int HOST_TEST_RAW = 0;
    public static final int HOST_TEST_BYTE = 1;
    public static final int HOST_TEST_READER = 2;
    /**
     * Tag used for android.util.Log output from log, logError and the library-load failure below.
     */
    private static final String LOGGING_TAG = "Ugi";  // for logging

    static {
        // A static initializer runs once, before the first use of any member, so the native
        // methods are bound before any of them can be called.
        try {
            System.loadLibrary("ugrokitapi");
        } catch (UnsatisfiedLinkError ex) {
            // The failure is logged and then rethrown. Because it is an Error, the JVM rethrows it
            // unwrapped, marks the class as failed, and any later use of Jni throws
            // NoClassDefFoundError.
            Log.i(LOGGING_TAG, "Loading library", ex);
            throw ex;
        }
    }

    //for results of RfidConfigurationGetInventoryLimits()
    public enum RfidLimitsFields {
        /**
         * Names the slots of the double array from rfidConfigurationGetLimits. An ordinal-based
         * lookup depends on this declaration order, so reordering the constants changes which slot
         * such a lookup reads.
         */
        MIN_POWER, MAX_POWER, MIN_Q, MAX_Q, MAX_ROUNDS_WITH_NO_FINDS_TO_TOGGLE_AB, MAX_MEMORY_BANK_BYTES
    }
    /**
     * Set only by init. connectionStateCallback, init and exit dereference it, so none of them may
     * run before init.
     */
    private static Ugi ugi;
    /**
     * One instance is both the ACTION_HEADSET_PLUG receiver and the audio-focus listener.
     * requestAudioFocus and abandonAudioFocus pass this same object, so focus is abandoned for the
     * listener that requested it.
     */
    private static ActionHeadsetPlugListener actionHeadsetPlugListener;
    /**
     * Package-visible. It is assigned once in init from the context's AUDIO_SERVICE and is never
     * cleared.
     */
    static AudioManager audioManager;

    /**
     * While null, log and logError write to android.util.Log. Once set, both route text through
     * loggingCallback to this destination on the main thread.
     */
    private static Ugi.LoggingDestination loggingDestination = null;
    private static class ActionHeadsetPlugListener extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The plug broadcast carries "state" 1 when a headset is in and "microphone" 1 when it
            // has a mic. For example, state=1 with microphone=0 gives isHeadsetPluggedIn true and
            // isWiredHeadsetOn false, so isPluggedIn stays false.
            isHeadsetPluggedIn = intent.getIntExtra("state", 0) == 1;
            isWiredHeadsetOn = isHeadsetPluggedIn && intent.getIntExtra("microphone", 0) == 1;
            // Volume and orientation are recomputed from the new flags before the native side
            // hears about the change.
            setOrResetVolume();
            setRotation(currentActivity, false);
            // Native code is notified only between requestAudioFocus and abandonAudioFocus.
            // Outside that window, plug events change only volume and rotation.
            if(inRequestAudioFocus) {
                Jni.ByteProtocolHelperHandleReaderConnected(isPluggedIn(false));
            }
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // haveAudioFocus is updated first, so the isPluggedIn(false) call below sees the new
            // focus state.
            handleFocusChange(focusChange);
            if(inRequestAudioFocus) {
                Jni.ByteProtocolHelperHandleReaderConnected(isPluggedIn(false));
            }
        }
    }

    /**
     * Must run before any audio-focus or exit call. ACTION_HEADSET_PLUG is a sticky broadcast, so
     * registering delivers the current plug state to onReceive without waiting for a change.
     */
    public static void init(Ugi inUgi) {
        Jni.ugi = inUgi;
        // The listener is created before registerReceiver, because that same instance is
        // registered here and later passed to requestAudioFocus.
        Jni.actionHeadsetPlugListener = new ActionHeadsetPlugListener();
        Jni.audioManager = (AudioManager)ugi.getContext().getSystemService(Context.AUDIO_SERVICE);
        ugi.getContext().registerReceiver(actionHeadsetPlugListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * Undoes init's receiver registration. If focus is still requested, it is abandoned first,
     * which also restores any saved volume.
     */
    public static void exit() {
        ugi.getContext().unregisterReceiver(actionHeadsetPlugListener);
        // This must happen before the listener field is nulled, because abandonAudioFocus passes
        // that listener to AudioManager.
        if(inRequestAudioFocus) {
            abandonAudioFocus();
        }
        // ugi and audioManager are left set, and inRequestAudioFocus has already been cleared by
        // abandonAudioFocus when it was true.
        actionHeadsetPlugListener = null;
    }

    /**
     * Renames only the calling thread, so it has an effect only when invoked on the thread that
     * should carry the name.
     */
    static void setThreadName(String name) {
        Thread.currentThread().setName(name);
    }

    /**
     * A true argument keeps the screen on by adding FLAG_KEEP_SCREEN_ON, and false clears it. With
     * no resumed activity, nothing happens and the request is not remembered for a later activity.
     */
    static void enableDisableIdleTimeout(final boolean disable) {
        if(currentActivity != null) {
            // Window flags are changed on the activity's UI thread, so this call may come from any
            // thread.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the Runnable, because activityOnPause or
                    // activityOnDestroy may have cleared currentActivity between posting and
                    // running.
                    if(currentActivity != null) {
                        Window window = currentActivity.getWindow();
                        if (window != null) {
                            if(disable) {
                                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                            else {
                                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        }
                    }
                }
            });
        }
    }

    //==============================================================================================
    // log overrides

    public static Ugi.LoggingDestination getLoggingDestination() {
        return loggingDestination;
    }

    public static void setLoggingDestination(Ugi.LoggingDestination dest) {
        Jni.loggingDestination = dest;
    }

    /**
     * Three paths: with no destination the text goes to System.out; on the main thread logString
     * is called directly; on any other thread the call is posted to the main thread and this
     * method returns before delivery.
     */
    static void loggingCallback(final String s) {
        if(loggingDestination == null) {
            System.out.println(s);
        }
        else if(Looper.getMainLooper().getThread() == Thread.currentThread()) { //call on main thread
            loggingDestination.logString(s);
        }
        else { //not on main thread, launch it there
            // The posted Runnable reads loggingDestination when it runs, not when it was posted.
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loggingDestination.logString(s);
                }
            });
        }
    }

    /**
     * Chooses the destination path only when one is set, so loggingCallback's System.out branch is
     * not reached from here.
     */
    public static void log(String s) {
        if(Jni.loggingDestination != null) {
            Jni.loggingCallback(s);
        }
        else {
            Log.i(LOGGING_TAG, s);
        }
    }

    /**
     * The "ERROR: " prefix is added only on the destination path, because Log.e already carries
     * the error level.
     */
    public static void logError(String s) {
        if(Jni.loggingDestination != null) {
            loggingCallback("ERROR: " + s);
        }
        else {
            Log.e(LOGGING_TAG, s);
        }
    }

    //==============================================================================================
    // audio focus stuff

    private static boolean inRequestAudioFocus = false;

    /**
     * Raw plug state from the last broadcast, whether or not the headset has a microphone.
     * setRotation uses it for the jack-on-top case.
     */
    private static boolean isHeadsetPluggedIn = false;
    /**
     * True only when a headset is plugged in and reports a microphone. It is the condition treated
     * as a reader being present.
     */
    private static boolean isWiredHeadsetOn = false;

    public static boolean isHeadsetPluggedIn() { return isHeadsetPluggedIn; }

    /**
     * With forOrientation true, focus is ignored. For example, a mic headset plugged in without
     * focus gives false for isPluggedIn(false) and true for isPluggedIn(true).
     */
    static boolean isPluggedIn(boolean forOrientation) {
        return (haveAudioFocus || forOrientation) && isWiredHeadsetOn;
    }

    /**
     * True only when the last focus value seen, from a request result or a listener event, was
     * AUDIOFOCUS_GAIN.
     */
    private static boolean haveAudioFocus = false;
    /**
     * volumeIsSaved marks that savedVolume holds the music volume from before it was forced to
     * maximum, so that volume is restored exactly once.
     */
    private static boolean volumeIsSaved = false;
    private static int savedVolume;

    /**
     * Forces STREAM_MUSIC to maximum while a mic headset is plugged in and focus is held, and
     * otherwise restores. For example, at volume 5 of 15 the first call saves 5 and sets 15; later
     * calls keep the saved 5; after unplug or focus loss the volume goes back to 5 and the flag
     * clears.
     */
    private static void setOrResetVolume() {
        if(isHeadsetPluggedIn && isWiredHeadsetOn && haveAudioFocus) {
            //trigger the save the first time we set the volume to maximum
            if (!volumeIsSaved) {
                savedVolume = Jni.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeIsSaved = true;
            }
            // Flags 0 change the volume without showing the system volume UI or playing a sound.
            Jni.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Jni.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        } else if (volumeIsSaved) {
            // Reached only after a save, so a volume that was never forced is never touched.
            Jni.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            volumeIsSaved = false;
        }
    }

    /**
     * Every value other than AUDIOFOCUS_GAIN, including transient loss and duck, is treated as no
     * focus and so restores the volume.
     */
    private static void handleFocusChange(int focusChange) {
        haveAudioFocus = (focusChange == AudioManager.AUDIOFOCUS_GAIN);
        setOrResetVolume();
    }

    /**
     * The flag is set before the request, so plug or focus events delivered from now on are
     * forwarded to the native side.
     */
    public static void requestAudioFocus() {
        Jni.inRequestAudioFocus = true;
        int result = Jni.audioManager.requestAudioFocus(Jni.actionHeadsetPlugListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // requestAudioFocus returns AUDIOFOCUS_REQUEST_GRANTED, which equals AUDIOFOCUS_GAIN (both
        // 1), so a granted request is recorded as focus held. A failed request (0) leaves
        // haveAudioFocus false.
        Jni.handleFocusChange(result);
    }

    /**
     * The volume is restored only if focus is currently held. The flag is then cleared, so later
     * plug events stop reaching the native side.
     */
    public static void abandonAudioFocus() {
        if(haveAudioFocus) {
            handleFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        }
        Jni.inRequestAudioFocus = false;
        Jni.audioManager.abandonAudioFocus(Jni.actionHeadsetPlugListener);
    }

    //==============================================================================================

    private static Activity currentActivity;
    /**
     * Whether the current activity asked for its orientation to be managed here. It is set
     * together with currentActivity on resume.
     */
    private static boolean currentHandleRotation;

    /**
     * Null when no activity is resumed, or after the current one paused or was destroyed.
     */
    static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The parameter shadows the field. forceSet applies an orientation even when handling is off,
     * in which case it is plain portrait. For example, turning handling off through
     * activityUpdateHandleScreenRotation forces portrait rather than leaving the last orientation.
     */
    private static void setRotation(Activity currentActivity, boolean forceSet) {
        if(currentActivity != null && (currentHandleRotation || forceSet)) {
            int desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            if(currentHandleRotation) {
                boolean jackOnTop;

                // A Top or Bottom override wins over device data. With Default, DeviceInfo
                // decides, and a device whose info is not loaded yet (null) counts as jack at the
                // bottom.
                switch (Jni.jackLocationOverride) {
                    case Top: jackOnTop = true; break;
                    case Bottom: jackOnTop = false; break;
                    default:
                    {
                        DeviceInfo deviceInfo = DeviceInfo.getDeviceInfoAfterLoaded();
                        jackOnTop = (deviceInfo != null) && deviceInfo.configuration.isJackOnTop();
                    }
                }

                // Reverse portrait needs both a top jack and a plugged headset, with or without a
                // microphone or focus. Everything else stays portrait.
                if(jackOnTop && isHeadsetPluggedIn) {
                    desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            }

            currentActivity.setRequestedOrientation(desiredOrientation);
        }
    }

    /**
     * Default defers to DeviceInfo in setRotation.
     */
    private static Ugi.AudioJackLocation jackLocationOverride = Ugi.AudioJackLocation.Default;

    /**
     * Takes effect at once on the current activity, but only if that activity handles rotation.
     */
    public static void overrideJackLocation(Ugi.AudioJackLocation override) {
        Jni.jackLocationOverride = override;
        setRotation(currentActivity, false);
    }

    /**
     * The resumed activity becomes the target for orientation and keep-screen-on. Orientation is
     * applied now only if handleRotation is true.
     */
    public static void activityOnResume(Activity activity, boolean handleRotation) {
        Jni.currentActivity = activity;
        Jni.currentHandleRotation = handleRotation;
        setRotation(activity, false);
    }

    /**
     * Clears only when the pausing activity is the current one, so a late pause from an older
     * activity does not drop a newer one that has already resumed.
     */
    public static void activityOnPause(Activity activity) {
        if(currentActivity != null && currentActivity.equals(activity)) {
            Jni.currentActivity = null;
        }
    }

    /**
     * Same guard as activityOnPause, for activities destroyed without a matching pause being seen.
     */
    public static void activityOnDestroy(Activity activity) {
        if(currentActivity != null && currentActivity.equals(activity)) {
            Jni.currentActivity = null;
        }
    }

    public static void activityUpdateHandleScreenRotation(Activity activity, boolean handleRotation) {
        // Compared by identity. Passing forceSet true means switching handling off resets the
        // orientation to portrait.
        if(activity == Jni.currentActivity) {
            Jni.currentHandleRotation = handleRotation;
            setRotation(activity, true);
        }
    }

    //==============================================================================================
    // methods for JNI callbacks

    public static void connectionStateCallback(final int connectionState) {
        // Reposts the state change so Ugi handles it on the main thread. It needs ugi from init.
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ugi.jniConnectionStateChanged(connectionState);
            }
        });
    }

    //==============================================================================================

    public static AudioConnectionParams getByteProtocolGetConfigurationParams() {
        // Reads six fixed slots: sample rate, samples per bit, the two averaging periods, a
        // debug-type index and the debug sample count. The index selects from
        // DebugConnectionTypes.table, so an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        int[] values = ByteProtocolGetConfigurationParams();
        AudioConnectionParams config = new AudioConnectionParams();
        config.setSampleRate(values[0]);
        config.setSamplesPerBit(values[1]);
        config.setSampleAveragingPeriod1(values[2]);
        config.setSampleAveragingPeriod2(values[3]);
        config.setDebugType(AudioConnectionParams.DebugConnectionTypes.table[values[4]]);
        config.setDebugSampleCount(values[5]);
        return config;
    }

    /// JNI native calls
    public native static int GetRequiredProtocolVersion();
    public native static int GetSupportedProtocolVersion();

    public native static void ByteProtocolInit();
    public native static void ByteProtocolExit();
    //debug functions
    public native static void ByteProtocolSetDebug(boolean setDebug);
    public native static boolean ByteProtocolGetDebug();
    public native static void ByteProtocolSetErrorDebug(boolean setErrorDebug);
    public native static boolean ByteProtocolGetErrorDebug();
    public native static void ByteProtocolSetStateDebug(boolean setStateDebug);
    public native static boolean ByteProtocolGetStateDebug();

    public native static void PacketProtocolSetDebug(boolean setDebug);

    /**
     * Unpacked by getByteProtocolGetConfigurationParams, which needs at least six entries.
     */
    public native static int[] ByteProtocolGetConfigurationParams();
    /**
     * Fed isPluggedIn(false) by the headset and focus handlers, so it reports false whenever focus
     * is not held.
     */
    public native static void ByteProtocolHelperHandleReaderConnected(boolean microphonePluggedIn);

    /**
     * Builds a configuration from the native defaults array. Slots 0 to 35 hold the fixed fields,
     * slot 28 holds the select-mask bit count, and the mask bytes start at slot 36. For example,
     * 20 bits gives (20+7)/8 = 3 bytes from slots 36 to 38. Zero or negative bits leave the mask
     * null.
     */
    public static UgiRfidConfiguration rfidConfigurationFromInventoryType(int inventoryType) {
        double vals[] = RfidConfigurationGetInventoryDefaults(inventoryType);

        //get the select mask
        byte mask[] = null;
        int selectMaskBits = (int)vals[28];
        if (selectMaskBits > 0)
        {
            int numbytes = (selectMaskBits + 7) / 8;
            mask = new byte[numbytes];
            for (int i = 0; i < numbytes; ++i)
            {
                // Each byte comes back from a double. The narrowing cast wraps values above 127,
                // so 200.0 becomes (byte) -56.
                mask[i] = (byte)vals[i + 36];
            }
        }

        // Boolean fields are true for any nonzero value. The three memory-bank slots index
        // MemoryBank.values(), so they select by enum ordinal and an out-of-range value throws.
        UgiRfidConfiguration config =
                new UgiRfidConfiguration.Builder()
            .withInitialPowerLevel(vals[0])
            .withMinPowerLevel(vals[1])
            .withMaxPowerLevel(vals[2])
            .withInitialQValue((int)vals[3])
            .withMinQValue((int) vals[4])
            .withMaxQValue((int)vals[5])
            .withSession((int)vals[6])
            .withRoundsWithNoFindsToToggleAB((int)vals[7])
            .withSensitivity((int)vals[8])
            .withPowerLevelWrite(vals[9])
            .withSensitivityWrite((int)vals[10])
            .withSetListenBeforeTalk(vals[11] != 0)
            .withListenBeforeTalk(vals[12] != 0)
            .withMaxRoundsPerSecond((int)vals[13])
            .withMinTidBytes((int)vals[14])
            .withMaxTidBytes((int)vals[15])
            .withMinUserBytes((int)vals[16])
            .withMaxUserBytes((int)vals[17])
            .withMinReservedBytes((int)vals[18])
            .withMaxReservedBytes((int)vals[19])
            .withContinual(vals[20] != 0)
            .withReportRssi(vals[21] != 0)
            .withDetailedPerReadData(vals[22] != 0)
            .withReportSubsequentFinds(vals[23] != 0)
            .withSoundType(UgiRfidConfiguration.SoundTypes.fromInt((int)vals[24]))
            .withVolume(vals[25])
            .withHistoryIntervalMSec((int)vals[26])
            .withHistoryDepth((int)vals[27])
            .withSelectMask(mask)
            .withSelectMaskBitLength(selectMaskBits)
            .withSelectOffset((int)vals[29])
            .withSelectBank(UgiRfidConfiguration.MemoryBank.values()[(int)vals[30]])
            .withDetailedPerReadNumReads((int)vals[31])
            .withDetailedPerReadMemoryBank1(UgiRfidConfiguration.MemoryBank.values()[(int)vals[32]])
            .withDetailedPerReadWordOffset1((int)vals[33])
            .withDetailedPerReadMemoryBank2(UgiRfidConfiguration.MemoryBank.values()[(int)vals[34]])
            .withDetailedPerReadWordOffset2((int)vals[35])
            .build();

        return config;
    }

    /**
     * Inverse packing: 36 fixed slots plus ceil(bits/8) mask slots. For example, 12 bits gives 38
     * entries. Booleans become 1 or 0, and memory banks are written as getInternalCode().
     */
    private static double[] rfidConfigurationToArray(UgiRfidConfiguration config) {
        double vals[] = new double[36 + (config.getSelectMaskBitLength() + 7) / 8];

        //set the select mask
        if (config.getSelectMaskBitLength() > 0)
        {
            for (int i = 0; i < (config.getSelectMaskBitLength() + 7) / 8; ++i)
            {
                // Copies signed Java bytes, so 0xC8 is stored as -56.0. selectMask must hold at
                // least ceil(bits/8) bytes or this throws.
                vals[i + 36] = config.selectMask[i];
            }
        }

        vals[0] = config.getInitialPowerLevel();
        vals[1] = config.getMinPowerLevel();
        vals[2] = config.getMaxPowerLevel();
        vals[3] = config.getInitialQValue();
        vals[4] = config.getMinQValue();
        vals[5] = config.getMaxQValue();
        vals[6] = config.getSession();
        vals[7] = config.getRoundsWithNoFindsToToggleAB();
        vals[8] = config.getSensitivity();
        vals[9] = config.getPowerLevelWrite();
        vals[10] = config.getSensitivityWrite();
        vals[11] = config.getSetListenBeforeTalk() ? 1 : 0;
        vals[12] = config.getListenBeforeTalk() ? 1 : 0;
        vals[13] = config.getMaxRoundsPerSecond();
        vals[14] = config.getMinTidBytes();
        vals[15] = config.getMaxTidBytes();
        vals[16] = config.getMinUserBytes();
        vals[17] = config.getMaxUserBytes();
        vals[18] = config.getMinReservedBytes();
        vals[19] = config.getMaxReservedBytes();

        vals[20] = config.wantsContinual() ? 1 : 0;
        vals[21] = config.wantsReportRssi() ? 1 : 0;
        vals[22] = config.wantsDetailedPerReadData() ? 1 : 0;
        vals[23] = config.wantsReportSubsequentFinds() ? 1 : 0;
        vals[24] = config.getSoundType().value;
        vals[25] = config.getVolume();
        vals[26] = config.getHistoryIntervalMSec();
        vals[27] = config.getHistoryDepth();
        vals[28] = config.getSelectMaskBitLength();
        vals[29] = config.getSelectOffset();
        vals[30] = config.getSelectBank().getInternalCode();
        vals[31] = config.getDetailedPerReadNumReads();
        vals[32] = config.getDetailedPerReadMemoryBank1().getInternalCode();
        vals[33] = config.getDetailedPerReadWordOffset1();
        vals[34] = config.getDetailedPerReadMemoryBank2().getInternalCode();
        vals[35] = config.getDetailedPerReadWordOffset2();

        return vals;
    }


    /**
     * Returns the native array unchanged; RfidLimitsFields names its positions.
     */
    public static double[] rfidConfigurationGetLimits() {
        return RfidConfigurationGetInventoryLimits();

    }

    public native static int RfidConfigurationGetNumInventoryTypes();
    public native static String RfidConfigurationGetInventoryTypeName(int inventoryType);
    //the mask starts at array index 36
    private native static double[] RfidConfigurationGetInventoryDefaults(int inventoryType);
    /**
     * Wrapped by rfidConfigurationGetLimits.
     */
    private native static double[] RfidConfigurationGetInventoryLimits();

    //==============================================================================================
    // command
    public native static void CommandSetDebug(boolean setDebug);

    public native static boolean CommandGetEnforceRegionSetting();
    public native static boolean CommandUserCanSetRegion();
    public native static boolean CommandUserMustSetRegion();
    /**
     * setRegion calls this with true only after antenna tuning succeeds, and passes the result to
     * the completion.
     */
    public native static boolean CommandProvisionSetUserHasSetRegion(boolean haveSet);

    public native static boolean UserHasSetRegion();
    //region stuff
    public native static int GetRegionIndex();
    public native static String GetRegionName();
    
    /**
     * Unpacks ten slots in the same order as CommandOpenConnection's integer parameters: samples
     * per bit, sample rate, the two averaging periods, debug-type index, debug sample count, then
     * input and output buffer counts and sizes. Both open-connection callbacks use it.
     */
    private static AudioConnectionParams audioConnectionParamsFromArray(int[] vals) {
        AudioConnectionParams params = new AudioConnectionParams();
        params.setSamplesPerBit(vals[0]);
        params.setSampleRate(vals[1]);
        params.setSampleAveragingPeriod1(vals[2]);
        params.setSampleAveragingPeriod2(vals[3]);
        params.setDebugType(AudioConnectionParams.DebugConnectionTypes.table[vals[4]]);
        params.setDebugSampleCount(vals[5]);
        params.debugSetNumInputBuffers(vals[6]);
        params.debugSetInputBufferSize(vals[7]);
        params.debugSetNumOutputBuffers(vals[8]);
        params.debugSetOutputBufferSize(vals[9]);
        return params;
    }

    // audio and open command connection
    public interface OpenConnectionConfigurationCompletion {
        /**
         * Final result of an open. success, params and elapsedSeconds are passed through as the
         * native callback reported them.
         */
        void exec(boolean success, AudioConnectionParams params, int elapsedSeconds);
    }

    public interface OpenConnectionConfigurationProgressCompletion {
        /**
         * Reported for each connection configuration tried. configNum identifies the
         * configuration, and the last two arguments count progress within it.
         */
        void exec(boolean isPluggedIn, AudioConnectionParams params, int configNum, int progressForConfig, int totalForConfig);
    }

    /**
     * Handed to CommandOpenConnection as the opaque callbackObject. The two open-connection
     * callbacks receive the same object and cast it back.
     */
    private static class OpenConnectionInfo {
        Ugi ugi;
        OpenConnectionConfigurationProgressCompletion progressCompletion;
        OpenConnectionConfigurationCompletion configurationCompletion;
    }

    //this is the JNI callback
    public static void openConnectionProgressCallback(boolean isPluggedIn, final int[] vals, final int configNum, final int progressForConfig, final int totalForConfig, Object callbackObject) {
        // The array is converted on the native callback thread; only the user's progress call is
        // posted to the main thread.
        final AudioConnectionParams _params = audioConnectionParamsFromArray(vals);

        // The cast requires that the object passed to CommandOpenConnection was an
        // OpenConnectionInfo.
        final OpenConnectionInfo _info = (OpenConnectionInfo)callbackObject;

        // Without a progress completion nothing is posted, though the params are still built.
        if(_info.progressCompletion != null)
        {
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // isPluggedIn is effectively final, so the anonymous Runnable can capture it
                    // without a final keyword.
                    _info.progressCompletion.exec(isPluggedIn, _params, configNum, progressForConfig, totalForConfig);
                }
            });
        }
    }

    /**
     * Final open result. As with progress, the params are built on the native thread and the user
     * call runs on the main thread.
     */
    public static void openConnectionCallback(boolean success, int[] vals, int elapsedSeconds, Object callbackObject) {
        final AudioConnectionParams _params = audioConnectionParamsFromArray(vals);
        final OpenConnectionInfo _info = (OpenConnectionInfo)callbackObject;

        if(_info.configurationCompletion != null) {
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    _info.configurationCompletion.exec(success, _params, elapsedSeconds);
                }
            });
        }
    }

    public native static void CommandOpenConnection(boolean resuming, int samplesPerBit, int sampleRate,
                                              int sampleAveragingPeriod1, int sampleAveragingPeriod2,
                                              int debugType, int debugSampleCount,
                                              int num_input_buffers, int input_buffer_size,
                                              int num_output_buffers, int output_buffer_size,
                                              Object callbackObject);

    /**
     * Builds the callback holder only when configurationCompletion is given. When it is not, null
     * is passed and a progressCompletion supplied alone is dropped.
     */
    public static void CallCommandOpenConnection(boolean resuming,
                                                 AudioConnectionParams params,
                                                 Ugi ugi,
                                                 OpenConnectionConfigurationProgressCompletion progressCompletion,
                                                 OpenConnectionConfigurationCompletion configurationCompletion) {
        OpenConnectionInfo info = null;
        if(configurationCompletion != null) {
            info = new OpenConnectionInfo();
            info.ugi = ugi;
            info.progressCompletion = progressCompletion;
            info.configurationCompletion = configurationCompletion;
        }

        // With null params, all ten integer arguments are sent as 0. The debug type is sent as its
        // getNumericValue.
        CommandOpenConnection(resuming,
                params != null ? params.getSamplesPerBit() : 0,
                params != null ? params.getSampleRate() : 0,
                params != null ? params.getSampleAveragingPeriod1() : 0,
                params != null ? params.getSampleAveragingPeriod2() : 0,
                params != null ? params.getDebugType().getNumericValue() : 0,
                params != null ? params.getDebugSampleCount() : 0,
                params != null ? params.getNumInputBuffers() : 0,
                params != null ? params.getInputBufferSize() : 0,
                params != null ? params.getNumOutputBuffers() : 0,
                params != null ? params.getOutputBufferSize() : 0,
                info
                );
    }

    public native static void CommandCloseConnection(boolean pressureWave);

    //==================================================================================================
    // test connection
    private static class TestConnectionInfo {
        Ugi.TestConnectionProgressCompletion progressCompletion;
        Ugi.TestConnectionCompletion completion;
    }

    //this is the JNI callback
    public static void testConnectionProgressCallback(int state, int numErrors, int numRetries, Object callbackObject) {
        // The cast requires the object from CallCommandTestConnection.
        final TestConnectionInfo _info = (TestConnectionInfo)callbackObject;

        if(_info.progressCompletion != null)
        {
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    _info.progressCompletion.exec(state, numErrors, numRetries);
                }
            });
        }
    }

    //this is the JNI callback
    public static void testConnectionCallback(int result, int numErrors, int numRetries, Object callbackObject) {
        // The result code indexes TABLE directly before posting, so an out-of-range code throws on
        // the native callback thread rather than on the main thread.
        final Ugi.TestConnectionResults _result = Ugi.TestConnectionResults.TABLE[result];

        final TestConnectionInfo _info = (TestConnectionInfo)callbackObject;

        if(_info.completion != null)
        {
            Util.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    _info.completion.exec(_result, numErrors, numRetries);
                }
            });
        }
    }

    public native static void CommandTestConnection(
            int samplesPerBit, int sampleRate,
            int sampleAveragingPeriod1, int sampleAveragingPeriod2,
            int debugType, int debugSampleCount,
            int num_input_buffers, int input_buffer_size,
            int num_output_buffers, int output_buffer_size,
            int numTest, //number of times to send data
            Object callbackObject);

    /**
     * Unlike the open call, params must be non-null. numEchos is sent as numTest. The holder is
     * always created, so null completions only skip the posting.
     */
    public static void CallCommandTestConnection(AudioConnectionParams params,
                                                 int numEchos,
                                                 Ugi.TestConnectionProgressCompletion progressCompletion,
                                                 Ugi.TestConnectionCompletion completion) {
        TestConnectionInfo info = new TestConnectionInfo();
        info.progressCompletion = progressCompletion;
        info.completion = completion;
        CommandTestConnection(params.getSamplesPerBit(), params.getSampleRate(),
                params.getSampleAveragingPeriod1(), params.getSampleAveragingPeriod2(),
                params.getDebugType().getNumericValue(), params.getDebugSampleCount(),
                params.getNumInputBuffers(), params.getInputBufferSize(),
                params.getNumOutputBuffers(), params.getOutputBufferSize(),
                numEchos,
                info
        );

    }

    //=========================================================================================
    // geiger counter

    private native static void CommandSetGeigerCounterSound(int frequency, int durationMsec, double clickRate, int maxClicksPerSecond, int historyDepthMsec);
    /**
     * The getter below relies on this returning null when the native call fails.
     */
    private native static double[] CommandGetGeigerCounterSound();  //null if failure

    /**
     * Unpacks five numbers, or returns null on failure. Every slot passes through an (int) cast,
     * so a fractional clickRate such as 2.5 becomes 2.
     */
    public static Ugi.GeigerCounterSound getGeigerCounterSound() {
        double[] arr = CommandGetGeigerCounterSound();
        Ugi.GeigerCounterSound sound;
        if(arr == null) {
            sound = null;
        }
        else {
            sound = new Ugi.GeigerCounterSound();
            sound.frequency = (int)arr[0];
            sound.durationMsec = (int)arr[1];
            sound.clickRate = (int)arr[2];
            sound.maxClicksPerSecond = (int)arr[3];
            sound.historyDepthMsec = (int)arr[4];
        }
        return sound;
    }

    /**
     * sound must be non-null; its fields are passed straight through.
     */
    public static void setGeigerCounterSound(Ugi.GeigerCounterSound sound) {
        CommandSetGeigerCounterSound(sound.frequency, sound.durationMsec, sound.clickRate, sound.maxClicksPerSecond, sound.historyDepthMsec);
    }

    //=========================================================================================
    // tones

    private static Ugi.SpeakerTone[] getSoundCommon(int[] arr) {
        // Reads frequency and duration pairs. An odd-length array drops its last int; for example,
        // 5 ints give 2 tones.
        Ugi.SpeakerTone[] tones = new Ugi.SpeakerTone[arr.length / 2];
        for(int i=0;i<tones.length;++i) {
            tones[i] = new Ugi.SpeakerTone(arr[i*2], arr[i*2 + 1]);
        }
        return tones;
    }

    private static int[] setSoundCommon(Ugi.SpeakerTone[] tones) {
        // Appends a zero frequency and duration pair as the terminator. For example, 2 tones
        // become 6 ints: f0, d0, f1, d1, 0, 0.
        int[] arr = new int[(tones.length + 1) * 2];    //add 1 for the zeroed out entry on the end
        for(int i=0;i<tones.length;++i) {
            arr[i*2] = tones[i].getFrequency();
            arr[i*2 + 1] = tones[i].getDurationMsec();
        }
        //add terminator
        arr[tones.length*2] = 0;
        // A new Java int array is already zero-filled; these two writes make the terminator
        // explicit.
        arr[tones.length*2 + 1] = 0;
        return arr;
    }

    private native static int[] CommandGetFoundItemSound();
    /**
     * Converts the native pair array into SpeakerTone objects.
     */
    public static Ugi.SpeakerTone[] getFoundItemSound() { return getSoundCommon(CommandGetFoundItemSound()); }
    private native static void CommandSetFoundItemSound(int[] tones);
    /**
     * The tones are packed with the zero terminator before the native call.
     */
    public static void setFoundItemSound(Ugi.SpeakerTone[] tones) { CommandSetFoundItemSound(setSoundCommon(tones));}

    private native static int[] CommandGetFoundLastItemSound();
    /**
     * Same conversion as getFoundItemSound, for the found-last-item sound.
     */
    public static Ugi.SpeakerTone[] getFoundLastItemSound() { return getSoundCommon(CommandGetFoundLastItemSound()); }
    private native static void CommandSetFoundLastItemSound(int[] tones);
    /**
     * Same packing as setFoundItemSound.
     */
    public static void setFoundLastItemSound(Ugi.SpeakerTone[] tones) {CommandSetFoundLastItemSound(setSoundCommon(tones));}

    //=========================================================================================
    // speaker generic functions
    public native static int GetNumVolumeLevels();
    public native static int GetMaxTonesInSound();

    //=========================================================================================
    // region

    private static int[] getRegionValues(Ugi.RegionEntry region) {
        //note that the region's name (String) is not in this array
        int[] values = new int[11 + region.frequencies.length];
        // Layout: ten fixed fields, the frequency count in slot 10, and the frequencies from slot
        // 11. For example, 3 frequencies give 14 ints. Booleans become 1 or 0. The name is sent
        // separately, only by validateRegionEntry.
        values[0] = region.region;
        values[1] = region.revisionNumber;
        values[2] = region.frequencyBand;
        values[3] = region.maxTimePerFrequency;
        values[4] = region.minMsPerInventoryRound;
        values[5] = region.listenBeforeTalkDefault ? 1 : 0;
        values[6] = region.listenBeforeTalkAllowOverride ? 1 : 0;
        values[7] = region.listenBeforeTalkMS;
        values[8] = region.listenBeforeTalkThreshhold;
        values[9] = region.maxPower;
        values[10] = region.frequencies.length;

        for(int i=0;i<region.frequencies.length;++i) {
            values[i + 11] = region.frequencies[i];
        }

        return values;
    }

    /**
     * This runs off the main thread. It sets the region, then retunes the antenna, and marks the
     * region as user-set only after tuning succeeds. The completion is called on the main thread.
     */
    public static void setRegion(final Ugi ugi, final Ugi.RegionEntry region, final Ugi.SetRegionCompletion completion) {
        // The native set call runs on a background thread. The tune step starts only after it
        // returns true, and the user-set flag is written only after tuning reports success.
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success = Jni.CommandSetRegion(getRegionValues(region));
                if (!success) {
                    Util.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            completion.exec(false);
                        }
                    });
                } else {
                    ugi.tuneAntenna(new Ugi.TuneAntennaOneFrequencyTunedCompletion() {
                        @Override
                        public boolean exec(int frequency, int reflectedPower, int numTuned, int numTotal) {
                            // Returning false for every frequency means the tuning is never asked
                            // to stop early.
                            return false;
                        }
                    }, new Ugi.TuneAntennaCompletion() {
                        @Override
                        public void exec(boolean success) {
                            if (!success) {
                                completion.exec(false);
                            } else {
                                // The completion reports whether the user-set flag was written,
                                // not just whether tuning succeeded.
                                boolean b = Jni.CommandProvisionSetUserHasSetRegion(true);
                                completion.exec(b);
                            }
                        }
                    });
                }
            }
        });
    }

    public native static boolean CommandSetRegion(int[] values);
    public native static boolean ValidateRegionEntry(int[] values, String name);

    public static boolean validateRegionEntry(Ugi.RegionEntry regionEntry) {
        // Sends the same integer layout as setRegion, plus the region name.
        return ValidateRegionEntry(getRegionValues(regionEntry), regionEntry.name);
    }

    //=========================================================================================
    // rfid

    private native static long InventoryStart(byte[][] epcs, boolean epcsAreIgnoreList, double[] configuration, boolean readerHistoryCallbackEpcFilterOnly, boolean readerHistoryCallback, Object callbackObject);
    /**
     * Takes the handle returned by InventoryStart.
     */
    public native static boolean InventoryIsStoppedTemporarily(long inventoryData);
    /**
     * Flattens the configuration and passes the UgiInventory as callbackObject, which the
     * inventory callbacks below cast back. The returned long is the handle other Inventory calls
     * take as inventoryData.
     */
    public static long InventoryStart(byte[][] epcs, boolean epcsAreIgnoreList, UgiRfidConfiguration config, boolean respondsToFilterTag, boolean respondsToHistoryInterval, UgiInventory inventory) {
        return InventoryStart(epcs, epcsAreIgnoreList, rfidConfigurationToArray(config), respondsToFilterTag, respondsToHistoryInterval, inventory);
    }
    public native static void InventoryStopTemporarily(long inventoryData);
    public native static void InventoryRestartAfterTemporarilyStop(long inventoryData, double[] configuration);  //can be null for configuration
    /**
     * A null configuration is passed through as a null array; otherwise it is packed with
     * rfidConfigurationToArray.
     */
    public static void InventoryRestartAfterTemporarilyStop(long inventoryData, UgiRfidConfiguration config) {
        double[] configValues;
        if(config != null) {
            configValues = rfidConfigurationToArray(config);
        }
        else {
            configValues = null;
        }
        InventoryRestartAfterTemporarilyStop(inventoryData, configValues);
    }
    private native static void ReleaseStateCallbackCallback(long cb, long inv, long opaque);
    /**
     * On the main thread, the native release runs first and then the inventory clears its data
     * with the round count. The three longs are handed back to native code unchanged.
     */
    public static void releaseStateCallback(final long cb, final long inv, final int numInventoryRounds, final long callbackObjectOpaque, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Jni.ReleaseStateCallbackCallback(cb, inv, callbackObjectOpaque);
                _inventory.clearInventoryData(numInventoryRounds);
            }
        });

    }

    public static void historyCallback(int numCurrentlyVisibleTags, Object callbackObject) {
        // The cast requires the object given to InventoryStart. Every inventory callback below
        // relies on this.
        final UgiInventory _inventory = (UgiInventory) callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _inventory.inventoryHistoryCallback(numCurrentlyVisibleTags);
            }
        });
    }

    /**
     * Start or finish notification. completedResultCode is passed through uncast.
     */
    public static void stateCallback(boolean starting, int completedResultCode, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _inventory.inventoryStateCallback(starting, completedResultCode);
            }
        });
    }

    /**
     * Not reposted. It runs on the thread native code calls it from, because the boolean is
     * returned straight to that caller, so inventoryFilterLowLevelCallback executes off the main
     * thread.
     */
    public static boolean filterLowLevelCallback(byte[] epc, Object callbackObject) {
        UgiInventory _inventory = (UgiInventory)callbackObject;
        return _inventory.inventoryFilterLowLevelCallback(epc);
    }

    /**
     * The Runnable captures the array references, not copies. The inventory receives the same
     * array objects the native call passed.
     */
    public static void tagChangedCallback(boolean firstRead, boolean visibilityChanged, int numReadsDiff, byte[] epc, byte[] tid, byte[] user, byte[] reserved, long timestamp, int totalReads, long lastSeenTimestamp, double rssiI, double rssiQ, boolean visible, int[] historyNumReads, UgiInventory.DetailedPerReadData[] detailedPerReadData, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _inventory.inventoryTagChangedCallback(firstRead, visibilityChanged, numReadsDiff, epc, tid, user, reserved, timestamp, totalReads, lastSeenTimestamp, rssiI, rssiQ, visible, historyNumReads, detailedPerReadData);
            }
        });
    }

    /**
     * Builds a DetailedPerReadData from primitives only, one per read.
     */
    public static UgiInventory.DetailedPerReadData newDetailedPerReadData(long timestamp, int frequency, double rssiI, double rssiQ, int memoryBank1Data, int memoryBank2Data) {
        return new UgiInventory.DetailedPerReadData(timestamp, frequency, rssiI, rssiQ, memoryBank1Data, memoryBank2Data);
    }

    /**
     * The old and new EPC plus an error code reach the inventory on the main thread.
     */
    public static void tagProgrammedCallback(byte[] oldEpc, byte[] newEpc, int error, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _inventory.inventoryTagProgrammedCallback(oldEpc, newEpc, error);
            }
        });
    }

    /**
     * Reposted like the other tag callbacks; the error code is passed through uncast.
     */
    public static void tagAccessedCallback(byte[] epc, int error, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _inventory.inventoryTagAccessedCallback(epc, error);
            }
        });
    }

    /**
     * readData is passed to the main thread by reference, together with the EPC and error.
     */
    public static void tagReadCallback(byte[] epc, byte[] readData, int error, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _inventory.inventoryTagReadCallback(epc, readData, error);
            }
        });
    }

    /**
     * The syncBit and response from the custom command are forwarded unchanged.
     */
    public static void tagCustomCommandCallback(byte[] epc, boolean syncBit, byte[] response, int error, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _inventory.inventoryCustomCommandCallback(epc, syncBit, response, error);
            }
        });
    }

    /**
     * The power-change result reaches the inventory on the main thread.
     */
    public static void changePowerCallback(boolean success, Object callbackObject) {
        final UgiInventory _inventory = (UgiInventory)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _inventory.inventoryChangePower(success);
            }
        });
    }

    public native static void InventoryReadTag(long inventoryData, byte[] epc, int memoryBank, int wordOffset, int numWords, int password, Object callbackObject);
    public native static void InventoryWriteTag(long inventoryData, byte[] epc, int memoryBank, int wordOffset, byte[] data, byte[] password, int flags, Object callbackObject);
    public native static void InventoryProgramTag(long inventoryData, byte[] epcOriginal, byte[] epcTemp, int password, Object callbackObject);
    public native static void InventoryLockUnlockTag(long inventoryData, byte[] epc, int password, int lockAction, Object callbackObject);
    public native static void InventoryCustomCommandTag(long inventoryData, byte[] epc, int dataCommand, byte[] data, int password, int flags, int bitsToSend, Object callbackObject);
    /**
     * The result arrives later through changePowerCallback, carrying callbackObject.
     */
    public native static void InventoryChangePower(long inventoryData, double powerLevel, double sensitivity, double rssiThreshold, Object callbackObject);

    public native static int InventoryGetNumberOfInventoryCycles(long inventoryData);
    public native static boolean InventoryStop(long inventoryData);
    public native static boolean InventoryGetIsRunning();

    public native static void InventorySetDebug(boolean setDebug);

    // system
    public native static boolean GetDeviceInitializedSuccessfully();

    //software
    public native static String GetCompileDateTime();
    public native static int GetSoftwareVersionMajor();
    public native static int GetSoftwareVersionMinor();
    public native static int GetSoftwareVersionBuild();
    public native static boolean GetSoftwareIsReader();

    //reader

    public native static int GetReaderHardwareType();
    public native static String GetReaderHardwareTypeName();

    public native static int GetReaderHardwareRevision();
    public native static long GetReaderInternalId();
    public native static int GetReaderSerialNumber();

    public native static int GetReaderProtocolVersion();
    public native static int GetMaxSensitivity();
    public native static double GetMaxPower();

    //reader debugging
    private native static int[] GetDiagnosticData(boolean reset);

    /**
     * Unpacks 18 counters, or returns null when the native call fails. Slot 0 is fixed-point with
     * 16 fractional bits: 65536 gives a skew of 1.0 and 98304 gives 1.5.
     */
    public static Ugi.DiagnosticData getDiagnosticData(boolean reset) {
        int[] arr = GetDiagnosticData(reset);
        Ugi.DiagnosticData d;
        if(arr == null) {
            d = null;
        }
        else {
            d = new Ugi.DiagnosticData();

            d.byteProtocolSkewFactor = arr[0] / 65536.0;
            d.byteProtocolBytesSent = arr[1];
            d.byteProtocolBytesReceived = arr[2];
            d.byteProtocolSubsequentReadTimeouts = arr[3];
            d.packetProtocolPacketsSent = arr[4];
            d.packetProtocolPacketsReceived = arr[5];
            d.packetProtocolSendFailures = arr[6];
            d.packetProtocolSendRetries = arr[7];
            d.packetProtocolSendTimeouts = arr[8];
            d.packetProtocolInvalidPackets = arr[9];
            d.packetProtocolInternalCrcMismatches = arr[10];
            d.packetProtocolCrcMismatches = arr[11];
            d.rawInventoryRounds = arr[12];
            d.rawTagFinds = arr[13];
            d.inventoryUnique = arr[14];
            d.inventoryForgotten = arr[15];
            d.inventoryForgottenNotAcknowledged = arr[16];
            d.inventoryForgottenNotSent = arr[17];
        }
        return d;
    }

    //============================================================================================
    // battery info

    public native static boolean GetHasBattery();
    public native static boolean GetHasExternalPower();

    public native static int GetBatteryCapacitymAh();
    public native static int GetBatteryCapacity();

    private static native int[] GetBatteryInfo();    //null if it failed

    /**
     * Returns null when the native call fails. Flags are true for any nonzero value, and the
     * voltage arrives in millivolts, so 3700 becomes 3.7.
     */
    public static Ugi.BatteryInfo getBatteryInfo() {
        int[] arr = GetBatteryInfo();
        Ugi.BatteryInfo d;
        if(arr == null) {
            d = null;
        }
        else {
            d = new Ugi.BatteryInfo();
            d.canScan = arr[0] != 0;
            d.externalPowerIsConnected = arr[1] != 0;
            d.isCharging = arr[2] != 0;
            d.minutesRemaining = arr[3];
            d.percentRemaining = arr[4];
            d.voltage = arr[5] / 1000.0;  //reported in millivolts
        }
        return d;
    }

    //===========================================================================================
    // TUNING

    public native static int[] CommandGetAntennaTuning();

    // CommandTuneAntenna
    private static class TuneAntennaInfo {
        Ugi.TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion;
        Ugi.TuneAntennaCompletion completion;
    }

    private native static void SetCancelTuning(boolean cancel);

    /**
     * The user's return value becomes the cancel flag: true asks tuning to stop. It is set only
     * after the posted Runnable runs on the main thread. oneFrequencyTunedCompletion has no null
     * check, so it must be supplied.
     */
    public static void tuneOneFrequencyCallback(int frequency, int reflectedPower, int numTuned, int numTotal, Object callbackObject) {
        final TuneAntennaInfo _info = (TuneAntennaInfo)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean cancel = _info.oneFrequencyTunedCompletion.exec(frequency, reflectedPower, numTuned, numTotal);
                Jni.SetCancelTuning(cancel);
            }
        });
    }

    /**
     * completion has no null check here, unlike the inventory and open callbacks.
     */
    public static void tuneCompletedCallback(boolean success, Object callbackObject) {
        final TuneAntennaInfo _info = (TuneAntennaInfo)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                _info.completion.exec(success);
            }
        });
    }

    private native static void CommandTuneAntenna(Object callbackObject);

    /**
     * The holder is passed to native code and comes back in both tuning callbacks above.
     */
    public static void tuneAntenna(Ugi.TuneAntennaOneFrequencyTunedCompletion oneFrequencyTunedCompletion, Ugi.TuneAntennaCompletion completion) {
        TuneAntennaInfo info = new TuneAntennaInfo();
        info.oneFrequencyTunedCompletion = oneFrequencyTunedCompletion;
        info.completion = completion;
        CommandTuneAntenna(info);
    }


    //===========================================================================================
    // BOOTLOADER FIRMWARE STUFF

    public native static Object[] FirmwareCheckCompatibility(String firmwareVersion, String firmwareVersionDescription);

    private native static void SetCancelUpdate(boolean cancel);

    /**
     * The delegate receives the inverse of loaderLoaded. Its boolean result is sent to
     * SetCancelUpdate, so returning true requests cancellation.
     */
    public static void fuProgressCallback(int amountDone, int amountTotal, boolean loaderLoaded, Object callbackObject) {
        final Ugi.FirmwareUpdateDelegate _delegate = (Ugi.FirmwareUpdateDelegate)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean cancel = _delegate.firmwareUpdateProgress(amountDone, amountTotal, !loaderLoaded);
                Jni.SetCancelUpdate(cancel);
            }
        });
    }

    /**
     * The integer result is mapped through FirmwareUpdateReturnValues.fromInt on the main thread
     * before the delegate sees it.
     */
    public static void fuCompletedCallback(int result, int time, Object callbackObject) {
        final Ugi.FirmwareUpdateDelegate _delegate = (Ugi.FirmwareUpdateDelegate)callbackObject;
        Util.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Ugi.FirmwareUpdateReturnValues r = Ugi.FirmwareUpdateReturnValues.fromInt(result);
                _delegate.firmwareUpdateCompleted(r, time);
            }
        });
    }

    public native static void FirmwareSetDebug(boolean enableDebug);
    public native static int FirmwareUpdate(String firmware1String, String firmware2String, boolean forceDowngrade, boolean reloadFirmware, Object callbackObject);
    public native static boolean FirmwareUpdateIsUpdateInProgress();

    /**
     * The delegate becomes the callbackObject that both firmware callbacks cast back. The native
     * int result is returned as is.
     */
    public static int firmwareUpdate(String firmware1String, String firmware2String, boolean forceDowngrade, boolean reloadFirmware, Ugi.FirmwareUpdateDelegate delegate) {
        return FirmwareUpdate(firmware1String, firmware2String, forceDowngrade, reloadFirmware, delegate);
    }

    //===========================================================================================
    // BOARD TYPE STUFF
    public native static void HostTestInit(int testType);
    public native static void HostTestExit(int testType);
    public native static int HostTestGetNumTestTypes();
    public native static int HostTestGetNumTests(int testType);
    public native static String HostTestGetTestName(int testType, int testNum);
    public native static void HostTestRunTest(int testType, int testNum);

    public native static void BridgeConfigure(int getUgentMemoryPage1Address,
                                              int getUgentMemoryPage2Address,
                                              int dataPageAddress,
                                              int scratchPadPageAddress,
                                              int flashSizeInPages,
                                              int reservedFlashBytesForProgramCode,
                                              int bootReservedBytesInScratchMem,
                                              int scratchReservedBytesInScratchMem);

    //===========================================================================================
    //reader utilities
    public native static byte[] UtilGetNewNordaLioEpc();
    public native static boolean UtilIsNordaLioEpc(byte[] bytes);
    public native static String UtilEpcGetManufacturerNameIfUnprogrammed(byte[] bytes);
    public native static String UtilEpcToTagUri(byte[] bytes);


}
