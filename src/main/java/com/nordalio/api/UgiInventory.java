package com.nordalio.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An RFID tag inventory operation.  The {@link UgiInventory} object is used to perform
 * various RFID actions, such as writing to tags, locking/unlocking tags, etc.  You can also
 * use it to stop or pause the RFID scanner.
 * <p>
 *
 * When you start an inventory operation, you can pass your own {@link UgiInventoryDelegate}
 * object to get notified about RFID scanning events.  Implement the listener interfaces of
 * {@link UgiInventoryDelegate} for the events you need.
 *
 * @see Ugi#getActiveInventory
 *
 */
public class UgiInventory {

	/**
	 * Use this password value for tag programming actions if you don't have a password.
	 */
	public static final int NO_PASSWORD = 0;

	private UgiInventoryDelegate delegate;
	private final Ugi ugi;
	private final UgiRfidConfiguration configuration;
	private long inventoryData;
	private int numInventoryRoundsWhenReleased;
	private final Date startTime;
	private StopInventoryCompletion stopInventoryCompletion;

	private Map<UgiEpc, UgiTag> tagsByEpc = new HashMap<UgiEpc, UgiTag>();
	private Set<UgiEpc> ignoredEpcs = new HashSet<UgiEpc>();

	private boolean respondsToDidStart;
	private boolean respondsToDidStop;
	private boolean respondsToFilter;
	private boolean respondsToFilterLowLevel;
	private boolean respondsToHistoryInterval;
	private boolean respondsToTagChanged;
	private boolean respondsToTagFound;
	private boolean respondsToTagSubsequentFinds;

	private static ChangePowerCompletion changePowerCompletion;
	/**
	 * These completion maps are static and keyed only by EPC, so they are shared by every
	 * inventory and hold one pending completion per tag. A second request for the same EPC
	 * replaces the first, and the replaced completion is never called.
	 */
	private static HashMap<UgiEpc, TagAccessCompletion> accessTagCompletions =
			new HashMap<UgiEpc, TagAccessCompletion>();
	private static HashMap<UgiEpc, TagReadCompletion> readTagCompletions =
			new HashMap<UgiEpc, TagReadCompletion>();
	private static HashMap<UgiEpc, TagCustomCommandCompletion> customCommandCompletions =
			new HashMap<UgiEpc, TagCustomCommandCompletion>();

	/**
	 * Block for the completion callback from stopping an inventory.
	 *
	 * @see UgiInventory#stopInventory(StopInventoryCompletion)
	 */
	public interface StopInventoryCompletion {
		/**
		 * The definition of a function called by {@link
		 * UgiInventory#stopInventory(StopInventoryCompletion)
		 * UgiInventory.stopInventory(completion)} when
		 * the inventory has stopped.
		 */
		void exec();
	}

	/** Reader return codes for tag read, write, etc. */
	public enum TagAccessReturnValues {
		/**
		 * The order of these constants is the mapping from native result codes, through TABLE.
		 * Reordering or inserting a constant changes the meaning of every code after it.
		 */
		OK,
		WRONG_PASSWORD,
		PASSWORD_REQUIRED,
		MEMORY_OVERRUN,
		TAG_NOT_FOUND,
		GENERAL_ERROR;

		// Cache a table for looking up later, to avoid having to allocate the table
		// for the current values() every time.
		private static final TagAccessReturnValues [] TABLE = values();
	}

	/**
	 * Constants used to build the {@code maskAndAction} argument to {@link UgiInventory#lockUnlockTag(
	 * com.nordalio.api.UgiEpc, int, int, com.nordalio.api.UgiInventory.TagAccessCompletion) lockUnlockTag()}
	 * <p>
	 *
	 * Each bank of tag memory, TID, EPC, USER, KILL, and ACCESS, has a mask value and an action
	 * value, each shifted into place by the corresponding bit offset.
	 *
	 */
	public static class LockUnlockMaskAndAction {
		// mask actions
		public final static int MASK_CHANGE_NONE					= 0;
		public final static int MASK_CHANGE_PERMALOCK				= 1;
		public final static int MASK_CHANGE_WRITABLE				= 2;
		public final static int MASK_CHANGE_WRITABLE_AND_PERMALOCK	= 3;

		// lock actions
		public final static int ACTION_WRITABLE					= 0;
		public final static int ACTION_PERMANENTLY_WRITABLE		= 1;
		public final static int ACTION_WRITE_RESTRICTED			= 2;
		public final static int ACTION_PERMANENTLY_NOT_WRITABLE = 3;

		// mask offsets
		public final static int USER_MASK_BIT_OFFSET				= 10;
		public final static int TID_MASK_BIT_OFFSET					= 12;
		public final static int EPC_MASK_BIT_OFFSET					= 14;
		public final static int ACCESS_PASSWORD_MASK_BIT_OFFSET		= 16;
		public final static int KILL_PASSWORD_MASK_BIT_OFFSET		= 18;

