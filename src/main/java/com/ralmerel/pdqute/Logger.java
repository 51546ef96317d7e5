package com.ralmerel.pdqute;

import android.util.Log;

public class Logger {
	public static void logError(String tag, Exception e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
