package com.ralmerel.pdqute;

import java.io.ByteArrayOutputStream;

/**
 * Printer command bytes in the order they are added.
 */
public class CommandDataList {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void add(byte[] data) {
		bytes.write(data, 0, data.length);
	}

	public void add(int... data) {
		for(int b : data) {
			bytes.write(b);
		}
	}

	public byte[] getByteArray() {
		return bytes.toByteArray();
	}
}
