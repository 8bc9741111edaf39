/*
 * Holds the settings of one inventory in final fields. The Builder collects them through chained
 * with-calls, and build() copies every field into a new instance. forInventoryType and the two
 * static queries skip the Builder and ask the native layer through Jni for the reader's preset
 * types instead. Nothing is validated in Java, so ranges such as a minimum above its maximum pass
 * through exactly as given. The select mask array is shared with whatever the caller passed to the
 * builder and is never copied.
 */
package com.nordalio.api;

/**
 * The settings of one inventory: power, Q, session, the memory-bank bytes to read with each tag,
 * what to report and the select mask. Build one with {@link Builder}, or start from the reader's
 * defaults for an inventory type with {@link #forInventoryType(int)}.
 */
public class UgiRfidConfiguration {

	/** The C1G2 memory banks; the position in values() is the bank's code on the reader. */
	public enum MemoryBank {
		Reserved,
		Epc,
		Tid,
		User;

		/**
		 * The code is the declaration position, so Reserved is 0 and User is 3. Inserting or
		 * reordering constants changes the code that every bank maps to.
		 */
		int getInternalCode() {
			return ordinal();
		}
	}

	/** The sound the reader makes while an inventory runs. */
	public enum SoundTypes {
		/**
		 * Each constant carries an explicit value, so these codes, unlike MemoryBank's, do not
		 * depend on declaration order.
		 */
		NONE(0),
		GEIGER_COUNTER(1),
		FIRST_FIND(2),
		FIRST_FIND_LAST(3);

		/**
		 * The field is package-visible, so other classes in the package read the reader code
		 * directly.
		 */
		final int value;

		SoundTypes(int value) {
			this.value = value;
		}

		/** An unknown value gives NONE. */
		static SoundTypes fromInt(int value) {
			// This is a linear search over the four constants. A value with no match, such as 7 or
			// -1, falls through to NONE rather than throwing.
			for (SoundTypes t : values()) {
				if (t.value == value) {
					return t;
				}
			}
			return NONE;
		}
	}

	/**
	 * A configuration filled with the reader's defaults for the given inventory type.
	 *
	 * @param inventoryType from 0 to {@link #getNumInventoryTypes()} - 1
	 */
	public static UgiRfidConfiguration forInventoryType(int inventoryType) {
		// Delegates to the native layer. ExampleActivity calls it with 4, its READ_TID type, and
		// starts an inventory with the result unchanged.
		return Jni.rfidConfigurationFromInventoryType(inventoryType);
	}

	/** The number of inventory types the reader software knows. */
	public static int getNumInventoryTypes() {
		// Both this and getInventoryTypeName are answered by the native layer on every call;
		// nothing is cached in Java.
		return Jni.RfidConfigurationGetNumInventoryTypes();
	}

	/** The name of an inventory type. */
	public static String getInventoryTypeName(int inventoryType) {
		return Jni.RfidConfigurationGetInventoryTypeName(inventoryType);
	}

	/**
	 * The initial, min and max power levels are stored as given. build() does not check that min
	 * <= initial <= max, so keeping that order is the caller's job.
	 */
	private final double initialPowerLevel;
	private final double minPowerLevel;
	private final double maxPowerLevel;
	/**
	 * The Q value triple is kept the same way as the power levels, with no ordering check.
	 */
	private final int initialQValue;
	private final int minQValue;
	private final int maxQValue;
	private final int session;
	private final int roundsWithNoFindsToToggleAB;
	private final int sensitivity;
	/**
	 * The write power and sensitivity are kept apart from the inventory power and sensitivity.
	 * Setting one pair leaves the other at its Builder default of zero.
	 */
	private final double powerLevelWrite;
	private final int sensitivityWrite;
	private final boolean setListenBeforeTalk;
	private final boolean listenBeforeTalk;
	private final int maxRoundsPerSecond;
	/**
	 * These are the byte ranges to read from the TID, User and Reserved banks with each tag. All
	 * default to zero in the Builder, so a configuration built from scratch asks for none.
	 * ExampleActivity's TID comes from a preset type instead.
	 */
	private final int minTidBytes;
	private final int maxTidBytes;
	private final int minUserBytes;
	private final int maxUserBytes;
	private final int minReservedBytes;
	private final int maxReservedBytes;
	private final boolean continual;
	private final boolean reportRssi;
	private final boolean detailedPerReadData;
	private final boolean reportSubsequentFinds;
	private final SoundTypes soundType;
	private final double volume;
	/**
	 * This interval, in milliseconds, paces InventoryHistoryIntervalListener's callback.
	 */
	private final int historyIntervalMSec;
	private final int historyDepth;
	/**
	 * This is the one field that is neither private nor has a getter; it is read directly within
	 * the package. It holds the same array the caller gave withSelectMask, so changing that array
	 * after build() changes this configuration and every other one built from the same Builder.
	 */
	final byte[] selectMask;
	/**
	 * The length is in bits and kept apart from the array, so a mask can end inside a byte.
	 * Nothing checks it against selectMask.length; 12 bits, for example, need an array of at least
	 * 2 bytes.
	 */
	private final int selectMaskBitLength;
	private final int selectOffset;
	private final MemoryBank selectBank;
	/**
	 * There are two bank and word-offset pairs for per-read data. Both banks default to Epc and
	 * both offsets to zero.
	 */
	private final int detailedPerReadNumReads;
	private final MemoryBank detailedPerReadMemoryBank1;
	private final int detailedPerReadWordOffset1;
	private final MemoryBank detailedPerReadMemoryBank2;
	private final int detailedPerReadWordOffset2;