		// action offsets
		public final static int USER_ACTION_BIT_OFFSET				= 0;
		public final static int TID_ACTION_BIT_OFFSET				= 2;
		public final static int EPC_ACTION_BIT_OFFSET				= 4;
		public final static int ACCESS_PASSWORD_ACTION_BIT_OFFSET	= 6;
		public final static int KILL_PASSWORD_ACTION_BIT_OFFSET		= 8;
	}

	/**
	 * Tag detailed data for the advanced inventory delegate.  Needed for some graphs, for example
	 * visualizing minute amounts of movement by seeing the phase of the RFID signal change on each
	 * tag read.  You could compute the phase with <tt>Math.atan2(rssiQ, rssiI)</tt>.  You might
	 * also graph by RSSI signal strength.
	 */
	public static class DetailedPerReadData {
		private final Date timestamp;
		private final int frequency;
		private final double rssiI;
		private final double rssiQ;
		private final int readData1;
		private final int readData2;

		public Date getTimestamp() {
			return timestamp;
		}
		public int getFrequency() {
			return frequency;
		}
		public double getRssiI() {
			return rssiI;
		}
		public double getRssiQ() {
			return rssiQ;
		}
		public int getReadData1() {
			return readData1;
		}
		public int getReadData2() {
			return readData2;
		}

		/**
		 * The timestamp is milliseconds since the epoch, as taken by Date(long).
		 */
		DetailedPerReadData(long timestamp, int frequency, double rssiI, double rssiQ, int readData1,
							int readData2) {
			this.timestamp = new Date(timestamp);
			this.frequency = frequency;
			this.rssiI = rssiI;
			this.rssiQ = rssiQ;
			this.readData1 = readData1;
			this.readData2 = readData2;
		}
	}

	/**
	 * Block for the completion callback from power change.
	 *
	 * @see UgiInventory#changePower(double, double, double, ChangePowerCompletion)
	 */
	public interface ChangePowerCompletion {
		/**
		 * A method that implements the completion handler for a change power operation.
		 * This function will be called once the reader finishes with the change power operation.
		 *
		 * @param  success Whether the operation was successful.
		 */
		void exec(boolean success);
	}

	/**
	 * Block for the completion callback from custom tag command calls.
	 *
	 * @see UgiInventory#customCommandToTag(UgiEpc, byte[], int, int, int, int, TagCustomCommandCompletion)
	 */
	public interface TagCustomCommandCompletion {
		/**
		 * A method that implements the completion handler for a custom tag command operation.  This function
		 * will be called once the reader finishes with the custom tag command operation.
		 *
	     * @param  tag          The tag on which the custom operation was performed, this will be null in case
	     *                      the tag isn't known to the inventory.
	     * @param  headerBit	The C1G2 command header bit.
	     * @param  response     The response packet content.
	     * @param  returnValue  The return value will indicate if the operation was successful.
		 */
		void  exec(UgiTag tag, boolean headerBit, byte [] response, TagAccessReturnValues returnValue);
	}

	/**
	 * Block for the completion callback from tagReadCompletion calls.
	 *
	 * @see UgiInventory#readTag(UgiEpc, com.nordalio.api.UgiRfidConfiguration.MemoryBank, int, int, int, TagReadCompletion)
	 */
	public interface TagReadCompletion {
		/**
		 * A method that implements the completion handler for a read operation.  This function
		 * will be called once the reader finishes with the read operation.
		 *
		 * @param  tag          The tag being read from, this will be null in case
		 *                      the tag isn't known to the inventory.
		 * @param  data			The actual tag data read (if any).
		 * @param  returnValue  The return value will indicate if the operation was successful.
		 */
		void exec(UgiTag tag, byte [] data, TagAccessReturnValues returnValue);
	}

	/**
	 * Block for the completion callback from tag-accessed calls.
	 *
	 * @see UgiInventory#programTag(UgiEpc, UgiEpc, int, TagAccessCompletion )
	 * @see UgiInventory#lockUnlockTag(UgiEpc, int, int, TagAccessCompletion )
	 * @see UgiInventory#setTagAccessPassword(UgiEpc, int, int, TagAccessCompletion )
	 * @see UgiInventory#setTagKillPassword(UgiEpc, int, int, TagAccessCompletion )
	 * @see UgiInventory#writeTag(UgiEpc, UgiRfidConfiguration.MemoryBank, int, byte[], byte[], int, TagAccessCompletion )
	 */

