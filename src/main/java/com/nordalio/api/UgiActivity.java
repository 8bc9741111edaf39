package com.nordalio.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * An abstract {@link Activity} that passes its lifecycle
 * events on to the app's Ugi instance.
 */
public abstract class UgiActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ugi is told only after super.onCreate has run; the other lifecycle hooks notify Ugi
		// before calling super.
		getUgi().activityOnCreate(this, this.ugiShouldHandleRotation());
	}

	public abstract boolean ugiShouldHandleRotation();

	@Override
	public void onDestroy() {
		getUgi().activityOnDestroy(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		getUgi().activityOnResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		getUgi().activityOnPause(this);
		super.onPause();
	}

	/**
	 * Provides access to the shared Ugi instance for the app.
	 * 
	 * @return Ugi instance for the app
	 */
	public abstract Ugi getUgi();
}
