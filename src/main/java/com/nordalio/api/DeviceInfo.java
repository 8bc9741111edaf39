/*
 * Works out which audio connection settings this device should use and keeps them in the app's
 * shared preferences. A lookup first tries a device info saved there as JSON, then a device list
 * parsed from a JSON string built into the class, matching Build.MODEL exactly and then by prefix,
 * and finally, if allowed and not done before, asks the server for a list. The static
 * theDeviceInfo holds the result and is shared by every method, while loadingFromServerFlag and
 * its monitor let getDeviceInfo callers wait for a server reply. Auto-config results replace the
 * stored parameters and are reported to the server, and resetPreferences cycles the source from
 * local to server to auto-config and back. init must run first, because getPreferences reads the
 * Ugi context stored there.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The hardware configuration and properties of the (Android) device
 * that the Ugi library is running on (such as the sample rate to
 * use for various hardware).
 * <p/>
 * You don't need to read or interpret information in this class
 * directly.
 *
 * @exclude
 */
class DeviceInfo {
    private static final boolean DEBUG_LOG = false;
    /**
     * When true, determineDeviceInfo skips the compiled-in list even if the caller allows it.
     */
    private static final boolean DEBUG_DONT_FIND_LOCAL = false;

    /**
     * When true, determineDeviceInfo never starts a server load.
     */
    private static final boolean DEBUG_DONT_FIND_SERVER = false;
    /**
     * When true, init wipes the stored preferences before the lookup.
     */
    private static final boolean DEBUG_REMOVE_PREFERENCES_IN_INIT = false;

    /**
     * Descriptive name of the device that
     * this Ugi library is running on
     */
    public String name;

    /**
     * The hardware configuration the device that
     * this Ugi library is running on
     */
    public DeviceConfiguration configuration;

    /**
     * Build.MODEL values this entry matches; findDeviceInList compares them exactly first, then as
     * prefixes of the running model.
     */
    public List<String> models;

    /**
     * Read from the "notSupported" field of an entry; false when the entry omits it, since Gson
     * leaves a missing primitive at its default.
     */
    public boolean notSupported;

    public boolean notTested;

