package com.ralmerel.pdqute.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.Logger;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.test.MockBluetoothDevice;

/**
 * Prints on the taximeter's printer, reached through the taximeter toolkit, and tells the app by
 * the local broadcast "bt_device_event".
 */
public class HaleService extends Service {
	public static final String EVENT = "bt_device_event";
	public static final String EXTRA_EVENT_TYPE = "com.ralmerel.pdqute.service.event.type";
	public static final String EVENT_PRINT = "print";
	/** Setting: the taximeter's Bluetooth address. */
	public static final String PREF_TAXIMETER_ADDRESS = "taximeter_address";

	private final IBinder binder = new HaleServiceBinder();

	public class HaleServiceBinder extends Binder {
		public HaleService getService() {
			return HaleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Sends the text to the taximeter's printer off the main thread, then broadcasts the print
	 * event.
	 */
	public void print(final String text) {
		final String address = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PREF_TAXIMETER_ADDRESS, "00:00:00:00:00:00");

		Tasks.executeInBackground(this, new BackgroundWork<Void>() {
			@Override
			public Void doInBackground() throws Exception {
				HaleDevice device = new HaleDevice(new MockBluetoothDevice(address));
				device.connect();
				try {
					device.print(text);
				} finally {
					device.disconnect();
				}
				return null;
			}
		}, new Completion<Void>() {
			@Override
			public void onSuccess(Context context, Void result) {
				LocalBroadcastManager.getInstance(context)
						.sendBroadcast(new Intent(EVENT).putExtra(EXTRA_EVENT_TYPE, EVENT_PRINT));
			}

			@Override
			public void onError(Context context, Exception e) {
				Logger.logError("taximeter print", e);
			}
		});
	}
}
