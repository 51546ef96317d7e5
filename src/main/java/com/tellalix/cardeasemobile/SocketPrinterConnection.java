package com.tellalix.cardeasemobile;

//Opens connection to a printer device through a PrinterSocket
class SocketPrinterConnection implements PrinterDevice
{
    private PrinterSocket connection;

    SocketPrinterConnection(final IPrinterConnectionListener listener, String connectionInfo) throws BluetoothConnectionException
    {
        ConnectionStatus.setState(ConnectionState.Connecting);

        // The connection result arrives through the callback, and the state returns to Idle
        // whatever the outcome. Later disconnects are not reported.
        connection = new PrinterSocket(connectionInfo, new ConnectionCallback() {
            @Override
            public void onConnectionResult(boolean result)
            {
                ConnectionStatus.setState(ConnectionState.Idle);

                if(listener != null) {
                    if (result)
                        listener.connectionSuccessful();
                    else
                        listener.connectionFailed(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
                }
            }

            @Override
            public void onDisconnected() { }
        });
    }

    //Disconnects active connection to the printer (if any).
    @Override
    public void disconnect()
    {
        connection.close();
    }

    //print text to the printer followed by a new line
    @Override
    public void printText(String text) throws PrintException
    {
        if(text == null) {
            return;
        }

        // Each char keeps only its low 8 bits: 'é' (U+00E9) becomes 0xE9 and '€' (U+20AC) becomes
        // 0xAC. An empty string sends a lone newline.
        char[] chars = text.toCharArray();
        byte[] bytes = new byte[chars.length + 1];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte)chars[i];
        }
        bytes[chars.length] = '\n';

        connection.write(bytes);
    }

    //checks if a printer is connected
    @Override
    public boolean isConnected()
    {
        return connection.isConnected();
    }

    //Feed printer paper out to be torn off
    @Override
    public void feedPaper() throws PrintException
    {
        byte[] feed = new byte[3];

        feed[0] = 0x1B; //ESC
        feed[1] = 0x4A; //Feed
        // -1 is stored as 0xFF, which is 255, the largest count one byte allows.
        feed[2] = -1; //Pixels to feed

        connection.write(feed);
    }
}
