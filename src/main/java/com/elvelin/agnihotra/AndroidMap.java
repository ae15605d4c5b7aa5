/*
 * Moves map picks onto the main thread: onPick may be called from any thread and posts a runnable
 * that records the coordinates. Unless the host activity is finishing or destroyed, that runnable
 * also calls the listener.
 */
package com.elvelin.agnihotra;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Receives a picked map position and hands it to a {@link PickListener}
 * on the main thread.
 */
public class AndroidMap {

	/** Whatever the host does with a new pick. */
	public interface PickListener {
		void onMapPick(double lat, double lon);
	}

	private final Activity host;
	private final PickListener listener;
	private final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * Both fields stay 0.0 until the first posted pick runs. They are written only on the main
	 * thread, so the getters reflect a pick only after its runnable has run.
	 */
	private double pickedLat = 0.0;
	private double pickedLon = 0.0;

	public AndroidMap(Activity host, PickListener listener) {
		this.host = host;
		this.listener = listener;
	}

	/** Stores the pick and passes it on, both on the main thread. */
	public void onPick(final double lat, final double lon) {
		ui.post(new Runnable() {
			@Override public void run() {
				pickedLat = lat;
				pickedLon = lon;
				// A pick during teardown is not passed on.
				if (host.isFinishing() || host.isDestroyed()) return;
				if (listener != null) listener.onMapPick(lat, lon);
			}
		});
	}

	public double getPickedLat() { return pickedLat; }
	public double getPickedLon() { return pickedLon; }
}
