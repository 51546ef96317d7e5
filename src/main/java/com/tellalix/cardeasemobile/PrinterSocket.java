package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a network printer at "host:port", opened on a background thread.
 */
class PrinterSocket {
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final ConnectionCallback callback;
    private volatile Socket socket;

    PrinterSocket(final String connectionInfo, final ConnectionCallback callback) {
        this.callback = callback;

        new Thread() {
            @Override
            public void run() {
                int colon = connectionInfo.lastIndexOf(':');
                Socket newSocket = new Socket();
                try {
                    newSocket.connect(new InetSocketAddress(connectionInfo.substring(0, colon),
                            Integer.parseInt(connectionInfo.substring(colon + 1))), CONNECT_TIMEOUT_MS);
                    socket = newSocket;
                    callback.onConnectionResult(true);
                } catch (IOException | RuntimeException e) {
                    callback.onConnectionResult(false);
                }
            }
        }.start();
    }

    void write(byte[] bytes) throws PrintException {
        if (!isConnected()) {
            throw new PrintException();
        }

        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            close();
            throw new PrintException();
        }
    }

    boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    void close() {
        Socket closing = socket;
        socket = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                // already gone
            }
            callback.onDisconnected();
        }
    }
}
