/*
 * Declares the events an inventory can report. A delegate receives an event only if it also
 * implements that nested interface, so one object can pick any mix, as ExampleActivity does with
 * tag-found alone.
 */
package com.nordalio.api;

/**
 * The delegate passed to {@link Ugi#startInventory(UgiInventoryDelegate, UgiRfidConfiguration)}.
 * It declares no methods itself: implement the nested listener interfaces for the events you need.
 * {@link UgiInventory} checks for each with instanceof.
 */
public interface UgiInventoryDelegate {

	/** The reader has started the inventory. */
	interface InventoryDidStartListener {
		void inventoryDidStart();
	}

	/** The inventory has stopped; result is 0 for a normal stop. */
	interface InventoryDidStopListener {
		void inventoryDidStop(int result);
	}

	/** Return true to leave a newly seen EPC out of this inventory. */
	interface InventoryFilterListener {
		boolean inventoryFilter(UgiEpc epc);
	}

	/** Called on the reader's thread before a tag is first reported; return true to leave it out. */
	interface InventoryFilterLowLevelListener {
		/**
		 * Gets the raw EPC bytes rather than a UgiEpc. Because it runs on the reader's thread, an
		 * implementation must not touch Android views, which only the main thread may change.
		 */
		boolean inventoryFilterLowLevel(byte[] epc);
	}

	/** A tag became visible or stopped being visible; firstFind is true on its first sighting. */
	interface InventoryTagChangedListener {
		void inventoryTagChanged(UgiTag tag, boolean firstFind);
	}

	/** Called every history interval of the configuration. */
	interface InventoryHistoryIntervalListener {
		void inventoryHistoryInterval();
	}

	/** A tag was found for the first time. */
	interface InventoryTagFoundListener {
		void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReadData);
	}

	/** A tag already found was read again, numFinds times since the last report. */
	interface InventoryTagSubsequentFindsListener {
		void inventoryTagSubsequentFinds(UgiTag tag, int numFinds, UgiInventory.DetailedPerReadData[] detailedPerReadData);
	}
}
