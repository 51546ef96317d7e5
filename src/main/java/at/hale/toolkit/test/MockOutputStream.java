package at.hale.toolkit.test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * The simulated socket's output stream: each write becomes one command on the queue that
 * {@link MockInputStream} answers.
 */
public class MockOutputStream extends OutputStream {
    private final LinkedList<String> mCommandQueue;

    public MockOutputStream(final LinkedList<String> queue) {
        mCommandQueue = queue;
    }

    @Override
    public void write(int oneByte) {
        write(new byte[]{(byte) oneByte}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
        mCommandQueue.add(new String(buffer, offset, count, StandardCharsets.ISO_8859_1));
    }
}
