package com.ralmerel.pdqute;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The receipt printer named by the settings.
 */
public class PrinterSetting {
	/** Setting: the printer's port, "TCP:host" or "TCP:host:port". */
	public static final String PREF_PORT_NAME = "printer_port_name";
	public static final String PREF_PRINTER_TYPE = "printer_type";

	private final SharedPreferences settings;

	public PrinterSetting(Context context) {
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPortName() {
		return settings.getString(PREF_PORT_NAME, "TCP:localhost");
	}

	public String getPrinterType() {
		return settings.getString(PREF_PRINTER_TYPE, "Star");
	}
}
