/*
 * Checks card scheme lookup, currency equality and round trips, the handling of compressed gateway
 * responses, and receipt printing over Bluetooth and over TCP under Robolectric. Printer
 * connections are opened through awaitConnection, which blocks until the listener is called and
 * then requires the shared connection status to be back at idle. The Bluetooth printer is a
 * shadowed bonded device, and its socket output is read from Robolectric's sink. The network
 * printer is a local receipt printer that leaves each job as a file in the temporary folder.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import stubs.ReceiptPrinter;

@RunWith(RobolectricTestRunner.class)
public class CardEaseMobileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsCardSchemes() {
        // Lookup by card number prefix; an unknown prefix or a non-digit character gives null.
        assertSame(CardSchemeID.Visa, CardSchemeID.fromBin("4111111111111111"));
        assertSame(CardSchemeID.MasterCard, CardSchemeID.fromBin("2221000000000009"));
        // inside Maestro's range, but excluded from it: Discover
        assertSame(CardSchemeID.Discover, CardSchemeID.fromBin("6011000000000004"));
        assertNull(CardSchemeID.fromBin("6759240000000000"));
        assertNull(CardSchemeID.fromBin("41x1111111111111"));

        // Lookup by application id works the same way, with null for an unknown id.
        assertSame(CardSchemeID.MasterCard, CardSchemeID.fromAid("A0000000041010"));
        assertSame(CardSchemeID.Maestro, CardSchemeID.fromAid("A0000000043060"));
        assertNull(CardSchemeID.fromAid("A0000009999999"));

        // Numeric scheme ids map both ways; an unknown id such as 13 gives null.
        assertSame(CardSchemeID.Interac, CardSchemeID.fromSchemeId(1241));
        assertEquals(1241, CardSchemeID.Interac.getCardSchemeID());
        assertNull(CardSchemeID.fromSchemeId(13));
    }

    @Test
    public void currencyPadsItsCodeAndSurvivesParcelAndSerialization() throws Exception {
        HashMap<String, String> keys = new HashMap<>();
        keys.put("numeric-code", "36");
        keys.put("symbol", "$");
        keys.put("char-code", "AUD");
        keys.put("exponent", "2");
        // Built from a key map holding numeric code "36"; the code is expected left-padded to
        // three digits, "036".
        Currency currency = new Currency(keys);
        assertEquals("036", currency.getNumericCode());
        assertEquals(new Currency("036", "$", "AUD", 2), currency);
        assertEquals(new Currency("036", "$", "AUD", 2).hashCode(), currency.hashCode());
        // The exponent takes part in equality, so the same currency with exponent 3 is unequal.
        assertFalse(currency.equals(new Currency("036", "$", "AUD", 3)));

        Parcel parcel = Parcel.obtain();
        currency.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before the written data can be read back.
        parcel.setDataPosition(0);
        assertEquals(currency, Currency.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(currency);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(currency, in.readObject());
        }
    }

    private static InputStream deflated(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Passing true as the nowrap argument writes raw deflate data with no zlib header or
        // checksum; this is the form the handler is expected to inflate.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void storesTheInflatedResponseInTheCache() throws Exception {
        ResponseFileHandler handler = new ResponseFileHandler(RuntimeEnvironment.getApplication());
        handler.readResponse(deflated("<Response><Result>Approved</Result></Response>"));

        // The handler keeps the file it wrote: it must sit in the app's cache directory with an
        // .xml suffix.
        File file = handler.responseFile;
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), file.getParentFile());
        assertTrue(file.getName().endsWith(".xml"));
        assertEquals("<Response><Result>Approved</Result></Response>", Files.readString(file.toPath()));
        handler.deleteResponseFile();
        assertFalse(file.exists());

        // An empty inflated body and bytes that are not deflate data must end in different
        // connection error codes.
        assertResponseFails(handler, deflated(""), CardEaseMobileErrorCode.ConnectionErrorCode.UnableToRetrieveResponse);
        assertResponseFails(handler, new ByteArrayInputStream(new byte[]{(byte) 0xff, 0x7f, 0x00}),
                CardEaseMobileErrorCode.ConnectionErrorCode.UnableToReadResponse);
    }

    private static void assertResponseFails(ResponseFileHandler handler, InputStream in, CardEaseMobileErrorCode expected) {
        try {
            handler.readResponse(in);
            fail("no " + expected);
        } catch (ConnectionException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }

    /** Connects and waits for the listener; the error code it got, or null when connected. */
    private static CardEaseMobileErrorCode awaitConnection(Connector connector) throws Exception {
        // Either callback counts down, so the wait ends on success or failure; failure stays null
        // on success.
        final CountDownLatch told = new CountDownLatch(1);
        final AtomicReference<CardEaseMobileErrorCode> failure = new AtomicReference<>();
        connector.connect(new IPrinterConnectionListener() {
            @Override
            public void connectionSuccessful() {
                told.countDown();
            }

            @Override
            public void connectionFailed(CardEaseMobileErrorCode errorCode) {
                failure.set(errorCode);
                told.countDown();
            }
        });
        // Waits ten seconds at most. After either outcome, the shared connection state must be
        // back at idle.
        assertTrue(told.await(10, TimeUnit.SECONDS));
        assertEquals(ConnectionState.Idle, ConnectionStatus.getState());
        return failure.get();
    }

    /**
     * Lets the lambdas call constructors that throw checked exceptions.
     */
    private interface Connector {
        void connect(IPrinterConnectionListener listener) throws Exception;
    }

    private static void assertNotConnecting(CardEaseMobileErrorCode expected) {
        try {
            // With a null listener, the test expects the constructor itself to throw the error
            // code.
            new BluetoothPrinterConnection(null, "DPP-250");
            fail("no " + expected);
        } catch (BluetoothConnectionException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }

    @Test
    public void printsOnThePairedBluetoothPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts disabled here, so the first check must report that.
        assertNotConnecting(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.BluetoothNotEnabled);
        shadowOf(adapter).setEnabled(true);
        // Bluetooth is now enabled, but no bonded device has the name DPP-250.
        assertNotConnecting(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.DeviceNotPaired);

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DPP-250");
        // The device is bonded under the name the connection is given.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        final PrinterDevice[] printer = new PrinterDevice[1];
        assertNull(awaitConnection(listener -> printer[0] = new BluetoothPrinterConnection(listener, "DPP-250")));

        printer[0].printText("Fare 12.50");
        printer[0].feedPaper();
        assertTrue(printer[0].isConnected());
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // 14 bytes: "Fare 12.50" and a newline make 11, then a three-byte ESC J feed.
        byte[] sent = new byte[14];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertArrayEquals("Fare 12.50\n\u001bJn".getBytes(StandardCharsets.ISO_8859_1), sent);

        printer[0].disconnect();
        assertFalse(printer[0].isConnected());
        // After disconnect, printing must throw PrintException.
        try {
            printer[0].printText("again");
            fail("printed after disconnect");
        } catch (PrintException expected) {
            // no printer
        }

        // With Bluetooth unsupported, the constructor must report that code instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertNotConnecting(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.BluetoothNotSupported);
    }

    @Test
    public void printsOnTheNetworkPrinter() throws Exception {
        // Port 0 is passed and the port in use is read back; jobs are expected as job-N.bin in the
        // temporary folder.
        ReceiptPrinter receiptPrinter = new ReceiptPrinter(0, folder.getRoot());
        final PrinterDevice[] printer = new PrinterDevice[1];
        assertNull(awaitConnection(listener -> printer[0] = new SocketPrinterConnection(listener, "localhost:" + receiptPrinter.getPort())));

        printer[0].printText("Fare 12.50");
        printer[0].feedPaper();
        assertTrue(printer[0].isConnected());
        printer[0].disconnect();
        assertFalse(printer[0].isConnected());

        File job = new File(folder.getRoot(), "job-1.bin");
        // The job file may appear only after the printer has handled the closed connection, so it
        // is polled for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !job.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Same text and newline as over Bluetooth, but here the feed's amount byte is 0xff.
        assertArrayEquals("Fare 12.50\n\u001bJ\u00ff".getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(job.toPath()));
        receiptPrinter.stop();

        int closedPort;
        // Bound and closed at once, so nothing listens on the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused TCP connection must report ConnectionFailed from the Bluetooth error codes.
        assertEquals(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed,
                awaitConnection(listener -> new SocketPrinterConnection(listener, "localhost:" + closedPort)));
    }
}
