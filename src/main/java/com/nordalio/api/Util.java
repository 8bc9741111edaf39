/*
 * Shared helpers for hex conversion of byte arrays, running work on a new thread or on the main
 * thread, blocking HTTP loads with an asynchronous wrapper, and stream and file handling.
 * loadUrlAsync ties the pieces together: it runs loadUrl through runInBackground and hands the
 * result back through runOnMainThread. runOnMainThread and runOnMainThreadDelayed use
 * mainThreadHandler, which only init sets, so init must be called before either of them.
 * Throwables from runnables passed to the thread helpers are logged and not rethrown.
 */
package com.nordalio.api;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class Util {

    /**
     * init is the only place that sets this handler. A Handler built with no arguments binds to
     * the calling thread's Looper, so init has to run on the main thread for the posted work to
     * run there.
     */
    private static Handler mainThreadHandler;

    static void init() {
        mainThreadHandler = new Handler();
    }

    /**
     * A null source stays null, which lets getters pass unread memory banks through unchanged.
     */
    public static byte[] copyByteArray(final byte[] source) {
        return source != null ? source.clone() : null;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so {0x0A, (byte)0xFF} becomes
     * "0aff". The mask after the shift stops the sign extension of negative bytes from reaching
     * the high digit.
     */
    public static String byteArrayToString(final byte[] bytes) {
        String s;
        if (bytes == null) {
            s = null;
        } else {
            final StringBuffer sb = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i += 1) {
                final byte b = bytes[i];
                sb.append(NibbleToChar((b >> 4) & 0x0f));
                sb.append(NibbleToChar(b & 0x0f));
            }
            s = sb.toString();
        }
        return s;
    }

    private static char NibbleToChar(final int nibble) {
        // 'W' is ten code points before 'a', so nibble 11 gives 'W' + 11 = 'b', while nibbles
        // below ten are added to '0'.
        return (char)((nibble < 10 ? '0' : 'W') + nibble);
    }

    /**
     * Upper and lower case are both accepted, and any non-hex character in the decoded range
     * returns null. An odd length drops the last character, so "abc" yields the single byte 0xab.
     */
    public static byte[] stringToByteArray(final String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i += 1) {
            final int highNibble = CharToNibble(hex.charAt(i * 2));
            if (highNibble == -1) {
                bytes = null;
                break;
            }
            final int lowNibble = CharToNibble(hex.charAt(i * 2 + 1));
            if (lowNibble == -1) {
                bytes = null;
                break;
            }
            bytes[i] = (byte)((highNibble << 4) | lowNibble);
        }
        return bytes;
    }

    /**
     * The value -1 marks any character outside 0-9, a-f and A-F, and stringToByteArray checks for
     * it.
     */
    private static int CharToNibble(final char c) {
        int nibble = -1;
        if ((c >= '0') && (c <= '9')) {
            nibble = c - '0';
        } else  if ((c >= 'a') && (c <= 'f')) {
            nibble = 10 + c - 'a';
        } else if ((c >= 'A') && (c <= 'F')) {
            nibble = 10 + c - 'A';
        }
        return nibble;
    }

    /**
     * Each call starts a new thread. A Throwable from the runnable is logged instead of escaping
     * as an uncaught exception on that thread.
     */
    public static void runInBackground(final Runnable runnable) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (final Throwable t) {
                    Log.e("Util", "Uncaught exception in runInBackground", t);
                }
            }
        });
        thread.start();
    }

    public static void runOnMainThread(final Runnable runnable) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (final Throwable t) {
                    Log.e("Util", "Uncaught exception in runOnMainThread", t);
                }
            }
        });
    }

    /**
     * The delay counts from the moment of posting, and the same logging wrapper catches anything
     * the runnable throws.
     */
    public static void runOnMainThreadDelayed(final int milliseconds, final Runnable runnable) {
        mainThreadHandler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    runnable.run();
                } catch (final Throwable t) {
                    Log.e("Util", "Uncaught exception in runOnMainThread", t);
                }
            }
        }, milliseconds);
    }

    public interface LoadUrlCompletion {
        void exec(byte[] responseData, int responseCode);
    }

    public static void loadUrlAsync(final String urlString, final String method, final byte[] requestData, final String contentType, final boolean verboseDebug, final LoadUrlCompletion callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // This one-element array carries the status out of loadUrl, which writes it only
                // once a status has been read, so it stays 0 when the request fails before that.
                final int[] responseCode = new int[1];
                final byte[] data = loadUrl(urlString, method, requestData, contentType, verboseDebug, responseCode);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.exec(data, responseCode[0]);
                    }
                });
            }
        });
    }

    // Returns null if it fails, including if the response code is not 200
    public static byte[] loadUrl(final String urlString, final String method, final byte[] requestData, final String contentType, final boolean verboseDebug, final int[] responseCode) {
        HttpURLConnection urlConnection = null;
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod(method);

            // The body and its Content-Type are set only when requestData is non-null, so GET
            // requests carry neither.
            if (requestData != null) {
                if (contentType != null) {
                    urlConnection.setRequestProperty("Content-Type", contentType);
                }

                // setDoOutput must be called before getOutputStream, which opens the request body
                // for writing.
                urlConnection.setDoOutput(true);

                final OutputStream outputStream = urlConnection.getOutputStream();
                outputStream.write(requestData);
            }

            if (verboseDebug) {
                Jni.log("REQUEST: " + method + ": " + urlString);
                if (urlConnection.getHeaderFields() == null) {
                    Jni.log("   (No header fields)");
                } else {
                    for (final Map.Entry<String, List<String>> entry: urlConnection.getHeaderFields().entrySet()) {
                        final String s = "   HEADER: " + entry.getKey() + " = " + entry.getValue();
                        Jni.log(s);
                    }
                }
            }

            urlConnection.connect();

            // The status is stored before the 200 check, so callers still see a failing code even
            // though the data is null.
            responseCode[0] = urlConnection.getResponseCode();
            if (responseCode[0] != 200) {
                return null;
            }

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStreamToStream(urlConnection.getInputStream(), out);
            final byte[] response = out.toByteArray();
            if (verboseDebug) {
                final String s = "RESPONSE: " + response.length + " bytes";
                Jni.log(s);
                for (final Map.Entry<String, List<String>> entry: urlConnection.getHeaderFields().entrySet()) {
                    final String s2 = "   HEADER: " + entry.getKey() + " = " + entry.getValue();
                    Jni.log(s2);
                }
            }
            return response;
        } catch (final IOException ex) {
            Log.i("Util", "Can't load URL: " + urlString + ": " + ex.getMessage());
            return null;
        } finally {
            // The connection is disconnected on every path, including the early return for a
            // non-200 status.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    // Loads data from a URL and returns it as a byte[]. Returns null if it fails,
    //  including if the response code is not 200
    public static byte[] loadUrl(final String urlString, final boolean verboseDebug) {
        final int[] resultCode = new int[1];
        return loadUrl(urlString, "GET", null, null, verboseDebug, resultCode);
    }

    public static String loadStringFromUrl(@SuppressWarnings("SameParameterValue") final String urlString, final boolean verboseDebug) {
        final byte[] data = loadUrl(urlString, verboseDebug);
        // The bytes are decoded with the platform's default charset. A failed load gives null
        // instead of an empty string.
        return data != null ? new String(data) : null;
    }

    /**
     * Any existing file is overwritten. The stream is closed even if write throws, and that
     * exception then propagates to the caller.
     */
    public static void byteArrayToFile(final File file, final byte[] data) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read reports end of stream and returns the number of bytes
     * copied. Neither stream is closed.
     */
    public static int copyStreamToStream(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buf = new byte[4096];
        int total = 0;
        while (true) {
            final int len = in.read(buf);
            if (len <= 0) {
                break;
            }
            total += len;
            out.write(buf, 0, len);
        }
        return total;
    }

    public static String readLine(final InputStream in) throws IOException {
        // Reads bytes up to a line feed ('\n') or the end of the stream;
        // the line feed is not included in the result.

        final StringBuffer sb = new StringBuffer();
        while (true) {
            final int value = in.read();
            if (value == -1) {
                break;
            }
            // Each byte becomes one char, so multi-byte UTF-8 sequences are not decoded, and a
            // '\r' before the line feed is kept in the result.
            final char c = (char)value;
            if (c == '\n') {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Each silentClose overload logs an IOException from close and does not rethrow it.
     */
    public static void silentClose(final InputStream in) {
        try {
            in.close();
        } catch (final IOException ex) {
            Log.e("ERROR", "silentClose", ex);
        }
    }

    public static void silentClose(final OutputStream out) {
        try {
            out.close();
        } catch (final IOException ex) {
            Log.e("ERROR", "silentClose", ex);
        }
    }

    public static void silentClose(final Reader r) {
        try {
            r.close();
        } catch (final IOException ex) {
            Log.e("ERROR", "silentClose", ex);
        }
    }

    public static void silentClose(final Writer w) {
        try {
            w.close();
        } catch (final IOException ex) {
            Log.e("ERROR", "silentClose", ex);
        }
    }
}
