package at.hale.toolkit.test;

import at.hale.toolkit.BluetoothSocketProvider;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class MockBluetoothSocket implements BluetoothSocketProvider {
    private final LinkedList<String> sCommandQueue = new LinkedList<String>();

    private final MockInputStream sMis;
    private final MockOutputStream sMos;

    private boolean mConnected = false;

    public MockBluetoothSocket(final MockInputStream.OnEchoChangeListener elistener, final MockInputStream.OnPowerChangeListener pListener) {
        sMis = new MockInputStream(sCommandQueue);
        sMis.elistener = elistener;
        sMis.pListener = pListener;
        sMos = new MockOutputStream(sCommandQueue);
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
        return sMis;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return sMos;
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
        
        sMis.elistener = null;
    }
    
    public void setOldFirmware(boolean newValue) {
        sMis.setOldFirmware(newValue);
    }

    public void setPower(final String newPower) {
        sMis.setPower(newPower);
    }

    public void setTaxiStatus(final HaleDevice.Status status) {
        sMis.setTaxiStatus(status);
    }

    public void mockData(final String raw) {
        Log.d("Send \"%s\".", raw.replaceAll("", "."));
        sMis.rawData = raw;
        sCommandQueue.add(MockInputStream.SEND_DATA);
    }

    public void setStoredTrip(final String storedTrip) {
        sMis.setStoredTrip(storedTrip);
    }

    public void setPrinterCharset(final String charset) {
        sMis.setPrinterCharset(charset);
    }

    public void setEcho(boolean echo) {
        sMis.setEcho(echo);
    }

    public void setOutOfPaper(boolean is) {
        sMis.setOutOfPaper(is);
    }
}