	/**
	 * Copies every builder field, so later with-calls on the same Builder never reach a
	 * configuration already built. Only the selectMask array is shared.
	 */
	private UgiRfidConfiguration(Builder b) {
		initialPowerLevel = b.initialPowerLevel;
		minPowerLevel = b.minPowerLevel;
		maxPowerLevel = b.maxPowerLevel;
		initialQValue = b.initialQValue;
		minQValue = b.minQValue;
		maxQValue = b.maxQValue;
		session = b.session;
		roundsWithNoFindsToToggleAB = b.roundsWithNoFindsToToggleAB;
		sensitivity = b.sensitivity;
		powerLevelWrite = b.powerLevelWrite;
		sensitivityWrite = b.sensitivityWrite;
		setListenBeforeTalk = b.setListenBeforeTalk;
		listenBeforeTalk = b.listenBeforeTalk;
		maxRoundsPerSecond = b.maxRoundsPerSecond;
		minTidBytes = b.minTidBytes;
		maxTidBytes = b.maxTidBytes;
		minUserBytes = b.minUserBytes;
		maxUserBytes = b.maxUserBytes;
		minReservedBytes = b.minReservedBytes;
		maxReservedBytes = b.maxReservedBytes;
		continual = b.continual;
		reportRssi = b.reportRssi;
		detailedPerReadData = b.detailedPerReadData;
		reportSubsequentFinds = b.reportSubsequentFinds;
		soundType = b.soundType;
		volume = b.volume;
		historyIntervalMSec = b.historyIntervalMSec;
		historyDepth = b.historyDepth;
		selectMask = b.selectMask;
		selectMaskBitLength = b.selectMaskBitLength;
		selectOffset = b.selectOffset;
		selectBank = b.selectBank;
		detailedPerReadNumReads = b.detailedPerReadNumReads;
		detailedPerReadMemoryBank1 = b.detailedPerReadMemoryBank1;
		detailedPerReadWordOffset1 = b.detailedPerReadWordOffset1;
		detailedPerReadMemoryBank2 = b.detailedPerReadMemoryBank2;
		detailedPerReadWordOffset2 = b.detailedPerReadWordOffset2;
	}

