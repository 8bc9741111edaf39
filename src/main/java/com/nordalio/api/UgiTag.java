/*
 * Holds one tag's EPC, its first-read time and its optional TID, user and reserved memory banks,
 * plus the latest read state attached by update. The package-private constructor, update and
 * changeEpc let reader code change it in place. The public getters return copies of the stored
 * byte arrays and of the first-read date.
 */
package com.nordalio.api;

import java.util.Date;

// Represents a tag observed by a reader.
public class UgiTag  {
    private UgiEpc epc;
    public UgiEpc getEpc() { return epc; }

    private final Date firstRead;
    public Date getFirstRead() { return new Date(firstRead.getTime()); }

    private byte[] tidBytes;
    public byte[] getTidBytes() { return Util.copyByteArray(tidBytes); } // Tag's TID bytes

    private byte[] userBytes;
    public byte[] getUserBytes() { return Util.copyByteArray(userBytes); }

    private byte[] reservedBytes;
    public byte[] getReservedBytes() { return Util.copyByteArray(reservedBytes); }

    /**
     * This is null until update is first called, because the constructor does not set it.
     */
    private UgiTagReadState tagReadState;
    public UgiTagReadState getTagReadState() { return tagReadState; } // this tag's most recent read state

    @Override
    public String toString() {
        // Banks that were not read are null and left out. For example, a tag with a two-byte TID
        // of 0x0A, 0xFF appends ", 2 tid bytes: 0aff" to the EPC text.
        String s = epc.toString();
        if (userBytes != null) {
            s += ", " + userBytes.length + " user bytes: " + Util.byteArrayToString(userBytes);
        }
        if (tidBytes != null) {
            s += ", " + tidBytes.length + " tid bytes: " + Util.byteArrayToString(tidBytes);
        }
        if (reservedBytes != null) {
            s += ", " + reservedBytes.length + " reserved bytes: " + Util.byteArrayToString(reservedBytes);
        }
        return s;
    }

    UgiTag(final UgiEpc _epc, final byte[] tid, final byte[] user, final byte[] reserved, final long firstReadTime) {
        epc = _epc;
        tidBytes = tid;
        userBytes = user;
        reservedBytes = reserved;
        firstRead = new Date(firstReadTime);
    }

    void update(final byte[] tid, final byte[] user, final byte[] reserved, final boolean isVisible, final int totalReads, final long mostRecentRead, final double mostRecentRssiI, final double mostRecentRssiQ, final int[] readHistory) {
        this.tidBytes = tid;
        this.userBytes = user;
        this.reservedBytes = reserved;
        // Each update builds a new UgiTagReadState that points back to this tag and replaces the
        // previous snapshot instead of modifying it.
        tagReadState = new UgiTagReadState(this, isVisible, totalReads, mostRecentRead, mostRecentRssiI, mostRecentRssiQ, readHistory);
    }

    void changeEpc(final UgiEpc newEpc) {
        epc = newEpc;
    }
}
