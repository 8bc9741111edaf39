package com.nordalio.api;

import java.text.DecimalFormat;
import java.util.Date;

// Snapshot of a tag's read state as reported by a reader.
public class UgiTagReadState {
    private final UgiTag tag;
    public UgiTag getTag() { return tag; }

    /**
     * The constructor sets this to the moment the snapshot was created, not to a time supplied by
     * the reader.
     */
    private final Date timestamp;
    public Date getTimestamp() { return timestamp; }

    private final boolean isVisible;
    public boolean isVisible() { return isVisible; }

    private final int totalReads;
    public int getTotalReads() { return totalReads; }

    private final Date mostRecentRead;
    public Date getMostRecentRead() { return new Date(mostRecentRead.getTime()); }

    private final double mostRecentRssiI;
    public double getMostRecentRssiI() { return mostRecentRssiI; } // RSSI of the I component of the signal

    private final double mostRecentRssiQ;
    public double getMostRecentRssiQ() { return mostRecentRssiQ; } // RSSI of the Q component of the signal

    private final int[] readHistory;
    public int[] getReadHistory() { return readHistory != null ? readHistory.clone() : null; } // how many reads in the previous consecutive rounds

    /**
     * The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 1.5 seconds
     * prints "1.5" and 1.234 seconds prints "1.23".
     */
    private static final DecimalFormat twoDigitFormatter = new DecimalFormat("#.##");

    @Override
    public String toString() {
        String s;

        // Elapsed time is measured against the current clock on every call, so the same snapshot
        // reports a growing age. For example, 1234 ms since the last read prints as "1.23
        // seconds".
        final long sinceLastRead = System.currentTimeMillis() - mostRecentRead.getTime();
        final double sinceLastReadSeconds = sinceLastRead / 1000.0;
        final String sinceLastReadString = twoDigitFormatter.format(sinceLastReadSeconds);

        if (isVisible == false) {
            s = tag + ": not seen for " + sinceLastReadString + " seconds";
        } else {
            // When both RSSI values are exactly zero, the code treats that as no RSSI reported and
            // leaves the segment out.
            final String rssiInfo = mostRecentRssiI == 0 && mostRecentRssiQ == 0 ? "" : "rssi: " + mostRecentRssiI + "dB/" + mostRecentRssiQ + "dB, ";
            s = tag + ": most recent " + sinceLastReadString + " seconds ago, " + rssiInfo + "history: " + getReadHistoryString();
        }

        return s;
    }

    /**
     * Each round becomes one character: '.' for zero reads, the digit itself for 1 to 9, and '*'
     * for ten or more, so {0, 3, 12} gives ".3*". A tag that is not visible gets "Not visible"
     * whatever its history holds.
     */
    public String getReadHistoryString() {
        String s;

        if (readHistory == null) {
            s = "No read history";
        } else {
            if (isVisible == false) {
                s = "Not visible";
            } else {
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < readHistory.length; i += 1) {
                    final int numReads = readHistory[i];
                    final char c;
                    if (numReads == 0) {
                        c = '.';
                    } else if (numReads < 10) {
                        // Adding the count to '0' gives that digit's character, so 3 becomes '3'.
                        c = (char)(numReads + '0');
                    } else {
                        c = '*';
                    }
                    sb.append(c);
                }
                s = sb.toString();
            }
        }

        return s;
    }

    @SuppressWarnings("WeakerAccess")
    UgiTagReadState(final UgiTag _tag, final boolean _isVisible, final int _totalReads, final long _mostRecentRead, final double _mostRecentRssiI, final double _mostRecentRssiQ, final int[] _readHistory) {
        tag = _tag;
        timestamp = new Date();
        totalReads = _totalReads;
        mostRecentRead = new Date(_mostRecentRead);
        mostRecentRssiI = _mostRecentRssiI;
        mostRecentRssiQ = _mostRecentRssiQ;
        isVisible = _isVisible;
        readHistory = _readHistory;
    }
}
