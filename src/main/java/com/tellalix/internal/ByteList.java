package com.tellalix.internal;

import java.io.ByteArrayOutputStream;

/**
 * A growing list of bytes.
 */
public class ByteList {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void add(byte[] buffer, int offset, int count) {
        bytes.write(buffer, offset, count);
    }

    public byte[] toArray() {
        return bytes.toByteArray();
    }
}
