/*
 * Runs the library from one activity. onCreate makes the process-wide Ugi once and listens for its
 * connection states, and onResume opens the connection. The first CONNECTED seen with no inventory
 * running starts a TID-reading inventory, and every tag it finds is printed. The Ugi is static, so
 * the host run can still close and release it after the activity is destroyed.
 */
package com.nordalio.example;

import android.os.Bundle;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiActivity;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiInventoryDelegate;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.Util;

/**
 * An app's activity: it creates the Ugi with the default configuration UI, opens the connection
 * when resumed, reads tags once connected, and prints the connection states and the tags found.
 */
public class ExampleActivity extends UgiActivity implements Ugi.ConnectionStateListener,
		UgiInventoryDelegate, UgiInventoryDelegate.InventoryTagFoundListener {
	/** The inventory type the reader calls "Read TID", which reads each tag's TID too. */
	private static final int READ_TID = 4;

	static Ugi ugi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_DeviceDefault);
		// The Ugi is created only once per process, so a recreated activity reuses it and the
		// listener is not added a second time.
		if (ugi == null) {
			ugi = Ugi.createSingleton(getApplicationContext());
			ugi.addConnectionStateListener(this);
		}
		// The Ugi is created before the base onCreate runs, so getUgi() already returns it during
		// the base class's setup.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ugi.openConnection();
	}

	@Override
	public void connectionStateChanged(Ugi.ConnectionStates state) {
		System.out.println(state);
		// CONNECTED can arrive again after each reconnect; the null check keeps a second inventory
		// from starting while one runs.
		if (state == Ugi.ConnectionStates.CONNECTED && ugi.getActiveInventory() == null) {
			// Passing this as the delegate works because the activity also implements
			// InventoryTagFoundListener, which the inventory looks for with instanceof.
			ugi.startInventory(this, UgiRfidConfiguration.forInventoryType(READ_TID));
		}
	}

	@Override
	public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReadData) {
		System.out.println("TAG " + tag.getEpc() + " TID " + Util.byteArrayToString(tag.getTidBytes())
				+ " visible=" + tag.getTagReadState().isVisible() + " reads=" + tag.getTagReadState().getTotalReads());
	}

	@Override
	public boolean ugiShouldHandleRotation() {
		return true;
	}

	@Override
	public Ugi getUgi() {
		return ugi;
	}
}