	/**
	 * These are plain getters, and there is none for selectMask.
	 */
	public double getInitialPowerLevel() { return initialPowerLevel; }
	public double getMinPowerLevel() { return minPowerLevel; }
	public double getMaxPowerLevel() { return maxPowerLevel; }
	public int getInitialQValue() { return initialQValue; }
	public int getMinQValue() { return minQValue; }
	public int getMaxQValue() { return maxQValue; }
	public int getSession() { return session; }
	public int getRoundsWithNoFindsToToggleAB() { return roundsWithNoFindsToToggleAB; }
	public int getSensitivity() { return sensitivity; }
	public double getPowerLevelWrite() { return powerLevelWrite; }
	public int getSensitivityWrite() { return sensitivityWrite; }
	public boolean getSetListenBeforeTalk() { return setListenBeforeTalk; }
	public boolean getListenBeforeTalk() { return listenBeforeTalk; }
	public int getMaxRoundsPerSecond() { return maxRoundsPerSecond; }
	public int getMinTidBytes() { return minTidBytes; }
	public int getMaxTidBytes() { return maxTidBytes; }
	public int getMinUserBytes() { return minUserBytes; }
	public int getMaxUserBytes() { return maxUserBytes; }
	public int getMinReservedBytes() { return minReservedBytes; }
	public int getMaxReservedBytes() { return maxReservedBytes; }
	public boolean wantsContinual() { return continual; }
	public boolean wantsReportRssi() { return reportRssi; }
	public boolean wantsDetailedPerReadData() { return detailedPerReadData; }
	public boolean wantsReportSubsequentFinds() { return reportSubsequentFinds; }
	public SoundTypes getSoundType() { return soundType; }
	public double getVolume() { return volume; }
	public int getHistoryIntervalMSec() { return historyIntervalMSec; }
	public int getHistoryDepth() { return historyDepth; }
	public int getSelectMaskBitLength() { return selectMaskBitLength; }
	public int getSelectOffset() { return selectOffset; }
	public MemoryBank getSelectBank() { return selectBank; }
	public int getDetailedPerReadNumReads() { return detailedPerReadNumReads; }
	public MemoryBank getDetailedPerReadMemoryBank1() { return detailedPerReadMemoryBank1; }
	public int getDetailedPerReadWordOffset1() { return detailedPerReadWordOffset1; }
	public MemoryBank getDetailedPerReadMemoryBank2() { return detailedPerReadMemoryBank2; }
	public int getDetailedPerReadWordOffset2() { return detailedPerReadWordOffset2; }

	/** Builds a configuration; anything not given is zero, false, no mask, no sound and the EPC bank. */
	public static class Builder {
		private double initialPowerLevel;
		private double minPowerLevel;
		private double maxPowerLevel;
		private int initialQValue;
		private int minQValue;
		private int maxQValue;
		private int session;
		private int roundsWithNoFindsToToggleAB;
		private int sensitivity;
		private double powerLevelWrite;
		private int sensitivityWrite;
		private boolean setListenBeforeTalk;
		private boolean listenBeforeTalk;
		private int maxRoundsPerSecond;
		private int minTidBytes;
		private int maxTidBytes;
		private int minUserBytes;
		private int maxUserBytes;
		private int minReservedBytes;
		private int maxReservedBytes;
		private boolean continual;
		private boolean reportRssi;
		private boolean detailedPerReadData;
		private boolean reportSubsequentFinds;
		private SoundTypes soundType = SoundTypes.NONE;
		private double volume;
		private int historyIntervalMSec;
		private int historyDepth;
		private byte[] selectMask;
		private int selectMaskBitLength;
		private int selectOffset;
		/**
		 * The Epc default means a mask set without withSelectBank is paired with the EPC bank.
		 */
		private MemoryBank selectBank = MemoryBank.Epc;
		private int detailedPerReadNumReads;
		private MemoryBank detailedPerReadMemoryBank1 = MemoryBank.Epc;
		private int detailedPerReadWordOffset1;
		private MemoryBank detailedPerReadMemoryBank2 = MemoryBank.Epc;
		private int detailedPerReadWordOffset2;

