package com.ralmerel.pdqute;

/**
 * Told how a dialog that asks for a value was closed, and the value.
 */
public interface OnDialogQueryResult {
	boolean OnDialogResult(boolean success, String extraValue);
}
