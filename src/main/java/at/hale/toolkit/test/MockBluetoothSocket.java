/*
 * Fake Bluetooth socket that owns one command queue and hands it to both a MockInputStream and a
 * MockOutputStream, so both streams work on the same pending commands. Being connected is only a
 * flag that connect and close toggle; the streams stay reachable either way. The remaining setters
 * pass device state straight to the input stream.
 */
package at.hale.toolkit.test;

import at.hale.toolkit.BluetoothSocketProvider;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class MockBluetoothSocket implements BluetoothSocketProvider {
    /**
     * Shared with both streams. The input stream answers the entries and removes them from the
     * head.
     */
    private final LinkedList<String> mCommandQueue = new LinkedList<String>();

    private final MockInputStream mInputStream;
    private final MockOutputStream mOutputStream;

    /**
     * Starts false and does not gate access to the streams.
     */
    private boolean mConnected = false;

    public MockBluetoothSocket(final MockInputStream.OnEchoChangeListener echoListener, final MockInputStream.OnPowerChangeListener powerListener) {
        mInputStream = new MockInputStream(mCommandQueue);
        mInputStream.echoListener = echoListener;
        mInputStream.powerListener = powerListener;
        mOutputStream = new MockOutputStream(mCommandQueue);
    }

    @Override
    public void connect() throws IOException {
        Log.d("Bluetooth socket connected.");
        mConnected = true;
    }

    @Override
    public boolean isConnected() {
        Log.d("Bluetooth socket connection check: " + (mConnected ? "connected" : "disconnected"));
        return mConnected;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return mInputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mOutputStream;
    }

    @Override
    public void close() throws IOException {
        Log.d("Bluetooth socket closed.");
        mConnected = false;
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable t) {
            // ignore
        }
        
        // Drops the stream's reference back to the echo listener once the socket is collected.
        mInputStream.echoListener = null;
    }
    
    public void setOldFirmware(boolean newValue) {
        mInputStream.setOldFirmware(newValue);
    }

    public void setPower(final String newPower) {
        mInputStream.setPower(newPower);
    }

    public void setTaxiStatus(final HaleDevice.Status status) {
        mInputStream.setTaxiStatus(status);
    }

    /**
     * rawData is overwritten, not queued. If mockData runs twice before the first marker is read,
     * both markers answer with the latest string. The SEND_DATA marker makes the following reads
     * return rawData.
     */
    public void mockData(final String raw) {
        Log.d("Send \"%s\".", raw.replaceAll("", "."));
        mInputStream.rawData = raw;
        mCommandQueue.add(MockInputStream.SEND_DATA);
    }

    public void setStoredTrip(final String storedTrip) {
        mInputStream.setStoredTrip(storedTrip);
    }

    public void setPrinterCharset(final String charset) {
        mInputStream.setPrinterCharset(charset);
    }

    public void setEcho(boolean echo) {
        mInputStream.setEcho(echo);
    }

    public void setOutOfPaper(boolean outOfPaper) {
        mInputStream.setOutOfPaper(outOfPaper);
    }
}
