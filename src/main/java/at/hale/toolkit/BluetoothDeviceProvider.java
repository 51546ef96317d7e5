package at.hale.toolkit;

import java.io.IOException;
import java.util.UUID;

/**
 * A Bluetooth device the toolkit can open sockets to: a real device or a simulated one.
 */
public interface BluetoothDeviceProvider {
    String getAddress();

    BluetoothSocketProvider createRfcommSocketToServiceRecord(UUID secureUUID) throws IOException;

    BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(UUID insecureUUID) throws IOException;
}
