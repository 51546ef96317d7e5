/*
 * Connects to a paired Bluetooth printer found by name, then sends it text and paper-feed
 * commands. The constructor resolves the address on the calling thread, so adapter and pairing
 * errors are thrown right away. It then opens an RFCOMM socket on a background thread, wraps its
 * streams in a ProtocolAdapter and a Printer, sets ConnectionStatus back to Idle and notifies the
 * listener. The printer, protocolAdapter and socket fields are shared between that thread and
 * callers. Until the printer is built, isConnected is false and print calls throw PrintException.
 */
package com.tellalix.cardeasemobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.datecs.api.printer.Printer;
import com.datecs.api.printer.ProtocolAdapter;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

//Opens a connection to a bluetooth printer device
class BluetoothPrinterConnection implements PrinterDevice
{
    /**
     * Set by the background thread during connection and cleared by disconnect; a null printer
     * means not connected.
     */
    private ProtocolAdapter protocolAdapter;
    private Printer printer;
    private BluetoothSocket socket;

    BluetoothPrinterConnection(final IPrinterConnectionListener listener, String connectionInfo) throws BluetoothConnectionException
    {
        final String address = findDeviceAddress(connectionInfo);

        // Returns while still Connecting; both the success and the failure path later reset the
        // state to Idle before calling the listener.
        ConnectionStatus.setState(ConnectionState.Connecting);

        //open the connection on a background thread
        new Thread()
        {
            @Override
            public void run()
            {
                BluetoothAdapter bluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();

                //cancel discovery when connecting
                bluetoothAdapter.cancelDiscovery();

                try
                {
                    UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                    //Open bluetooth connection to port serial port profile
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                    socket = device.createRfcommSocketToServiceRecord( SPP_UUID );

                    // Blocking connect, which is why all of this runs off the caller's thread.
                    socket.connect();

                    protocolAdapter = new ProtocolAdapter(socket.getInputStream(), socket.getOutputStream());
                    // When the adapter reports its protocol enabled, printer traffic goes through
                    // channel 1; otherwise the Printer uses the raw socket streams directly.
                    if (protocolAdapter.isProtocolEnabled())
                    {
                        ProtocolAdapter.Channel channel = protocolAdapter.getChannel( 1 );
                        printer = new Printer(channel.getInputStream(), channel.getOutputStream());
                    }
                    else {
                        printer = new Printer(protocolAdapter.getRawInputStream(), protocolAdapter.getRawOutputStream());
                    }

                    ConnectionStatus.setState(ConnectionState.Idle);

                    if(listener != null) {
                        listener.connectionSuccessful();
                    }
                }
                catch(IOException e)
                {
                    // Releases whatever was opened before the failure, for example a socket that
                    // connected but whose streams then failed.
                    disconnect();
                    ConnectionStatus.setState(ConnectionState.Idle);

                    if(listener != null) {
                        listener.connectionFailed(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
                    }
                }
            }
        }.start();
    }

    //Locates the bluetooth address of the paired device with the given name
    private String findDeviceAddress(String deviceName) throws BluetoothConnectionException
    {
        boolean deviceFound = false;
        String address = null;

        BluetoothAdapter bluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.BluetoothNotSupported);
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.BluetoothNotEnabled);
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if(pairedDevices.size() > 0)
        {
            for(BluetoothDevice device : pairedDevices)
            {
                // Unnamed devices are skipped. If several paired devices share the name, the first
                // one met while iterating the set is used.
                if(device.getName() != null && device.getName().equals(deviceName))
                {
                    deviceFound = true;
                    address = device.getAddress(); // MAC address
                    break;
                }
            }
        }

        // An empty bonded set and a set with no matching name both end here with DeviceNotPaired.
        if(!deviceFound)
        {
            throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.DeviceNotPaired);
        }

        return address;
    }

    //Disconnects active connection to the printer (if any).
    @Override
    public void disconnect()
    {
        // Resources are released in reverse order of creation: printer, then protocol adapter,
        // then socket.
        if (printer != null) {
            printer.release();
            printer = null;
        }
        if (protocolAdapter != null) {
            protocolAdapter.release();
            protocolAdapter = null;
        }
        if (socket != null) {
            // The field is cleared before closing, so a repeated or concurrent disconnect does not
            // close the same socket again; close errors are ignored.
            BluetoothSocket closingSocket = socket;
            socket = null;
            try {
                closingSocket.close();
            }
            catch(IOException e) { }
        }
    }

    //print text to the printer followed by a new line
    @Override
    public void printText(String text) throws PrintException
    {
        // Null text is ignored without touching the connection.
        if(text == null) {
            return;
        }

        if (this.printer == null) {
            // Still called when the printer is missing, to release any adapter or socket left from
            // a partial connection.
            disconnect();
            throw new PrintException();
        }

        try {
            printer.printText(text);
            printer.printText("\n");
            // Output may stay buffered until flush; an IOException here also tears down the
            // connection, so later calls throw until a new connection is made.
            printer.flush();
        }
        catch (IOException e) {
            disconnect();
            throw new PrintException();
        }
    }

    //checks if a printer is connected
    @Override
    public boolean isConnected()
    {
        return (printer != null) ;
    }

    //Feed printer paper out to be torn off
    @Override
    public void feedPaper() throws PrintException
    {
        // Same guard as printText: no printer means PrintException after cleanup.
        if (this.printer == null) {
            disconnect();
            throw new PrintException();
        }

        try {
            printer.feedPaper(110);
            printer.flush();
        }
        catch (IOException e) {
            disconnect();
            throw new PrintException();
        }
    }
}
