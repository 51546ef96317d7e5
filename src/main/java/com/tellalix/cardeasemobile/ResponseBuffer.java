package com.tellalix.cardeasemobile;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of a response as they are read.
 */
class ResponseBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    void append(byte[] buffer, int offset, int count) {
        bytes.write(buffer, offset, count);
    }

    int length() {
        return bytes.size();
    }

    byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