	public interface TagAccessCompletion
	{
		/**
		 * A method that implements the completion handler for a tag access operation. This function
	     * will be called once the reader finishes with the tag operation.
		 * @param tag	The tag being accessed, this will be null in case the tag isn't known to the inventory.
		 * @param returnValue	The return value will indicate if the operation was successful.
		 */
		void exec(UgiTag tag, TagAccessReturnValues returnValue);
	}

	/**
	 * The round count is saved before the native handle is zeroed, so getNumInventoryRounds keeps
	 * answering after release. Any later Jni call from this object passes a zero handle.
	 */
	void clearInventoryData(int numInventoryRounds) {
		numInventoryRoundsWhenReleased = numInventoryRounds;
		inventoryData = 0;
	}

	public UgiRfidConfiguration getRfidConfiguration() {
		return configuration;
	}

	public Date getStartTime() {
		return startTime;
	}

	UgiInventory(Ugi ugi, UgiRfidConfiguration configuration, UgiInventoryDelegate delegate) {
		this.ugi = ugi;
		this.configuration = configuration;
		this.startTime = new Date();
		setDelegate(delegate);
	}

	/**
	 * Returns a tag object for a tag seen by the inventory
	 *
	 * @param epc the EPC id to look for
	 * @return the UgiTag object or NULL if this EPC wasn't found
	 */
	public UgiTag getTagByEpc(UgiEpc epc) {
		return tagsByEpc.get(epc);
	}

	/**
	 * Returns the list of tags seen so far by the inventory.  This is a copy that won't change,
	 * unlike the internal "tagsByEpc" field of this inventory.
	 *
	 * @return list of tags seen so far
	 */
	public List<UgiTag> getTags() {
		// HashMap values come back in no particular order, so the list order is unspecified.
		return new ArrayList<UgiTag>(tagsByEpc.values());
	}

	/**
	 * Determines whether the inventory has been paused via
	 * {@link #pauseInventory() pauseInventory()}.
	 *
	 * @return whether an inventory has been paused
	 */
	public boolean isPaused() {
		// An inventory that is no longer active always reports false, whatever its native state.
		return this == ugi.getActiveInventory() && Jni.InventoryIsStoppedTemporarily(inventoryData);
	}

	/**
	 * Determines whether the inventory is currently running.
	 *
	 * @return whether an inventory is currently running
	 */
	public boolean isScanning() {
		return this == ugi.getActiveInventory() && Jni.InventoryGetIsRunning();
	}

	/**
	 * Gets the number of inventory rounds.
	 *
	 * @return number of inventory rounds
	 */
	public int getNumInventoryRounds() {
		// A zero handle means the native data has been released, so the count saved by
		// clearInventoryData is returned instead.
		return inventoryData != 0 ?
				Jni.InventoryGetNumberOfInventoryCycles(inventoryData) :
				numInventoryRoundsWhenReleased;
	}

	/**
	 * A null delegate makes every responds flag false, because instanceof is false for null. All
	 * optional callbacks are then skipped.
	 */
	private void setDelegate(UgiInventoryDelegate delegate) {
		this.delegate = delegate;
		respondsToDidStart = delegate instanceof UgiInventoryDelegate.InventoryDidStartListener;
		respondsToDidStop = delegate instanceof UgiInventoryDelegate.InventoryDidStopListener;
		respondsToFilter = delegate instanceof UgiInventoryDelegate.InventoryFilterListener;
		respondsToFilterLowLevel = delegate instanceof UgiInventoryDelegate.InventoryFilterLowLevelListener;
		respondsToTagChanged = delegate instanceof UgiInventoryDelegate.InventoryTagChangedListener;
		respondsToHistoryInterval = delegate instanceof UgiInventoryDelegate.InventoryHistoryIntervalListener;
		respondsToTagFound = delegate instanceof UgiInventoryDelegate.InventoryTagFoundListener;
		respondsToTagSubsequentFinds = delegate instanceof UgiInventoryDelegate.InventoryTagSubsequentFindsListener;
	}

	boolean startInventory(List<UgiEpc> epcs, boolean epcsAreIgnoreList) {
		boolean started = false;
		// A null or empty list passes null to the native start rather than an empty array.
		final int numEpcs = epcs != null ? epcs.size() : 0;
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: startInventory: " + numEpcs + " epcs");
		}

		byte[][] rawEpcs = null;
		if (numEpcs != 0) {
			rawEpcs = new byte[numEpcs][];
			for (int i = 0; i < epcs.size(); i++) {
				final UgiEpc epc = epcs.get(i);
				rawEpcs[i] = epc.toBytes();
			}
		}

