package com.ralmerel.pdqute;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app: it hands out the client of the back end named by the settings.
 */
public class PDQuteAppCommon extends Application {
	/** Setting: the back end's base URL, ending in "/". */
	public static final String PREF_API_URL = "api_url";
	public static final String DEFAULT_API_URL = "http://localhost:8080/";

	public static PDQuteAppCommon getApplication(Context context) {
		return (PDQuteAppCommon)context.getApplicationContext();
	}

	public PDQuteApi getApi() {
		return new PDQuteApi(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_API_URL, DEFAULT_API_URL));
	}
}