		/**
		 * Each setter only stores its argument and returns this, so calls chain and a repeated
		 * call on one field keeps the last value. For example, withSession(1).withSession(2)
		 * builds session 2. No value is checked here.
		 */
		public Builder withInitialPowerLevel(double initialPowerLevel) { this.initialPowerLevel = initialPowerLevel; return this; }
		public Builder withMinPowerLevel(double minPowerLevel) { this.minPowerLevel = minPowerLevel; return this; }
		public Builder withMaxPowerLevel(double maxPowerLevel) { this.maxPowerLevel = maxPowerLevel; return this; }
		public Builder withInitialQValue(int initialQValue) { this.initialQValue = initialQValue; return this; }
		public Builder withMinQValue(int minQValue) { this.minQValue = minQValue; return this; }
		public Builder withMaxQValue(int maxQValue) { this.maxQValue = maxQValue; return this; }
		public Builder withSession(int session) { this.session = session; return this; }
		public Builder withRoundsWithNoFindsToToggleAB(int roundsWithNoFindsToToggleAB) { this.roundsWithNoFindsToToggleAB = roundsWithNoFindsToToggleAB; return this; }
		public Builder withSensitivity(int sensitivity) { this.sensitivity = sensitivity; return this; }
		public Builder withPowerLevelWrite(double powerLevelWrite) { this.powerLevelWrite = powerLevelWrite; return this; }
		public Builder withSensitivityWrite(int sensitivityWrite) { this.sensitivityWrite = sensitivityWrite; return this; }
		public Builder withSetListenBeforeTalk(boolean setListenBeforeTalk) { this.setListenBeforeTalk = setListenBeforeTalk; return this; }
		public Builder withListenBeforeTalk(boolean listenBeforeTalk) { this.listenBeforeTalk = listenBeforeTalk; return this; }
		public Builder withMaxRoundsPerSecond(int maxRoundsPerSecond) { this.maxRoundsPerSecond = maxRoundsPerSecond; return this; }
		public Builder withMinTidBytes(int minTidBytes) { this.minTidBytes = minTidBytes; return this; }
		public Builder withMaxTidBytes(int maxTidBytes) { this.maxTidBytes = maxTidBytes; return this; }
		public Builder withMinUserBytes(int minUserBytes) { this.minUserBytes = minUserBytes; return this; }
		public Builder withMaxUserBytes(int maxUserBytes) { this.maxUserBytes = maxUserBytes; return this; }
		public Builder withMinReservedBytes(int minReservedBytes) { this.minReservedBytes = minReservedBytes; return this; }
		public Builder withMaxReservedBytes(int maxReservedBytes) { this.maxReservedBytes = maxReservedBytes; return this; }
		public Builder withContinual(boolean continual) { this.continual = continual; return this; }
		public Builder withReportRssi(boolean reportRssi) { this.reportRssi = reportRssi; return this; }
		public Builder withDetailedPerReadData(boolean detailedPerReadData) { this.detailedPerReadData = detailedPerReadData; return this; }
		public Builder withReportSubsequentFinds(boolean reportSubsequentFinds) { this.reportSubsequentFinds = reportSubsequentFinds; return this; }
		/**
		 * Passing null replaces the NONE default with null, which getSoundType then returns.
		 */
		public Builder withSoundType(SoundTypes soundType) { this.soundType = soundType; return this; }
		public Builder withVolume(double volume) { this.volume = volume; return this; }
		public Builder withHistoryIntervalMSec(int historyIntervalMSec) { this.historyIntervalMSec = historyIntervalMSec; return this; }
		public Builder withHistoryDepth(int historyDepth) { this.historyDepth = historyDepth; return this; }
		/**
		 * The reference itself is stored, so the caller keeps sharing the array with every
		 * configuration built afterwards.
		 */
		public Builder withSelectMask(byte[] selectMask) { this.selectMask = selectMask; return this; }
		public Builder withSelectMaskBitLength(int selectMaskBitLength) { this.selectMaskBitLength = selectMaskBitLength; return this; }
		public Builder withSelectOffset(int selectOffset) { this.selectOffset = selectOffset; return this; }
		public Builder withSelectBank(MemoryBank selectBank) { this.selectBank = selectBank; return this; }
		public Builder withDetailedPerReadNumReads(int detailedPerReadNumReads) { this.detailedPerReadNumReads = detailedPerReadNumReads; return this; }
		public Builder withDetailedPerReadMemoryBank1(MemoryBank detailedPerReadMemoryBank1) { this.detailedPerReadMemoryBank1 = detailedPerReadMemoryBank1; return this; }
		public Builder withDetailedPerReadWordOffset1(int detailedPerReadWordOffset1) { this.detailedPerReadWordOffset1 = detailedPerReadWordOffset1; return this; }
		public Builder withDetailedPerReadMemoryBank2(MemoryBank detailedPerReadMemoryBank2) { this.detailedPerReadMemoryBank2 = detailedPerReadMemoryBank2; return this; }
		public Builder withDetailedPerReadWordOffset2(int detailedPerReadWordOffset2) { this.detailedPerReadWordOffset2 = detailedPerReadWordOffset2; return this; }

		/**
		 * build() can be called repeatedly; each call takes a snapshot of the Builder's current
		 * values.
		 */
		public UgiRfidConfiguration build() {
			return new UgiRfidConfiguration(this);
		}
	}
}
