package at.hale.toolkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A taximeter reached over Bluetooth, and the printer attached to it.
 */
public class HaleDevice {
    public enum Status {
        FOR_HIRE, HIRED, STOPPED, UNKNOWN
    }

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDeviceProvider mDevice;
    private BluetoothSocketProvider mSocket;

    public HaleDevice(final BluetoothDeviceProvider device) {
        mDevice = device;
    }

    public void connect() throws IOException {
        Log.d("Connecting to \"%s\".", mDevice.getAddress());
        mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        mSocket.connect();
    }

    /**
     * Sends the text to the taximeter's printer and reads what it has answered.
     */
    public void print(final String text) throws IOException {
        if (mSocket == null || !mSocket.isConnected()) {
            throw new IOException("Not connected.");
        }

        mSocket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        final InputStream in = mSocket.getInputStream();
        while (in.available() > 0) {
            in.read(); // the printer's answer carries nothing to keep
        }
    }

    public void disconnect() throws IOException {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }
}