		inventoryData = Jni.InventoryStart(rawEpcs, epcsAreIgnoreList, configuration, respondsToFilter,
				respondsToHistoryInterval, this);
		// The native start signals failure with a zero handle. In that case startInventory returns
		// false and inventoryData stays 0.
		if (inventoryData != 0) {
			started = true;
		}
		return started;
	}

	private void sendStopToDelegate(int completedResult) {
		if (respondsToDidStop) {
			((UgiInventoryDelegate.InventoryDidStopListener) delegate).inventoryDidStop(completedResult);
		}
	}

	/**
	 * Stop the {@code inventory}, then execute the completion callback
	 *
	 * @param completion The callback to run after stopping the inventory
	 * @throws IllegalStateException if this inventory is not the current active
	 * 		{@linkplain Ugi#getActiveInventory() active inventory}.
	 */
	public void stopInventory(StopInventoryCompletion completion) {
		if (this != ugi.getActiveInventory()) {
			throw new IllegalStateException("stopInventory() called when not the active inventory");
		}
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: stopInventory");
		}

		// When the native stop reports that nothing was running, the stop is finished
		// synchronously here. Otherwise the completion is stored and run from
		// inventoryStateCallback. The active inventory is cleared before the completion runs, so
		// inside the completion this inventory is no longer active.
		if (Jni.InventoryStop(inventoryData) == false) {
			// Looks like the scanner wasn't running.
			// Call the callback now, which is normally called on an async callback from the C++.
			sendStopToDelegate(0);
			ugi.clearActiveInventory();
			if (completion != null) {
				completion.exec();
			}
		} else {
			// Save the callback so we can execute it when the C++ finished stopping.
			stopInventoryCompletion = completion;
		}
	}

	/**
	 * Stops the {@code inventory}.
	 *
	 * @throws IllegalStateException if this inventory is not the current active
	 * 		{@linkplain Ugi#getActiveInventory() active inventory}.
	 */
	public void stopInventory() {
		stopInventory(null);
	}

	/**
	 * Pauses the {@code inventory}.  When you're done with the inventory, be
	 * sure to later call {@link #stopInventory() stopInventory} to release
	 * resources held by the inventory operation.
	 *
	 * @throws IllegalStateException if this inventory is not the current active
	 * 		{@linkplain Ugi#getActiveInventory() active inventory}.
	 * @see #resumeInventory()
	 */
	public void pauseInventory() {
		if (this != ugi.getActiveInventory()) {
			throw new IllegalStateException("pauseInventory() called when not the active inventory");
		}
		Jni.InventoryStopTemporarily(inventoryData);
	}

	/**
	 * Resumes an {@code inventory}, keeping the current delegate and
	 * passing no new configuration.
	 *
	 * @see #pauseInventory()
	 */
	public void resumeInventory() {
		resumeInventory((UgiRfidConfiguration) null);
	}

	/**
	 * Resumes an {@code inventory}.  This is the same thing as calling
	 * {@link #resumeInventory(UgiInventoryDelegate, UgiRfidConfiguration)
	 * resumeInventory(newDelegate, null)}.
	 *
	 * @see #pauseInventory()
	 */
	public void resumeInventory(UgiInventoryDelegate newDelegate) {
		setDelegate(newDelegate);
		resumeInventory((UgiRfidConfiguration) null);
	}

	/**
	 * Resumes an {@code inventory} with the given configuration, keeping
	 * the current delegate.
	 *
	 * @see #pauseInventory()
	 */
	public void resumeInventory(UgiRfidConfiguration configuration) {
		if (this != ugi.getActiveInventory()) {
			throw new IllegalStateException("resumeInventory() called when not the active inventory");
		}
		Jni.InventoryRestartAfterTemporarilyStop(inventoryData, configuration);
	}


	/**
	 * Resumes an {@code inventory}, changing the inventory delegate
	 * and optionally changing the RFID operation's configuration.
	 *
	 * @param newDelegate the delegate to resume with
	 * @param configuration the configuration to use
	 *
	 * @throws IllegalStateException if this inventory is not the current
	 *      {@linkplain Ugi#getActiveInventory() active inventory}
	 *
	 * @see #pauseInventory()
	 */
	public void resumeInventory(UgiInventoryDelegate newDelegate, UgiRfidConfiguration configuration) {
		setDelegate(newDelegate);
		resumeInventory(configuration);
	}

	/**
	 * This casts without checking respondsToHistoryInterval, so the delegate must implement
	 * InventoryHistoryIntervalListener whenever this callback arrives.
	 */
	void inventoryHistoryCallback(int numCurrentlyVisibleTags) {
		if (this == ugi.getActiveInventory()) {
			((UgiInventoryDelegate.InventoryHistoryIntervalListener) delegate).inventoryHistoryInterval();
		}
	}

	/**
	 * Only a stop with result 0 while paused keeps this inventory active. Any result other than 0
	 * or 99 clears the active inventory.
	 */
	void inventoryStateCallback(boolean starting, int completedResult) {
		// starting = indicates if the state which reported is either stopped (0) or started (1)
		if (starting) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
				Jni.log("INVENTORY: reader started inventory");
			}
			if (respondsToDidStart) {
				((UgiInventoryDelegate.InventoryDidStartListener) delegate).inventoryDidStart();
			}
		} else {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
				Jni.log("INVENTORY: reader stopped inventory");
			}
			if (completedResult == 0) {
				// if we're NOT stopped temporarily, meaning we're really all done
				if (!Jni.InventoryIsStoppedTemporarily(inventoryData)) {
					ugi.clearActiveInventory();
				}
			} else if (completedResult == 99) {
				// With result 99 on an inventory that is no longer active, neither the delegate
				// nor the stored completion is notified.
				if (this != ugi.getActiveInventory()) {
					// somehow got here after we've already been stopped
					return;
				}
			} else {
				// error completion
				ugi.clearActiveInventory();
			}
			// The delegate hears about the stop before the stored stop completion runs. The
			// completion is then cleared so it runs at most once per stop.
			sendStopToDelegate(completedResult);

			if (stopInventoryCompletion != null) {
				stopInventoryCompletion.exec();
				stopInventoryCompletion = null;
			}
		}
	}

	/**
	 * UGI calls this method via JNI crossover to decide if the current low level tags scanned should be
	 * filtered or not.
	 * Inventory filtering is useful when reading specific tags rather than any tag.
	 * It requires a manual filter of the EPC value inside the scanned tag.
	 *
	 * @param epc the tag EPC to filter
	 *
	 * @return to include this tag - false, otherwise - true.
	 */
	boolean inventoryFilterLowLevelCallback(byte[] epc) {
		// Returning false keeps the tag. That is the answer when this inventory is not active or
		// the delegate has no low-level filter.
		if (this == ugi.getActiveInventory() && respondsToFilterLowLevel) {
			return ((UgiInventoryDelegate.InventoryFilterLowLevelListener) delegate).inventoryFilterLowLevel(epc);
		} else {
			return false;
		}
	}

	/**
	 * Called from JNI crossover when a tag changes.
	 */
	void inventoryTagChangedCallback(
			boolean firstRead, boolean visibilityChanged, int numReads, byte[] rawEpc, byte[] tid, byte[] user,
			byte[] reserved, long firstReadTime, int totalReads, long mostRecentRead, double mostRecentRssiI, double mostRecentRssiQ,
			boolean isVisible, int [] readHistory, DetailedPerReadData [] detailedPerReadData) {
		if (this == ugi.getActiveInventory()) {
			final UgiEpc epc = new UgiEpc(rawEpc);
			// Once the delegate's filter rejects an EPC, the EPC stays ignored for the rest of
			// this inventory, even if the delegate is replaced on resume. The filter is only
			// consulted the first time an EPC is seen.
			if (!ignoredEpcs.contains(epc)) {
				UgiTag tag;
				tag = tagsByEpc.get(epc);
				if (tag != null) {
					tag.update(tid, user, reserved, isVisible, totalReads, mostRecentRead,
							mostRecentRssiI, mostRecentRssiQ, readHistory);
				} else {
					if (!respondsToFilter ||
							!((UgiInventoryDelegate.InventoryFilterListener) delegate).inventoryFilter(epc)) {
						// The constructor records identity and the first read time. The update
						// call then sets the read state from the same report.
						tag = new UgiTag(epc, tid, user, reserved, firstReadTime);
						tag.update(tid, user, reserved, isVisible, totalReads, mostRecentRead,
								mostRecentRssiI, mostRecentRssiQ, readHistory);
						tagsByEpc.put(epc, tag);
					} else {
						// A rejected EPC is not reported to the delegate.
						ignoredEpcs.add(epc);
						return;
					}
				}

				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					if (firstRead) {
						Jni.log("INVENTORY: first read: " + tag);
					} else if (visibilityChanged) {
						if (tag.getTagReadState().isVisible()) {
							Jni.log("INVENTORY: visible again: " + tag);
						} else {
							Jni.log("INVENTORY: no longer visible: " + tag);
						}
					} else {
						// per-read logging needs an extra logging flag
						if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY_DETAIL) != 0) {
							Jni.log("INVENTORY: tag changed, " + numReads + " finds: " + tag);
						}
					}
				}

				if (respondsToTagFound && firstRead) {
					((UgiInventoryDelegate.InventoryTagFoundListener) delegate)
							.inventoryTagFound(tag, detailedPerReadData);
				}

				// A report with zero new reads is not passed on as a subsequent find.
				if (respondsToTagSubsequentFinds && !firstRead && numReads != 0) {
					((UgiInventoryDelegate.InventoryTagSubsequentFindsListener) delegate)
							.inventoryTagSubsequentFinds(tag, numReads, detailedPerReadData);
				}

				// Tag-changed is sent only on visibility changes, and firstRead tells the listener
				// whether this is the first sighting.
				if (respondsToTagChanged && visibilityChanged) {
					((UgiInventoryDelegate.InventoryTagChangedListener) delegate)
							.inventoryTagChanged(tag, firstRead);
				}
			}
        }
    }

	/**
	 * Change a tag's EPC.
	 *
	 * @param oldEpc		The EPC to change, this specifies which tag to act upon.
	 * @param newEpc		the new EPC ID for the targeted tag if the {@code oldEpc} is found.
	 * @param password 		The password provided, if any.  If no password is needed, provide {@link #NO_PASSWORD}
	 * @param completion	The completion callback.
	 *
	 * @throws IllegalArgumentException if {@code oldEpc} or {@code newEpc}
	 * 		is {@code null}, or if they aren't the same size.
	 */
	public void programTag(UgiEpc oldEpc, UgiEpc newEpc, int password, TagAccessCompletion completion) {
		if (oldEpc == null || newEpc == null) {
			throw new IllegalArgumentException("Must pass in valid oldEpc and newEpc values");
		}

		byte[] oldBytes = oldEpc.toBytes();
		byte[] newBytes = newEpc.toBytes();
		// The new EPC must be exactly the size of the old one, byte for byte. A UgiEpc of 12 bytes
		// can only be replaced by another 12-byte one.
		if (oldBytes.length != newBytes.length) {
			throw new IllegalArgumentException(String.format("oldEpc and newEpc EPC lengths must be the same (%d != %d)",
					oldBytes.length, newBytes.length));
		}

		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: programming tag, changing EPC: " + oldEpc + " to " + newEpc);
		}
		// A null completion leaves any earlier completion for this EPC registered, and that
		// earlier one then receives this operation's result.
		if (completion != null) {
			// The completion is keyed by the old EPC because inventoryTagProgrammedCallback looks
			// it up by the old EPC, even after the tag has been re-keyed under the new one.
			accessTagCompletions.put(oldEpc, completion);
		}

		Jni.InventoryProgramTag(inventoryData, oldBytes, newBytes, password, this);
	}

	private static void callAccessCompletion(UgiEpc epc, UgiTag tag, TagAccessReturnValues result) {
		TagAccessCompletion completion = accessTagCompletions.remove(epc);
		if (completion != null) {
			completion.exec(tag, result);
		}
	}

	void inventoryTagProgrammedCallback(byte[] oldRawEpc, byte[] newRawEpc, int resultInt) {
		// The native result code is used directly as an index into the enum's declaration order,
		// so 0 is OK and 5 is GENERAL_ERROR. A code outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException before anything is logged or any completion runs. The
		// same lookup is used in the access, read and custom command callbacks.
		TagAccessReturnValues result = TagAccessReturnValues.TABLE[resultInt];
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: tag programmed callback, result = " + result);
		}
		// Results that arrive after this inventory stopped being active are dropped. Their
		// completion stays in the static map and is not called.
		if (this == ugi.getActiveInventory()) {
			UgiEpc oldEpc = new UgiEpc(oldRawEpc);
			final UgiTag tag = tagsByEpc.get(oldEpc);
			if (result == TagAccessReturnValues.OK) {
				// Re-key the tag in this order: remove the old entry, change the tag's EPC, then
				// store it under the new EPC. Afterwards getTagByEpc(newEpc) finds the same UgiTag
				// object and getTagByEpc(oldEpc) returns null.
				tagsByEpc.remove(oldEpc);
				UgiEpc newEpc = new UgiEpc(newRawEpc);
				// A tag this inventory has not recorded has nothing to re-key.
				if (tag != null) {
					tag.changeEpc(newEpc);
					tagsByEpc.put(newEpc, tag);
				}
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					Jni.log("INVENTORY: tag programmed successfully: " + tag);
				}
			} else {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					Jni.log("INVENTORY: tag programming failed: " + tag);
				}
			}
			callAccessCompletion(oldEpc, tag, result);
		}
	}

	/**
	 * Write to a tag.
	 *
	 * @param epc					The EPC to act upon, this specifies which tag to act upon.
	 * @param memoryBank			The memory bank to write to.
	 * @param byteOffset			The number of bytes to skip before we start updating.
	 * @param newBytes				The bytes to write.
	 * @param previousData			The tag's previous data, or null.
	 * @param password 				The password provided, if any.  If no password is needed, provide {@link #NO_PASSWORD}
	 * @param completion			The completion callback.
	 */
	public void writeTag(UgiEpc epc, UgiRfidConfiguration.MemoryBank memoryBank,
						 int byteOffset, byte [] newBytes, byte [] previousData, int password, TagAccessCompletion completion) {
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: writing tag: " + epc + ", memory bank: " + memoryBank +
					", offset: " + byteOffset + ", bytes: " + Util.byteArrayToString(newBytes));
		}
		if (completion != null) {
			accessTagCompletions.put(epc, completion);
		}

		Jni.InventoryWriteTag(inventoryData, epc.toBytes(), memoryBank.getInternalCode(),
				byteOffset, newBytes, previousData, password, this);
	}

	/**
	 * Called by the JNI regarding a tag access completion.
	 */
	void inventoryTagAccessedCallback(byte[] rawEpc, int result) {
		TagAccessReturnValues returnValue = TagAccessReturnValues.TABLE[result];
		if (this == ugi.getActiveInventory()) {
			UgiEpc epc = new UgiEpc(rawEpc);
			final UgiTag tag = tagsByEpc.get(epc);
			if (returnValue == TagAccessReturnValues.OK) {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					Jni.log("INVENTORY: tag written successfully: " + tag);
				}
			} else {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					Jni.log("INVENTORY: tag writing failed: " + tag);
				}
			}
			callAccessCompletion(epc, tag, returnValue);
		}
	}

	/**
	 * Set the tag password.
	 *
	 * @param epc			The EPC to act upon, this specifies which tag to act upon.
	 * @param oldPassword 	The current password needed by the tag to modify it.
	 * @param newPassword	The new password.
	 * @param completion 	The completion callback.
	 */
	public void setTagAccessPassword(UgiEpc epc, int oldPassword, int newPassword,
									 TagAccessCompletion completion) {
        // Big-endian split of the 32-bit password. For example, 0x12345678 becomes {0x12, 0x34,
        // 0x56, 0x78}.
        byte [] bytes =
                new byte[] {
                        (byte) (newPassword >> 24),
                        (byte) (newPassword >> 16),
                        (byte) (newPassword >> 8),
                        (byte) (newPassword >> 0)
                };

		// In the C1G2 reserved bank the access password occupies bytes 4 to 7, after the kill
		// password.
		writeTag(epc, UgiRfidConfiguration.MemoryBank.Reserved, 4, bytes, null /*previousData*/, oldPassword, completion);
	}

	/**
	 * Set the tag kill password.
	 *
	 * @param epc			The EPC to act upon, this specifies which tag to act upon.
	 * @param oldPassword 	The current password needed by the tag to modify it.
	 * @param newPassword	The new kill password.
	 * @param completion 	The completion callback.
	 */
	public void setTagKillPassword(UgiEpc epc, int oldPassword, int newPassword,
								   TagAccessCompletion completion) {
        byte [] bytes =
                new byte[] {
                        (byte) (newPassword >> 24),
                        (byte) (newPassword >> 16),
                        (byte) (newPassword >> 8),
                        (byte) (newPassword >> 0)
                };

		// The kill password occupies bytes 0 to 3 of the C1G2 reserved bank.
		writeTag(epc, UgiRfidConfiguration.MemoryBank.Reserved, 0, bytes, null /*previousData*/, oldPassword, completion);
	}

	/**
	 * Lock/Unlock a tag's memory banks.
	 *
	 * @param epc			The EPC to perform the operation on, this specifies which tag to act upon.
	 * @param maskAndAction	See {@link LockUnlockMaskAndAction LockUnlockMaskAndAction} help for details.
	 * @param password		The password to use.
	 * @param completion	The completion callback.
	 */
	public void lockUnlockTag(UgiEpc epc, int maskAndAction, int password,
							  TagAccessCompletion completion) {
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: locking/unlocking tag: " + epc + ", maskAndAction: " + maskAndAction);
		}
		if (completion != null) {
			accessTagCompletions.put(epc, completion);
		}
		Jni.InventoryLockUnlockTag(inventoryData, epc.toBytes(), maskAndAction, password, this);
	}

	/**
	 * Read from a tag.
	 *
	 * @param targetEpc      The EPC to perform the operation on, this specifies which tag to act upon.
	 * @param memoryBank     An enumeration value (see {@link UgiRfidConfiguration.MemoryBank})
	 * @param byteOffset     The number of bytes to skip before starting the read operation.
	 * @param minReadBytes   The minimum number of bytes to read
	 * @param maxReadBytes   The maximum number of bytes to read
	 * @param completion     The completion callback.
	 */
	public void readTag(UgiEpc targetEpc, UgiRfidConfiguration.MemoryBank memoryBank,
						int byteOffset, int minReadBytes, int maxReadBytes,
						TagReadCompletion completion) {
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: reading tag: " + targetEpc + ", memoryBank: " + memoryBank +
					", offset: " + byteOffset + ", numBytes: " + minReadBytes + "-" + maxReadBytes);
		}
		// Unlike programTag, a null completion is stored here too. It replaces any pending read
		// completion for this EPC, and the callback then skips it.
		readTagCompletions.put(targetEpc, completion);


		Jni.InventoryReadTag(inventoryData, targetEpc.toBytes(), memoryBank.getInternalCode(),
				byteOffset, minReadBytes, maxReadBytes, this);
	}

	/**
	 * Called by JNI for a read tag operation.
	 */
	void inventoryTagReadCallback(byte[] rawEpc, byte[] readData, int result) {
		TagAccessReturnValues returnValue = TagAccessReturnValues.TABLE[result];
		if (this == ugi.getActiveInventory()) {
			UgiEpc epc = new UgiEpc(rawEpc);
			final UgiTag tag = tagsByEpc.get(epc);
			if (returnValue == TagAccessReturnValues.OK) {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					Jni.log("INVENTORY: tag read successfully: " + tag);
				}
			} else {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					Jni.log("INVENTORY: tag read failed: " + tag);
				}
			}

			TagReadCompletion completion = readTagCompletions.remove(epc);
			if (completion != null) {
				completion.exec(tag, readData, returnValue);
			}
		}
	}

	/**
	 * Send a custom RFID command to a tag.
	 *
	 * @param epc					The EPC to act upon, this specifies which tag to act upon.
	 * @param command				The command byte array.
	 * @param commandBits			The number of valid bits to use from the command array.
	 * @param expectedNoHeaderBit	The expected response length in bits.
	 * @param expectedWithHeaderBit The expected response length in bits including the header bit.
	 * @param receiveTimeoutUsec	How long to wait for the response, in microseconds.
	 * @param completion			The completion callback.
	 */
	public void customCommandToTag(UgiEpc epc, byte [] command, int commandBits,
								   int expectedNoHeaderBit, int expectedWithHeaderBit, int receiveTimeoutUsec,
								   TagCustomCommandCompletion completion) {
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: custom command to tag: " + epc + ", " + commandBits + " command bits: " +
					Util.byteArrayToString(command) + ", respNoHdr: " + expectedNoHeaderBit +
					", respWithHdr: " + expectedWithHeaderBit + ", timeout: " + receiveTimeoutUsec);
		}
		// A null completion is stored as well, replacing any pending custom command completion for
		// this EPC.
		customCommandCompletions.put(epc, completion);

		Jni.InventoryCustomCommandTag(inventoryData, epc.toBytes(), commandBits, command,
				expectedNoHeaderBit, expectedWithHeaderBit, receiveTimeoutUsec, this);
	}

	void inventoryCustomCommandCallback(byte[] rawEpc, boolean headerBit, byte[] response, int result) {
		TagAccessReturnValues returnValue = TagAccessReturnValues.TABLE[result];
		if (this == ugi.getActiveInventory()) {
			UgiEpc epc = new UgiEpc(rawEpc);
			final UgiTag tag = tagsByEpc.get(epc);
			if (returnValue == TagAccessReturnValues.OK) {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					Jni.log("INVENTORY: tag custom command sucess: " + tag);
				}
			} else {
				if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
					Jni.log("INVENTORY: tag custom command failed: " + tag);
				}
			}

			TagCustomCommandCompletion completion = customCommandCompletions.remove(epc);
			if (completion != null) {
				completion.exec(tag, headerBit, response, returnValue);
			}
		}
	}

	/**
	 * Try to set a new transmission power level for the antenna while scanning.
	 *
	 * @param powerLevel		The desired power level
	 * @param min   			The minimum power level allowed
	 * @param max    			The maximum power level allowed
	 * @param completion		The completion callback.
	 */
	public void changePower(double powerLevel, double min, double max,
							ChangePowerCompletion completion) {
		if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
			Jni.log("INVENTORY: change power: " + powerLevel + "/" + min + "/" + max);
		}
		// This is a single static slot shared by all inventories. A second change request replaces
		// the pending completion of the first.
		changePowerCompletion = completion;
		Jni.InventoryChangePower(inventoryData, powerLevel, min, max, this);
	}

	/**
	 * Called by the JNI when the change power callback is finished.
	 *
	 * @param status         Whether the power change was successful or not.
	 */
	void inventoryChangePower(boolean status) {
		// The completion is not called once this inventory is no longer active.
		if (this == ugi.getActiveInventory() && changePowerCompletion != null) {
			if ((Ugi.loggingStatus & Ugi.LoggingTypes.INVENTORY) != 0) {
				Jni.log("INVENTORY: change power, success = " + status);
			}
			changePowerCompletion.exec(status);
		}
	}
}
