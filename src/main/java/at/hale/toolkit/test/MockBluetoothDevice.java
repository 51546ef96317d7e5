/*
 * Simulates a Bluetooth device for tests. It stores the wanted device state (firmware age, power,
 * taxi status, stored trip, printer charset, echo, paper) and copies it into each
 * MockBluetoothSocket it creates. Each setter updates its field and also forwards the value to the
 * socket made most recently, so a change applies now and to later sockets. As the echo and power
 * listener, it writes changes made through the mocked stream back into its own fields.
 */
package at.hale.toolkit.test;

import android.os.Parcel;
import android.os.Parcelable;

import at.hale.toolkit.BluetoothDeviceProvider;
import at.hale.toolkit.BluetoothSocketProvider;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.io.IOException;
import java.util.UUID;

public class MockBluetoothDevice implements BluetoothDeviceProvider,
        Parcelable, MockInputStream.OnEchoChangeListener,
        MockInputStream.OnPowerChangeListener {

    /**
     * Rebuilds a device from a parcel. Only the address and failSocketConnection are carried, so
     * every other setting returns to its default on the receiving side. The reads must follow
     * writeToParcel's order: the string first, then the int.
     */
    public static final Parcelable.Creator<MockBluetoothDevice> CREATOR = new Parcelable.Creator<MockBluetoothDevice>() {

        @Override
        public MockBluetoothDevice createFromParcel(Parcel in) {
            MockBluetoothDevice device = new MockBluetoothDevice(in.readString());
            device.failSocketConnection = in.readInt() == 1;

            return device;
        }

        @Override
        public MockBluetoothDevice[] newArray(int size) {
            return new MockBluetoothDevice[size];
        }
    };
    /**
     * When true, both socket factory methods throw IOException before building anything, so
     * mSocket keeps its previous value.
     */
    public boolean failSocketConnection = false;
    private boolean mHasOldFirmware = true;
    private String mPower = "4";
    private boolean mEcho = false;
    /**
     * Null means no trip was set, and new sockets keep the stream's own default.
     */
    private String mStoredTrip;
    private String mPrinterCharset;
    private boolean mOutOfPaper = false;
    private HaleDevice.Status mStatus = HaleDevice.Status.FOR_HIRE;
    private final String mAddress;
    /**
     * Socket from the latest factory call, null until the first one. Setters forward only here, so
     * an earlier socket no longer gets updates.
     */
    private MockBluetoothSocket mSocket;

    public MockBluetoothDevice(final String address) {
        mAddress = address;
        Log.d("Bluetooth device with address \"%s\" created.", address);
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public BluetoothSocketProvider createRfcommSocketToServiceRecord(
            UUID secureUUID) throws IOException {
        if (failSocketConnection) {
            throw new IOException("Simulated connection failure on secure socket.");
        }

        Log.d("RF communication socket for bluetooth device \"%s\" with %s firmware created.",
                mAddress, (mHasOldFirmware ? "old" : "new"));
        // The device passes itself as both listeners. An echo switched off or a power set through
        // the stream is therefore written back into mEcho and mPower and carries over into the
        // next socket.
        mSocket = new MockBluetoothSocket(this, this);
        mSocket.setOldFirmware(mHasOldFirmware);
        mSocket.setPower(mPower);
        mSocket.setTaxiStatus(mStatus);

        // Null fields are skipped, so the stream's defaults stay in place.
        if (mStoredTrip != null) {
            mSocket.setStoredTrip(mStoredTrip);
        }

        if (mPrinterCharset != null) {
            mSocket.setPrinterCharset(mPrinterCharset);
        }

        mSocket.setEcho(mEcho);
        mSocket.setOutOfPaper(mOutOfPaper);

        return mSocket;
    }

    @Override
    public BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(
            UUID insecureUUID) throws IOException {
        if (failSocketConnection) {
            throw new IOException("Simulated connection failure on insecure socket.");
        }

        Log.d("Insecure RF communication socket for bluetooth device \"%s\" with %s firmware created.",
                mAddress, (mHasOldFirmware ? "old" : "new"));
        // Builds the socket the same way as the secure variant; neither method uses its UUID
        // argument.
        mSocket = new MockBluetoothSocket(this, this);
        mSocket.setOldFirmware(mHasOldFirmware);
        mSocket.setPower(mPower);
        mSocket.setTaxiStatus(mStatus);

        if (mStoredTrip != null) {
            mSocket.setStoredTrip(mStoredTrip);
        }

        if (mPrinterCharset != null) {
            mSocket.setPrinterCharset(mPrinterCharset);
        }

        mSocket.setEcho(mEcho);
        mSocket.setOutOfPaper(mOutOfPaper);

        return mSocket;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        // The boolean is written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(failSocketConnection ? 1 : 0);
    }

    public void setOldFirmware(boolean newValue) {
        mHasOldFirmware = newValue;
        if (mSocket != null) {
            mSocket.setOldFirmware(newValue);
        }
    }

    @Override
    public void onPowerChange(final String newPower) {
        // Only stores the value. The reporting stream already holds it, and it reaches later
        // sockets through createRfcomm…
        mPower = newPower;
    }

    public void setTaxiStatus(HaleDevice.Status status) {
        mStatus = status;

        if (mSocket != null) {
            mSocket.setTaxiStatus(status);
        }
    }

    /**
     * With no socket yet, the data is dropped, not kept for a later socket.
     */
    public void mockData(final String raw) {
        if (mSocket != null) {
            mSocket.mockData(raw);
        }
    }

    public void setStoredTrip(final String storedTrip) {
        mStoredTrip = storedTrip;

        if (mSocket != null) {
            mSocket.setStoredTrip(storedTrip);
        }
    }

    public void setPrinterCharset(final String charset) {
        mPrinterCharset = charset;

        if (mSocket != null) {
            mSocket.setPrinterCharset(charset);
        }
    }

    public void setEcho(boolean echo) {
        mEcho = echo;

        if (mSocket != null) {
            mSocket.setEcho(echo);
        }
    }

    @Override
    public void onEchoChange(boolean echo) {
        mEcho = echo;
    }

    public void setOutOfPaper(boolean outOfPaper) {
        mOutOfPaper = outOfPaper;
        if (mSocket != null) {
            mSocket.setOutOfPaper(outOfPaper);
        }
    }
}
