package com.ralmerel.pdqute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

public class Utils {
	public static String formatCurrency(Double amount) {
		return NumberFormat.getCurrencyInstance().format(amount);
	}

	public static String formatCurrencyDecimalPlaces(Double amount, int decimalPlaces) {
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setMinimumFractionDigits(decimalPlaces);
		format.setMaximumFractionDigits(decimalPlaces);
		return format.format(amount);
	}

	/**
	 * Asks for an email address. OK answers (true, address), Cancel (false, null).
	 */
	public static void showEmailDialog(Activity activity, String message, int titleRes, final OnDialogQueryResult onResult) {
		final EditText emailField = new EditText(activity);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setMessage(message)
				.setView(emailField)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onResult.OnDialogResult(true, emailField.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onResult.OnDialogResult(false, null);
					}
				})
				.show();
	}

	public static void showMessageDialog(Activity activity, String message, int titleRes, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}

	public static boolean checkFileInternal(Context context, String name) {
		return new File(context.getFilesDir(), name).exists();
	}

	public static void saveFileInternal(Context context, byte[] data, String name) throws IOException {
		try(FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(data);
		}
	}

	/**
	 * The file's bytes, or null when it can't be read.
	 */
	public static byte[] loadFileInternal(Context context, String name) {
		try {
			return readFully(context.openFileInput(name));
		} catch(IOException e) {
			Logger.logError("load file", e);
			return null;
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	static byte[] readFully(InputStream in) throws IOException {
		try(InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = stream.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toByteArray();
		}
	}
}
