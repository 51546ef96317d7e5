package com.ralmerel.pdqute;

/**
 * Given the receipt's header and footer images, either of which may be null.
 */
public interface OnImagesResult {
	void onImagesResult(boolean success, byte[] headerImage, byte[] footerImage);
}
