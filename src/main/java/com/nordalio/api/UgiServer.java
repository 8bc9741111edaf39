/*
 * Sends JSON requests to a REST server and hands back the parsed result or raw bytes. apiGet and
 * apiPost log the request, build the body for POST, and pass it to apiCommonJson. apiCommonJson
 * wraps apiGeneric, which calls Util.loadUrlAsync with serverUrlBase plus the path, so every
 * completion runs on the main thread after the HTTP call finishes on a background thread. The one
 * shared instance holds the base URL and the debug level, and each call reads both when it runs.
 */
package com.nordalio.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressWarnings("WeakerAccess")
public class UgiServer {
    private static String TAG = "UgiServer";

    // The singleton instance:
    private static final UgiServer singleton = new UgiServer();

    // Get the singleton instance:
    @SuppressWarnings("unused")
    public static UgiServer getSingleton() {return singleton;}

    private UgiServer() {}

    private String serverUrlBase = "https://api.reader-cloud.example";

    public void setServerUrlBase(@SuppressWarnings("SameParameterValue") final String urlBase) {
        serverUrlBase = urlBase;
    }

    /**
     * Levels are compared by ordinal, so each level logs everything the levels before it log. For
     * example, Data (3) logs request lines, server errors, POST params and returned bodies, but
     * only Verbose (4) makes loadUrl log the request and response headers.
     */
    public enum DebugLevels {
        None,
        Error,
        OneLine,
        Data,
        Verbose
    }

    /**
     * This field is read when a call starts and again inside the response callbacks, so changing
     * it while a request is in flight changes how the response is logged.
     */
    private DebugLevels debugLevel = DebugLevels.None;

    public void setDebugLevel(final DebugLevels level) {
        debugLevel = level;
    }

    public interface ApiGenericCompletion {
        void exec(byte[] data, int responseCode);
    }
    /**
     * The completion gets null data when the request failed or the status was not 200.
     * responseCode stays 0 if the failure came before any status was read.
     */
    public void apiGeneric(@SuppressWarnings("SameParameterValue") final String path, final String method, final byte[] requestData, final ApiGenericCompletion completion) {
        Util.loadUrlAsync(serverUrlBase + path, method, requestData, "application/json; charset=utf-8", debugLevel.ordinal() >= DebugLevels.Verbose.ordinal(), new Util.LoadUrlCompletion() {
            @Override
            public void exec(final byte[] data, final int responseCode) {
                if (debugLevel.ordinal() >= DebugLevels.Data.ordinal()) {
                    final String s = "   RETURN: " + (data == null ? 0 : data.length) + " bytes";
                    Jni.log(s);
                }
                completion.exec(data, responseCode);
            }
        });
    }

    public interface ApiJsonCompletion<T> {
        void exec(T result, int responseCode);
    }
    /**
     * The result passed to the completion is null whenever responseCode is not 200. Otherwise the
     * body is parsed with Gson into an instance of resultClass, and is null if it does not parse.
     */
    public void apiCommonJson(@SuppressWarnings("SameParameterValue") final String path, final String method, final byte[] requestData, final Class resultClass, final ApiJsonCompletion completion) {
        apiGeneric(path, method, requestData, new ApiGenericCompletion() {
            @Override
            public void exec(final byte[] data, final int responseCode) {
                // Non-200 responses skip parsing because loadUrl has already returned null data
                // for them.
                if (responseCode != 200) {
                    if (debugLevel.ordinal() >= DebugLevels.Error.ordinal()) {
                        final String s = "   SERVER ERROR: " + responseCode;
                        Jni.log(s);
                    }
                    //noinspection unchecked
                    completion.exec(null, responseCode);
                } else {
                    final Gson gson = new Gson();
                    try {
                        final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        final InputStreamReader reader = new InputStreamReader(bais);
                        // The parsed object is re-serialized only for Data-level logging. Only
                        // JsonSyntaxException is caught, and it yields a null result with the 200
                        // code.
                        final Object result = gson.fromJson(reader, resultClass);
                        if (debugLevel.ordinal() >= DebugLevels.Data.ordinal()) {
                            final String s = "   RETURN: " + gson.toJson(result);
                            Jni.log(s);
                        }
                        //noinspection unchecked
                        completion.exec(result, responseCode);
                    } catch (final JsonSyntaxException e) {
                        Log.e(TAG, "While parsing", e);
                        //noinspection unchecked
                        completion.exec(null, responseCode);
                    }
                }
            }
        });
    }

    /**
     * GET sends no body, so loadUrl sets no Content-Type and opens no output stream.
     */
    public void apiGet(final String path, final Class resultClass, final ApiJsonCompletion completion) {
        if (debugLevel.ordinal() >= DebugLevels.OneLine.ordinal()) {
            final String s = "GET: " + path;
            Jni.log(s);
        }
        apiCommonJson(path, "GET", null, resultClass, completion);
    }
    public void apiPost(final String path, final Object params, final Class resultClass, final ApiJsonCompletion completion) {
        if (debugLevel.ordinal() >= DebugLevels.OneLine.ordinal()) {
            final String s = "POST: " + path;
            Jni.log(s);
        }
        final Gson gson = new Gson();
        // The params object is serialized with Gson, and the resulting JSON text is both logged at
        // Data level and sent as the request body.
        final String json = gson.toJson(params);
        if (debugLevel.ordinal() >= DebugLevels.Data.ordinal()) {
            final String s = "   PARAMS: " + json;
            Jni.log(s);
        }
        final byte[] requestData = json.getBytes();
        apiCommonJson(path, "POST", requestData, resultClass, completion);
    }

    /**
     * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". If UTF-8 were rejected, the
     * error is logged and the input is returned unchanged.
     */
    public static String urlEncode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException ex) {
            Log.e(TAG, "urlEncode: " + value, ex);
        }
        return value;
    }
}
