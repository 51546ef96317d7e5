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

    public static final Parcelable.Creator<MockBluetoothDevice> CREATOR = new Parcelable.Creator<MockBluetoothDevice>() {

        @Override
        public MockBluetoothDevice createFromParcel(Parcel in) {
            MockBluetoothDevice mbd = new MockBluetoothDevice(in.readString());
            mbd.failSocketConnection = in.readInt() == 1;

            return mbd;
        }

        @Override
        public MockBluetoothDevice[] newArray(int size) {
            return new MockBluetoothDevice[size];
        }
    };
    public boolean failSocketConnection = false;
    private boolean mHasOldFirmware = true;
    private String mPower = "4";
    private boolean mEcho = false;
    private String mStoredTrip;
    private String mPrinterCharset;
    private boolean mOutOfPaper = false;
    private HaleDevice.Status mStatus = HaleDevice.Status.FOR_HIRE;
    private final String mAddress;
    private MockBluetoothSocket mMbs;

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

        Log.d("RF communcation socket for bluetooth device \"%s\" with %s firmware created.",
                mAddress, (mHasOldFirmware ? "old" : "new"));
        mMbs = new MockBluetoothSocket(this, this);
        mMbs.setOldFirmware(mHasOldFirmware);
        mMbs.setPower(mPower);
        mMbs.setTaxiStatus(mStatus);

        if (mStoredTrip != null) {
            mMbs.setStoredTrip(mStoredTrip);
        }

        if (mPrinterCharset != null) {
            mMbs.setPrinterCharset(mPrinterCharset);
        }

        mMbs.setEcho(mEcho);
        mMbs.setOutOfPaper(mOutOfPaper);

        return mMbs;
    }

    @Override
    public BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(
            UUID insecureUUID) throws IOException {
        if (failSocketConnection) {
            throw new IOException("Simulated connection failure on insecure socket.");
        }

        Log.d("Insecure RF communcation socket for bluetooth device \"%s\" with %s firmware created.",
                mAddress, (mHasOldFirmware ? "old" : "new"));
        mMbs = new MockBluetoothSocket(this, this);
        mMbs.setOldFirmware(mHasOldFirmware);
        mMbs.setPower(mPower);
        mMbs.setTaxiStatus(mStatus);

        if (mStoredTrip != null) {
            mMbs.setStoredTrip(mStoredTrip);
        }

        if (mPrinterCharset != null) {
            mMbs.setPrinterCharset(mPrinterCharset);
        }

        mMbs.setEcho(mEcho);
        mMbs.setOutOfPaper(mOutOfPaper);

        return mMbs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeInt(failSocketConnection ? 1 : 0);
    }

    public void setOldFirmware(boolean newValue) {
        mHasOldFirmware = newValue;
        if (mMbs != null) {
            mMbs.setOldFirmware(newValue);
        }
    }

    @Override
    public void onPowerChange(final String newPower) {
        mPower = newPower;
    }

    public void setTaxiStatus(HaleDevice.Status status) {
        mStatus = status;

        if (mMbs != null) {
            mMbs.setTaxiStatus(status);
        }
    }

    public void mockData(final String raw) {
        if (mMbs != null) {
            mMbs.mockData(raw);
        }
    }

    public void setStoredTrip(final String storedTrip) {
        mStoredTrip = storedTrip;

        if (mMbs != null) {
            mMbs.setStoredTrip(storedTrip);
        }
    }

    public void setPrinterCharset(final String charset) {
        mPrinterCharset = charset;

        if (mMbs != null) {
            mMbs.setPrinterCharset(charset);
        }
    }

    public void setEcho(boolean echo) {
        mEcho = echo;

        if (mMbs != null) {
            mMbs.setEcho(echo);
        }
    }

    @Override
    public void onEchoChange(boolean echo) {
        mEcho = echo;
    }

    public void setOutOfPaper(boolean is) {
        mOutOfPaper = is;
        if (mMbs != null) {
            mMbs.setOutOfPaper(is);
        }
    }
}
