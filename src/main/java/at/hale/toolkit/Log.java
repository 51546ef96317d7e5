package at.hale.toolkit;

/**
 * The toolkit's debug log, under the tag "HaleToolkit".
 */
public final class Log {
    public static final String TAG = "HaleToolkit";

    private Log() {
    }

    public static void d(final String format, final Object... args) {
        android.util.Log.d(TAG, String.format(format, args));
    }
}