    /**
     * Checks the audio parameters of one entry and returns a message for the first bad value, or
     * null when they pass or when the configuration or its parameters are absent. Only 44100 and
     * 48000 are accepted as rates, and samples per bit must be one of nine listed values; for
     * example 44100 with 36 passes, while a rate of 22050 returns "Bad sample rate: 22050".
     */
    private String validate() {
        if (configuration != null) {
            AudioConnectionParams params = configuration.getAudioConnectionParams();
            if (params != null) {
                int sampleRate = params.getSampleRate();
                if (sampleRate != 44100 && sampleRate != 48000) {
                    return "Bad sample rate: " + sampleRate;
                }
                int samplesPerBit = params.getSamplesPerBit();
                if (samplesPerBit == 8 || samplesPerBit == 10 || samplesPerBit == 12 || samplesPerBit == 16 ||
                        samplesPerBit == 20 || samplesPerBit == 24 || samplesPerBit == 36 || samplesPerBit == 48 ||
                        samplesPerBit == 72) {
                    // Allowed value, so nothing to do and the method falls through to return null.
                    ;
                } else {
                    return "Bad samples/bit: " + samplesPerBit;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // models must be non-null here, as size() is called on it.
        return "name: " + name + ", " + models.size() + " models, " + configuration;
    }

    /**
     * Body posted by reportAutoConfig; Gson writes these fields under their own names.
     */
    private static class AutoConfigReport {
        DeviceInfo deviceInfo;
        Date date;
        boolean success;
        int apiLevel;
        String sdkVersion;
        String firmwareVersion;
        int hardwareRevision;
        int elapsedSeconds;
        int serialNumber;
    }

    /**
     * Shape of both the compiled-in JSON and the server reply, filled in by Gson: a version
     * number, a date string and the device entries.
     */
    private static class DeviceInfoList {
        DeviceInfoList() {
        }

        public int version;
        public String date;
        public List<DeviceInfo> devices;
    }

    /**
     * Set by init and used by getPreferences to reach the app context.
     */
    private static Ugi ugi;

    /**
     * Parses the built-in JSON list with Gson; on a syntax error it logs and returns null. The
     * finally block closes the reader whether parsing succeeded or not.
     */
    private static DeviceInfoList getCompiledInDevices() {
        Gson gson = new Gson();
        Reader reader = null;
        try {
            reader = new StringReader(
                    "{\"version\": 3,\"date\": \"2015-02-04 20:56:00\",\"devices\":[{\"name\": \"Samsung Galaxy S\",\"models\": [\"SCH-I500\", \"GT-I9000\", \"GT-I9001\", \"GT-I9003\", \"GT-I9010\", \"SCH-I510\", \"SCH-R910\",\"SGH-I896\", \"SGH-I897\", \"SGH-N013\", \"SGH-T959\", \"SGH-T959\", \"SGH-I997\",\"SHW-M110\", \"SPH-D700\"],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {}}},{\"name\": \"Samsung Galaxy S2\",\"models\": [\"GT-I9100\", \"GT-I9108\", \"GT-I9210\", \"SGH-N033\", \"SGH-N034\", \"SGH-I727\", \"SGH-I777\",\"SGH-I927\", \"SGH-R760\", \"SGH-T989\", \"SHW-M250\", \"SCH-J001\", \"SPH-D710\",\"GT-I9100G\"  ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 10}}},{\"name\": \"Samsung Galaxy S3\",\"models\": [\"SCH-I535\", \"GT-I9300\", \"GT-I9305\", \"SHW-M440S\", \"SGH-T999\", \"SGH-I747\", \"SC-06D\",\"SCH-R530\", \"SPH-L710\",\"GT-I9301I\"  ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy S4 (US models)\",\"models\": [\"SCH-I545\", \"SHV-E330\", \"SCH-R970\", \"SCH-R970\", \"GT-I9508\", \"SGH-M919\", \"SCH-I959\",\"GT-I9502\", \"GT-I9500\", \"SM-G730\",\"GT-I9195\",  \"GT-I9500\"  ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy S4 (EU models)\",\"models\": [\"GT-I9505\", \"GT-I9515\",\"SAMSUNG-SGH-I337\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 36}}},{\"name\": \"Samsung Galaxy S5\",\"models\": [\"SM-G900V\", \"SAMSUNG-SM-G900A\",\"SM-G900F\",  \"SM-G900M\",  \"SM-G900V\",  \"SM-G906S\"  ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy Tab 4 10.1\",\"models\": [\"SM-T530NU\" ],\"notSupported\": true,\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy Note 10.1\",\"models\": [\"SM-P600\" ],\"configuration\": {\"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy Note 8.0\",\"models\": [\"GT-N5110\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy Young\",\"models\": [\"GT-S5360L\" ],\"configuration\": {\"audioConnectionParams\" : {\"samplesPerBit\": 36}}},{\"name\": \"Samsung Nexus S\",\"models\": [\"Nexus S\" ],\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 10}}},{\"name\": \"Samsung Galaxy Nexus\",\"models\": [\"Galaxy Nexus\" ],\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 16}}},{\"name\": \"Samsung Nexus 10 tablet\",\"models\": [\"Nexus 10\" ],\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 8}}},{\"name\": \"Samsung Nexus 7 tablet\",\"models\": [\"Nexus 7\" ],\"notSupported\": true},{\"name\": \"Samsung Galaxy Note 2\",\"models\": [\"SCH-I605\", \"GT-N7100\",  \"GT-N7105\"  ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy Core Prime\",\"models\": [\"SM-G360H\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy Note 4\",\"models\": [\"SM-N910C\" ],\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy Tab 2 7.0\",\"models\": [\"GT-P3110\" ],\"configuration\": {\"audioConnectionParams\" : {\"samplesPerBit\": 12}}},{\"name\": \"Samsung Galaxy Tab 2 10.1\",\"models\": [\"GT-P5110\" ],\"configuration\": {\"audioConnectionParams\" : {\"samplesPerBit\": 12}}},{\"name\": \"Samsung Galaxy W\",\"models\": [\"GT-I8150\" ],\"configuration\": {\"jackOnTop\": true,   \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy A3\",\"models\": [\"SM-A300FU\" ],\"configuration\": {\"jackOnTop\": false,   \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy S5 Mini\",\"models\": [\"SM-G800Y\" ],\"configuration\": {\"jackOnTop\": false,   \"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"Samsung Galaxy Note 3\",\"models\": [\"SM-N900\", \"SM-N9005\" ],\"configuration\": {\"jackOnTop\": true,   \"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"LG Nexus 4\",\"models\": [\"Nexus 4\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 20}}},{\"name\": \"LG Nexus 5\",\"models\": [\"Nexus 5\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"LG Optimus L5\",\"models\": [\"LG-E612\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 12}}},{\"name\": \"LG G2\",\"models\": [\"LG-D800\" ],\"configuration\": {\"jackOnTop\": false,   \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"LG G Flex\",\"models\": [\"LG-D958\" ],\"configuration\": {\"jackOnTop\": false,   \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Motorola TC55\",\"models\": [\"TC55\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 48}}},{\"name\": \"Motorola MOTO E\",\"models\": [\"XT1022\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 8}}},{\"name\": \"Motorola MOTO G\",\"models\": [\"XT1032\", \"XT1039\", \"XT1034\", \"XT1068\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 8}}},{\"name\": \"Motorola MOTO X\",\"models\": [\"XT1049\", \"XT1096\", \"XT1097\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"Motorola Droid Ultra\",\"models\": [\"XT1080\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Motorola Droid Turbo\",\"models\": [\"XT1254\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 8}}},{\"name\": \"Motorola XT626\",\"models\": [\"XT626\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 12}}},{\"name\": \"Motorola Nexus 6\",\"models\": [\"Nexus 6\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 8}}},{\"name\": \"Sony Xperia Tablet Z\",\"models\": [\"SGP311\" ],\"configuration\": {}},{\"name\": \"Sony Xperia U\",\"models\": [\"ST25i\" ],\"configuration\": {\"audioConnectionParams\" : {\"samplesPerBit\": 24}}},{\"name\": \"Sony Xperia S\",\"models\": [\"LT26i\" ],\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 8}}},{\"name\": \"Sony Xperia Z3 Compact\",\"models\": [\"D5833\" ],\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 8}}},{\"name\": \"Sony Xperia M\",\"models\": [\"C1905\" ],\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Sony Xperia Z2\",\"models\": [\"D6503\" ],\"configuration\": {\"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"HTC One X+\",\"models\": [\"HTC One X+\" ],\"notSupported\": true,\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 36}}},{\"name\": \"HTC_D610x\",\"models\": [\"HTC_D610x\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 48}}},{\"name\": \"HTC HTC_M8x\",\"models\": [\"HTC_M8x\" ],\"configuration\": {\"audioConnectionParams\" : {\"samplesPerBit\": 48}}},{\"name\": \"HTC Desire HD\",\"models\": [\"Desire HD\" ],\"configuration\": {\"jackOnTop\": false, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"HTC Desire 500\",\"models\": [\"HTC_Desire_500\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"HTC One X\",\"models\": [\"HTC One X\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 12}}},{\"name\": \"ASUS K00Y\",\"models\": [\"K00Y\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 8}}},{\"name\": \"Foxconn Smart503\",\"models\": [\"Smart503\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 48}}},{\"name\": \"Xiaomi 2013023\",\"models\": [\"2013023\" ],\"configuration\": {\"jackOnTop\": true,\"audioConnectionParams\" : {\"samplesPerBit\": 72}}},{\"name\": \"Xiaomi Mi 2S\",\"models\": [\"MI 2S\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"Acer Liquid Z200\",\"models\": [\"Z200\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 16}}},{\"name\": \"Huawei Honor 6\",\"models\": [\"H60-L04\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 10}}},{\"name\": \"Huawei Ascend Y300\",\"models\": [\"HUAWEI Y300-0100\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 44100,\"samplesPerBit\": 8}}},{\"name\": \"OnePlus One\",\"models\": [\"A0001\" ],\"configuration\": {\"jackOnTop\": true, \"audioConnectionParams\" : {\"sampleRate\": 48000,\"samplesPerBit\": 12}}}]}");
            return gson.fromJson(reader, DeviceInfoList.class);
        } catch (JsonSyntaxException e) {
            Log.e("", "While parsing", e);
        } finally {
            if (reader != null) {
                Util.silentClose(reader);
            }
        }
        return null;
    }

    /**
     * Parse the supplied device info list, and returns the
     * suitable device info for the device this code is running on.
     *
     * @param flag where the list came from (used in error messages)
     * @param list the list of devices to search
     * @return the device info for this device, if any
     */
    private static DeviceInfo findDeviceInList(String flag, DeviceInfoList list) {
        // Two passes over the list. The first returns the first entry holding an exact model match
        // and validates each entry it visits, logging a bad one rather than skipping it. The
        // second returns the first entry with a model that is a prefix of Build.MODEL. For
        // example, "SM-G900F" matches exactly in the first pass, while "SM-N9005X" has no exact
        // match and is then taken by the prefix "SM-N900", which comes before "SM-N9005" in the
        // same entry.
        String model = Build.MODEL;
        for (DeviceInfo info : list.devices) {
            String error = info.validate();
            if (error != null) {
                Log.e("", "Bad device info from " + flag + ": " + info.name + ": " + error);
            }
            for (String m : info.models) {
                if (model.equals(m)) {
                    return info;
                }
            }
        }
        // Reached only when nothing matched exactly; when several prefixes fit, list order
        // decides.
        for (DeviceInfo info : list.devices) {
            for (String m : info.models) {
                if (model.startsWith(m)) {
                    return info;
                }
            }
        }
        // null means neither pass matched, and the caller may then fall back to the server.
        return null;
    }

    /**
     * Stores ugi for getPreferences, then runs the full lookup with the compiled-in list allowed.
     */
    public static void init(Ugi ugi, boolean loadFromServerIfNeeded) {
        DeviceInfo.ugi = ugi;
        if (DEBUG_REMOVE_PREFERENCES_IN_INIT) {
            deletePreferences();
        }
        logPreferences("init()");
        determineDeviceInfo(true, loadFromServerIfNeeded);
    }

    /**
     * Clears theDeviceInfo, then fills it, in order, from the saved JSON, from the compiled-in
     * list when useCompiledInList is true, or from a background server load. A hit in the
     * compiled-in list is saved with source Local, so the next call finds it in preferences. The
     * server is asked only when loadFromServerIfNeeded is true and the preferences do not record
     * an earlier server list; otherwise a miss leaves theDeviceInfo null.
     */
    private static void determineDeviceInfo(boolean useCompiledInList, boolean loadFromServerIfNeeded) {
        theDeviceInfo = null;
        SharedPreferences preferences = getPreferences();
        // null when nothing has been saved, or after deletePreferences or a save with a null
        // theDeviceInfo.
        String json = preferences.getString(DEVICE_INFO_KEY, null);
        if (json != null) {
            Gson gson = new Gson();
            theDeviceInfo = gson.fromJson(json, DeviceInfo.class);
        }
        if (theDeviceInfo == null) {
            if (useCompiledInList && !DEBUG_DONT_FIND_LOCAL) {
                DeviceInfoList list = getCompiledInDevices();
                theDeviceInfo = findDeviceInList("compiled-in", list);
            }
            if (theDeviceInfo != null) {
                saveDeviceInfo(Ugi.AudioConfigurationSource.Local);
            } else if (loadFromServerIfNeeded && DEBUG_DONT_FIND_SERVER == false &&
                preferences.getBoolean(LIST_LOADED_FROM_SERVER_KEY, false) == false) {
                // The flag is set before the request so that getDeviceInfo() callers wait for the
                // result. Only the server callback clears it.
                loadingFromServerFlag = true;
                loadDevicesFromServer();
            }
        }
    }

    /**
     * Writes theDeviceInfo as JSON, or removes the key when it is null, and records its source as
     * the enum's int. commit writes synchronously, so a following getPreferences read sees the
     * change. A null save with source Server happens when a server list has no match for this
     * model.
     */
    private static void saveDeviceInfo(Ugi.AudioConfigurationSource infoSource) {
        SharedPreferences.Editor editor = getPreferences().edit();
    	if (theDeviceInfo != null) {
            Gson gson = new Gson();
            String json = gson.toJson(theDeviceInfo);
            editor.putString(DEVICE_INFO_KEY, json);
        } else {
            editor.remove(DEVICE_INFO_KEY);
        }
        editor.putInt(INFO_SOURCE_KEY, infoSource.getInt());
        editor.commit();
        logPreferences("saveDeviceInfo(" + infoSource + ")");
    }

    private static void logPreferences(String state) {
    }

    /**
     * Requests the device list with the URL-encoded Build.MODEL as a query parameter; the reply
     * arrives parsed as a DeviceInfoList in the callback, which ends by clearing
     * loadingFromServerFlag and waking waiters.
     */
    private static void loadDevicesFromServer() {
        String path = "/firmware/devices?platform=android&model=" + UgiServer.urlEncode(Build.MODEL);
        UgiServer.getSingleton().apiGet(path, DeviceInfoList.class, new UgiServer.ApiJsonCompletion<DeviceInfoList>() {
            @Override
            public void exec(DeviceInfoList serverList, int errorCode) {
                // A null list ends the load without a device info, and waiters go on. The list is
                // not marked as loaded, so the next init asks the server again.
                if (serverList != null) {
                    // Can set theDeviceInfo to null when the server list has no entry for this
                    // model.
                    theDeviceInfo = findDeviceInList("server", serverList);
                    // Marked as loaded even when no entry matched, so later lookups see the flag
                    // and do not ask the server again.
                    getPreferences().edit().putBoolean(LIST_LOADED_FROM_SERVER_KEY, true).commit();
                    saveDeviceInfo(Ugi.AudioConfigurationSource.Server);
                }
                // Cleared under the monitor with notifyAll, so every waiting getDeviceInfo thread
                // wakes and rechecks the flag.
                synchronized (loadingFromServerMonitor) {
                    loadingFromServerFlag = false;
                    loadingFromServerMonitor.notifyAll();
                }
            }
        });
    }

    /**
     * Returns the current value without waiting; while a server load runs it can still be null.
     */
    public static DeviceInfo getDeviceInfoAfterLoaded() {
        return theDeviceInfo;
    }

    /**
     * When no server load is running, calls completion at once on the caller's thread with
     * loadedFromServer false and returns false. Otherwise returns true, and a background thread
     * waits for the load to end before running completion on the main thread with loadedFromServer
     * true. The return value thus tells the caller whether the completion has already run.
     */
    public static boolean getDeviceInfo(final GetDeviceInfoCompletion completion) {
        boolean result;
        if (!loadingFromServerFlag) {
            result = false;
            completion.exec(theDeviceInfo, result);
        } else {
            result = true;
            Util.runInBackground(new Runnable() {
                public void run() {
                    // The loop waits again after an interrupt or any wakeup while the server load
                    // is still marked as running. The flag is checked under the monitor so that a
                    // load ending before the wait is not missed.
                    for (; ; ) {
                        try {
                            synchronized (loadingFromServerMonitor) {
                                if (loadingFromServerFlag) {
                                    loadingFromServerMonitor.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            Log.e("", "Interrupted while waiting in getDeviceInfo");
                        }
                        if (!loadingFromServerFlag) {
                            break;
                        }
                    }
                    Util.runOnMainThread(new Runnable() {
                        public void run() {
                            completion.exec(theDeviceInfo, true);
                        }
                    });
                }
            });
        }
        return result;
    }

    /**
     * Guards the wait and notify between getDeviceInfo waiters and the server callback.
     */
    private static Object loadingFromServerMonitor = new Object();
    /**
     * True from the start of a server request in determineDeviceInfo until its callback runs.
     */
    private static boolean loadingFromServerFlag = false;
    /**
     * The current result shared by all methods; null until a lookup, an auto-config or a server
     * reply fills it.
     */
    private static DeviceInfo theDeviceInfo;

    /**
     * Receives the result of getDeviceInfo, either at once or, after a server load, on the main
     * thread.
     */
    public interface GetDeviceInfoCompletion {
        // loadedFromServer == false && deviceInfo == null --> no device info
        // loadedFromServer == true && deviceInfo == null --> could not find device info for this device
        void exec(DeviceInfo deviceInfo, boolean loadedFromServer);
    }

    /**
     * Stores auto-config parameters, substituting a fresh AudioConnectionParams for null. When no
     * device info exists it first builds a placeholder entry listing only this Build.MODEL. The
     * result is saved with source AutoConfig, so the next init loads it from preferences, and then
     * a report is posted.
     */
    public static void setAudioConfigurationFromAutoConfig(Ugi ugi, boolean success, AudioConnectionParams params, int elapsedSeconds) {
        if (params == null) {
            params = new AudioConnectionParams();
        }
        if (theDeviceInfo == null) {
            theDeviceInfo = new DeviceInfo();
            theDeviceInfo.configuration = new DeviceConfiguration();
            theDeviceInfo.models = new ArrayList<>();
            theDeviceInfo.models.add(Build.MODEL);
            // Date.toString supplies the current time, so the name records when the placeholder
            // was made.
            theDeviceInfo.name = "Unknown " + new java.util.Date().toString();

        }
        theDeviceInfo.configuration.setAudioConnectionParams(params);
        saveDeviceInfo(Ugi.AudioConfigurationSource.AutoConfig);
        reportAutoConfig(ugi, success, elapsedSeconds);
    }

    /**
     * Posts theDeviceInfo together with the reader's versions, revision and serial number, the
     * Android API level and the elapsed time; the empty callback discards the reply and error
     * code.
     */
    private static void reportAutoConfig(Ugi ugi, boolean success, int elapsedSeconds) {
        AutoConfigReport report = new AutoConfigReport();
        report.deviceInfo = theDeviceInfo;
        report.success = success;
        report.apiLevel = android.os.Build.VERSION.SDK_INT;
        // Versions are joined with dots, so major 1, minor 4 and build 2 give "1.4.2".
        report.sdkVersion = ugi.getSdkVersionMajor() + "." + ugi.getSdkVersionMinor() + "." + ugi.getSdkVersionBuild();
        report.firmwareVersion = ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
        report.hardwareRevision = ugi.getReaderHardwareRevision();
        report.date = new java.util.Date();
        report.elapsedSeconds = elapsedSeconds;
        report.serialNumber = ugi.getReaderSerialNumber();
        UgiServer.getSingleton().apiPost("/firmware/deviceAutoConfig", report, String.class, new UgiServer.ApiJsonCompletion<String>() {
            @Override
            public void exec(String data, int errorCode) {
            }
        });
    }

    /**
     * Needs init to have set ugi; every key lives in the file named by Ugi.PREFERENCES_KEY, opened
     * in private mode.
     */
    private static SharedPreferences getPreferences() {
        return ugi.getContext().getSharedPreferences(Ugi.PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Preference keys: the saved entry as JSON, whether a server list was ever received, and the
     * source int.
     */
    private static final String DEVICE_INFO_KEY = "deviceInfo";
    private static final String LIST_LOADED_FROM_SERVER_KEY = "listLoadedFromServer";
    private static final String INFO_SOURCE_KEY = "configSource";

    /**
     * Reads the stored source before deleting it, then moves to the next source. Local leads to a
     * server-only lookup, Server leads to no lookup so auto-config can set the parameters, and any
     * other result goes back to the full lookup. Because deletePreferences also removes
     * LIST_LOADED_FROM_SERVER_KEY, the server can be asked again.
     */
    public static void resetPreferences(Ugi ugi) {
        int loadedInt = getPreferences().getInt(INFO_SOURCE_KEY, 0);
        Ugi.AudioConfigurationSource source = Ugi.AudioConfigurationSource.fromInt(loadedInt);
        deletePreferences();
        if (source == Ugi.AudioConfigurationSource.Local) {
            // Logs only when the STATE bit is set in the logging mask.
            if ((ugi.getLoggingStatus() & Ugi.LoggingTypes.STATE) != 0) {
                Jni.log("STATE: resetPreferences: moving from local to server");
            }
            // Compiled-in list skipped, server allowed.
            determineDeviceInfo(false, true);
        } else if (source == Ugi.AudioConfigurationSource.Server) {
            if ((ugi.getLoggingStatus() & Ugi.LoggingTypes.STATE) != 0) {
                Jni.log("STATE: resetPreferences: moving from server to auto-config");
            }
            // Both sources skipped, and with preferences deleted theDeviceInfo ends null.
            determineDeviceInfo(false, false);
        } else {
            if ((ugi.getLoggingStatus() & Ugi.LoggingTypes.STATE) != 0) {
                Jni.log("STATE: resetPreferences: moving from auto-config to local");
            }
            determineDeviceInfo(true, true);
        }
    }

    /**
     * With nothing saved, this is whatever fromInt returns for 0.
     */
    public static Ugi.AudioConfigurationSource getAudioConfigurationSource() {
        int loadedInt = getPreferences().getInt(INFO_SOURCE_KEY, 0);
        return Ugi.AudioConfigurationSource.fromInt(loadedInt);
    }

    /**
     * Removes all three keys in one commit; called by resetPreferences and the debug branch of
     * init.
     */
    private static void deletePreferences() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(DEVICE_INFO_KEY);
        editor.remove(LIST_LOADED_FROM_SERVER_KEY);
        editor.remove(INFO_SOURCE_KEY);
        editor.commit();
    }
}
