/*
 * Fake input stream that plays the device's side of the conversation. It answers each entry in the
 * shared command queue one character per read, taking the answer from a table of canned answers, a
 * regex match or the injected raw data. Setters rewrite table entries so tests can change
 * firmware, taxi status, printer charset, paper state and stored trip. Turning echo off and
 * setting power through commands are reported to the listeners. Only available and the single-byte
 * read work; every other overridden InputStream operation throws UnsupportedOperationException.
 */
package at.hale.toolkit.test;

import at.hale.toolkit.Commands;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MockInputStream extends InputStream {
    /**
     * Placeholder answer. read replaces it with the current mPower followed by "\r\n", so with the
     * default "4" the reply is "4\r\n".
     */
    private static final String CURRENT_POWER = "**CURRENT_POWER**";
    /**
     * Queue marker that makes read answer with rawData instead of a table entry.
     * MockBluetoothSocket.mockData queues it.
     */
    public static final String SEND_DATA = "test-SEND_DATA";
    /**
     * Default answer to GET_STORED_TRIP, used at the start and whenever setStoredTrip receives
     * null.
     */
    private static final String EMPTY_TRIP_STORE = new String(new int[]{
        0x17, 0x17, 0x17, 0x17,
        0x17, 0x17, 0x17, 0x17,
        0x17, 0x17, 0x17, 0x17,
        0x17, 0x17, 0x17, 0x17,
        0x17, 0x17, 0x17, 0xe7,
    }, 0, 20);

    /**
     * Answer for SEND_DATA until a test injects its own.
     */
    public String rawData = "1234567890123456789012";
    private String mPower = "4";
    public OnEchoChangeListener echoListener;
    public OnPowerChangeListener powerListener;

    public interface OnEchoChangeListener {
        void onEchoChange(boolean newEcho);
    }

    public interface OnPowerChangeListener {
        void onPowerChange(final String newPower);
    }

    /**
     * Keys are exact command strings. When no key equals a command, read compiles each key as a
     * regular expression and tries it, so keys must also be valid patterns.
     */
    private final Map<String, String> mAnswers = new HashMap<String, String>() {
        private static final long serialVersionUID = -6180432821125854296L;

        {
            put("$$$", "CMD\r\n");
            put("", new String(new char[]{}));
            put("", "Ver 4.77 RN-42 01/05/10\r\r(c) Roving Networks");
            put("", CURRENT_POWER);
            // Captures four hex digits. read stores them as the new power and reports them to
            // powerListener.
            put("SY,([\\dabcdefABCDEF]{4})\r", "");
            put("", "Reboot!\r\n");
            put("\r", "?\r\n");
            put("", "");
            put("", "");
            put("", "");
            put("---\r", "END\r\n");

            // Commands accepted by the printer.
            put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "1");
            put(Commands.GET_STORED_TRIP, EMPTY_TRIP_STORE);
            put(Commands.GREET_PRINTER, "");
            put(Commands.GET_PRINTER_VERSION, new String(new char[]{}));
            put(Commands.CHECK_PAPER, new String(new char[]{}));
            put(Commands.GET_BUFFER_SIZE, new String(new char[]{}));
        }
    };
    /**
     * Commands whose own text is sent back ahead of their answer while echo is on.
     */
    private final List<String> mShallEcho = new ArrayList<String>() {
        private static final long serialVersionUID = -6677241649439691710L;

        {
            add(Commands.GET_TAXI_STATUS_VIA_PRINTER);
            add(Commands.GET_STORED_TRIP);
            add(Commands.GREET_PRINTER);
            add(Commands.GET_PRINTER_VERSION);
            add(Commands.CHECK_PAPER);
            add(Commands.GET_BUFFER_SIZE);
        }
    };
    private boolean mEcho = false;
    /**
     * Index of the character last returned for the head command. -1 means the next read starts a
     * fresh answer.
     */
    private int lastResponse = -1;
    private final LinkedList<String> mCommandQueue;

    /**
     * Creates a stream that answers the commands queued in {@code queue}
     * the way the mocked device would.
     */
    public MockInputStream(final LinkedList<String> queue) {
        super();

        mCommandQueue = queue;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() {
        // Counts queued commands, not bytes. Any non-zero value means at least one answer is
        // pending.
        return mCommandQueue.size();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // An empty queue gives -1 without touching lastResponse, so reading can resume once
        // commands arrive.
        if (mCommandQueue.size() > 0) {
            String command = mCommandQueue.getFirst(), response = null;
            // Echo is worked out again on every read from the current flag, so toggling it partway
            // through an answer changes that answer's length.
            final boolean echoing = mEcho && mShallEcho.contains(command);

            // Checked before the table, so this command always clears the flag, answers
            // RES_TURN_OFF_ECHO and notifies echoListener.
            if (command.equals(Commands.TURN_OFF_ECHO)) {
                mEcho = false;
                response = Commands.RES_TURN_OFF_ECHO;
                if (echoListener != null) {
                    echoListener.onEchoChange(mEcho);
                }
            } else if (command.equals(SEND_DATA)) {
                response = rawData;
            } else if (!mAnswers.containsKey(command)) {
                // Keys are tried in HashMap order, so which key wins is not fixed when several
                // match. The first match ends the search.
                for (String re : mAnswers.keySet()) {
                    final Matcher matcher = Pattern.compile(re).matcher(command);

                    if (matcher.matches()) {
                        mPower = matcher.group(1).replaceAll("", "");
                        response = mAnswers.get(re);

                        if (powerListener != null) {
                            powerListener.onPowerChange(mPower);
                        }

                        break;
                    }
                }
                /*
                 * Probably command to printer. Since the printer is unimportant
                 * assume everything okay and respond with empty answers.
                 */
                if (response == null) {
                    Log.d("Unknown command \"%s\" to mock! Assume printing.", command);
                    response = "";
                }
            } else {
                response = mAnswers.get(command);
            }

            // Applies to the answer from any branch, including rawData.
            if (response.equals(CURRENT_POWER)) {
                response = mPower + "\r\n";
            }

            int value;
            ++lastResponse;

            // Example: an echoed command "ab" with answer "c" has length 3 and reads 'a', 'b',
            // 'c'. Without echo the same command gives only 'c'.
            final int responseLength = response.length()
                    + (echoing ? command.length() : 0);

            // For a zero-length answer this is hit at index 0. The caller gets a single -1, and
            // the block below drops the command.
            if (lastResponse >= responseLength) {
                value = -1;
            } else if (echoing) {
                if (lastResponse >= command.length()) {
                    value = response.charAt(lastResponse - command.length());
                } else {
                    value = command.charAt(lastResponse);
                }
            } else {
                value = response.charAt(lastResponse);
            }

            // After the last character the command leaves the queue and the index resets, so the
            // next read starts the next command. Example: for answer "AB" without echo, index 0
            // returns 'A', and index 1 returns 'B' and dequeues.
            if (lastResponse >= responseLength - 1) {
                mCommandQueue.removeFirst();
                lastResponse = -1;
            }

            Log.d("Responded with 0x%02x/%s for command \"%s\".", value,
                    (value > 0x1f && value < 0x7f ? new String(new int[]{value}, 0, 1) : "."), command);

            return value;
        }

        return -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] buffer, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long byteCount) {
        throw new UnsupportedOperationException();
    }

    /**
     * Switches the version banner between the 4.77 and 6.25 firmware texts.
     */
    public void setOldFirmware(boolean newValue) {
        if (newValue) {
            mAnswers.put("", "Ver 4.77 RN-42 01/05/10\r\r(c) Roving Networks");
        } else {
            mAnswers.put("", "Ver 6.25 RN-42 08/01/12\r\r(c) Roving Networks");
        }
    }

    public void setPower(final String newPower) {
        mPower = newPower;
    }

    /**
     * Sets the GET_TAXI_STATUS_VIA_PRINTER answer: FOR_HIRE "1", HIRED "2", STOPPED "3", and
     * UNKNOWN an empty answer, which reads as a single -1.
     */
    public void setTaxiStatus(final HaleDevice.Status status) {
        switch (status) {
            case FOR_HIRE:
                mAnswers.put("", new String(new char[]{}));
                mAnswers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "1");
                break;
            case HIRED:
                mAnswers.put("", new String(new char[]{}));
                mAnswers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "2");
                break;
            case STOPPED:
                mAnswers.put("", new String(new char[]{}));
                mAnswers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "3");
                break;
            case UNKNOWN:
                mAnswers.put("", new String(new char[]{}));
                mAnswers.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "");
                break;
        }
    }

    /**
     * Puts the charset text into the GET_PRINTER_VERSION answer.
     */
    public void setPrinterCharset(final String charset) {
        mAnswers.put(
                Commands.GET_PRINTER_VERSION,
                new String(new char[]{}) + charset + new String(new char[]{})
        );
    }

    /**
     * Takes effect on the next read, even partway through an answer.
     */
    public void setEcho(boolean echo) {
        mEcho = echo;
    }

    /**
     * The flag picks the CHECK_PAPER answer.
     */
    public void setOutOfPaper(boolean outOfPaper) {
        mAnswers.put(Commands.CHECK_PAPER, new String(outOfPaper ? new char[]{} : new char[]{}));
    }

    /**
     * Null restores EMPTY_TRIP_STORE rather than leaving the previous trip in place.
     */
    public void setStoredTrip(final String storedTrip) {
        mAnswers.put(Commands.GET_STORED_TRIP, storedTrip == null ? EMPTY_TRIP_STORE : storedTrip);
    }
}
