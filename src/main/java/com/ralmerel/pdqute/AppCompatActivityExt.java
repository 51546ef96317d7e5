package com.ralmerel.pdqute;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralmerel.pdqute.db.DaoConfig;

/**
 * Base of the app's screens: view helpers, the app's style, the progress dialog, the settings,
 * the database and the back end.
 */
public class AppCompatActivityExt extends Activity {
	/** Setting: whether receipts print on the taximeter's printer. */
	public static final String PREF_USES_TAXIMETER = "uses_taximeter";

	private ProgressDialog progressDialog;
	private SQLiteDatabase db;

	@Override
	protected void onDestroy() {
		showProgress(false);
		if(db != null) {
			db.close();
			db = null;
		}
		super.onDestroy();
	}

	protected void setTextView(int id, String text) {
		((TextView)findViewById(id)).setText(text);
	}

	protected void setOnClick(int id, View.OnClickListener listener) {
		findViewById(id).setOnClickListener(listener);
	}

	/**
	 * Gives the screen's buttons the app's colours.
	 */
	protected void initStyle() {
		style(findViewById(android.R.id.content));
	}

	private void style(View view) {
		if(view instanceof Button) {
			view.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.button)));
			((Button)view).setTextColor(getColor(R.color.button_text));
		} else if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for(int i = 0; i < group.getChildCount(); i++) {
				style(group.getChildAt(i));
			}
		}
	}

	protected void showProgress(boolean show) {
		if(show && progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
		} else if(!show && progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected boolean usesTaximeter() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_USES_TAXIMETER, false);
	}

	protected SQLiteDatabase getDb() {
		if(db == null) {
			db = openOrCreateDatabase(DaoConfig.DATABASE, MODE_PRIVATE, null);
			db.execSQL(DaoConfig.CREATE_TABLE);
		}
		return db;
	}

	protected PDQuteApi getApi() {
		return PDQuteAppCommon.getApplication(this).getApi();
	}
}
