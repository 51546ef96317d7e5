/*
 * Drives the payment screen and the final screen under Robolectric, against a local back end and a
 * local receipt printer. Each server gets its own temporary folder before every test and is
 * stopped after it. setUp stores their ports in the default shared preferences, so the screens
 * reach them through the API URL and printer port settings. Sent mail and print jobs are checked
 * as files left in the servers' folders, and dialogs are checked through ShadowAlertDialog.
 * Background work is awaited with waitFor, which also idles the main looper so that posted results
 * and dialogs run.
 */
package com.ralmerel.pdqute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmerel.pdqute.service.HaleService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.BackEnd;
import stubs.ReceiptPrinter;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {
	/**
	 * Passed to the screens as an extra; the mail test looks for its ref field in the mailed body.
	 */
	private static final String RECEIPT_DICT = "{\"fare\":\"12.50\",\"ref\":\"A1\"}";
	/**
	 * Three text lines. The reprint tests expect more than 22 raster rows per line, hence their 3
	 * * 22 bound, and the taximeter test expects this exact string inside a log message.
	 */
	private static final String RECEIPT = "TAXI 42\nFare        12.50\nThank you";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private BackEnd backEnd;
	private ReceiptPrinter printer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 is passed and the port in use is read back with getPort() when the preferences
		// are written.
		backEnd = new BackEnd(0, folder.newFolder("backend"));
		printer = new ReceiptPrinter(0, folder.newFolder("printer"));
		// commit() writes synchronously, so the settings are stored before any screen is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PDQuteAppCommon.PREF_API_URL, "http://localhost:" + backEnd.getPort() + "/")
				.putString(PrinterSetting.PREF_PORT_NAME, "TCP:localhost:" + printer.getPort())
				.commit();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, including emailErrorsShowTheWarning, which has already stopped
		// the back end.
		backEnd.stop();
		printer.stop();
	}

	private CompletePaymentActivity paymentScreen() {
		// The amount 12.5 is expected on screen as "$12.50". setup() takes the activity through
		// create, start and resume, so its views and any service binding exist before the test
		// touches them.
		Intent intent = new Intent(app, CompletePaymentActivity.class)
				.putExtra(CompletePaymentActivity.ARG_AMOUNT, 12.5)
				.putExtra(CompletePaymentActivity.ARG_RECEIPT_DICT, RECEIPT_DICT)
				.putExtra(CompletePaymentActivity.ARG_RECEIPT_FULL_STRING, RECEIPT);
		return Robolectric.buildActivity(CompletePaymentActivity.class, intent).setup().get();
	}

	private CompletedPaymentActivity finalScreen(double amount) {
		// Literal extra keys here, where the payment screen uses its ARG_ constants.
		Intent intent = new Intent(app, CompletedPaymentActivity.class)
				.putExtra("amount", amount).putExtra("receipt_dict", RECEIPT_DICT);
		return Robolectric.buildActivity(CompletedPaymentActivity.class, intent).setup().get();
	}

	/** Lets background work finish and the main thread run what it posted, until done. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// The loop fails with "timed out" once 20 seconds pass while done still returns false.
		long end = System.currentTimeMillis() + 20000;
		while(!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Tasks posted to the main looper run only when the test idles it, so results posted
			// from background threads reach the screen here.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next message dialog shown after the given dialog. */
	private static AlertDialog messageDialogAfter(final AlertDialog before) throws Exception {
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is also an AlertDialog, so it is skipped, or the progress shown
			// while sending would count as the message. Passing the previous message dialog as
			// before keeps an old warning from ending the wait.
			return latest != null && latest != before && !(latest instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private File[] mails() {
		// The back end leaves each sent mail as a file in this folder.
		return new File(folder.getRoot(), "backend/mail").listFiles();
	}

	@Test
	public void paymentScreenShowsAmountAndContinueEndsWithOk() {
		CompletePaymentActivity screen = paymentScreen();
		assertEquals("$12.50", ((TextView)screen.findViewById(R.id.amount)).getText().toString());

		screen.findViewById(R.id.cont).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emailFromPaymentScreenIsMailedByTheBackEnd() throws Exception {
		CompletePaymentActivity screen = paymentScreen();
		((EditText)screen.findViewById(R.id.emailField)).setText("rider@example.com");
		screen.findViewById(R.id.send_email).performClick();

		// With null as before, the first non-progress dialog ends the wait.
		AlertDialog dialog = messageDialogAfter(null);
		assertEquals("Success", shadowOf(dialog).getTitle().toString());
		// The first listed file is read as the mail. It must start with a To line and a blank
		// line, then a body carrying the receipt dict's ref.
		String mail = Files.readString(mails()[0].toPath());
		assertTrue(mail, mail.startsWith("To: rider@example.com\n\n") && mail.contains("\"ref\":\"A1\""));
	}

	@Test
	public void emailErrorsShowTheWarning() throws Exception {
		CompletePaymentActivity screen = paymentScreen();
		// The address field is empty, so the screen answers with a warning dialog.
		screen.findViewById(R.id.send_email).performClick();
		AlertDialog refused = messageDialogAfter(null);
		assertEquals("Warning", shadowOf(refused).getTitle().toString());
		assertEquals("Please enter an email address.", shadowOf(refused).getMessage().toString());

		// With the back end down, the send must show a warning containing the connection error
		// text and leave no mail file.
		backEnd.stop();
		((EditText)screen.findViewById(R.id.emailField)).setText("rider@example.com");
		screen.findViewById(R.id.send_email).performClick();
		AlertDialog failed = messageDialogAfter(refused);
		assertEquals("Warning", shadowOf(failed).getTitle().toString());
		assertTrue(shadowOf(failed).getMessage().toString().contains("Connection refused"));
		assertEquals(0, mails().length);
	}

	@Test
	public void finalScreenShowsTwoDecimalsAndConfirmEndsWithOk() {
		CompletedPaymentActivity screen = finalScreen(7.456);
		// 7.456 is shown rounded to two decimals, 7.46.
		assertEquals("$7.46", ((TextView)screen.findViewById(R.id.amountPaidTextView)).getText().toString());

		screen.findViewById(R.id.finalScreenConfirmButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emailDialogOfFinalScreenSendsOnOkOnly() throws Exception {
		CompletedPaymentActivity screen = finalScreen(7);
		screen.findViewById(R.id.emailReceiptButton).performClick();
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling must open no further dialog: after idling, the latest dialog is still the
		// cancelled one.
		cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cancelled, ShadowAlertDialog.getLatestAlertDialog());

		screen.findViewById(R.id.emailReceiptButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Email receipt", shadowOf(ask).getTitle().toString());
		((EditText)shadowOf(ask).getView()).setText("rider@example.com");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertEquals("Success", shadowOf(messageDialogAfter(ask)).getTitle().toString());
		// Only the OK path sent a mail, so exactly one file is expected.
		assertEquals(1, mails().length);
	}

	private static byte[] png(int width) {
		// A black image two pixels high gives two raster rows, each width / 8 bytes wide: 16
		// pixels give 2 bytes, 24 give 3.
		Bitmap image = Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLACK);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	/** Waits for the printer's next job and reads its raster lines: each line's byte width. */
	private List<Integer> reprint(CompletePaymentActivity screen, final int job, List<Boolean> inked) throws Exception {
		screen.findViewById(R.id.reprintButton).performClick();
		// The test expects the job-th job of this run in this file, and polls until it exists.
		final File file = new File(folder.getRoot(), "printer/job-" + job + ".bin");
		waitFor(file::exists);

		byte[] bytes = Files.readAllBytes(file.toPath());
		List<Integer> widths = new ArrayList<>();
		int i = 0;
		// Each step either skips a four-byte command starting with these three bytes, or reads one
		// raster row: 'b', a two-byte little-endian width, then that many data bytes. Width bytes
		// 0x30 0x00 give 48, and i moves on by 51.
		while(i < bytes.length - 3) {
			if(bytes[i] == 0x1b && bytes[i + 1] == 0x2a && bytes[i + 2] == 0x72) {
				i += 4;
			} else {
				assertEquals('b', bytes[i]);
				int width = (bytes[i + 1] & 0xff) + (bytes[i + 2] & 0xff) * 256;
				boolean ink = false;
				for(int b = i + 3; b < i + 3 + width; b++) {
					// A row is inked if any of its data bytes is nonzero.
					ink |= bytes[b] != 0;
				}
				widths.add(width);
				inked.add(ink);
				i += 3 + width;
			}
		}
		// The rows must stop exactly three bytes before the end of the job, and those last three
		// bytes must be this fixed trailer.
		assertEquals(bytes.length - 3, i);
		assertEquals(0x1b, bytes[i]);
		assertEquals(0x64, bytes[i + 1]);
		assertEquals(0x03, bytes[i + 2]);
		return widths;
	}

	@Test
	public void reprintSendsHeaderReceiptAndFooterToThePrinter() throws Exception {
		CompletePaymentActivity screen = paymentScreen();
		File images = new File(folder.getRoot(), "backend/images");
		// Image files in the back end's images folder, named by the ids that the config rows below
		// refer to.
		Files.write(new File(images, "head-1").toPath(), png(16));
		Files.write(new File(images, "foot-1").toPath(), png(24));
		for(String[] row : new String[][]{{"receipt_template_receipt_header_image", "head-1"},
				{"receipt_template_receipt_footer_image", "foot-1"}}) {
			ContentValues values = new ContentValues();
			values.put("key", row[0]);
			values.put("value", row[1]);
			// Config rows point the receipt template's header and footer at those image ids.
			screen.getDb().insert("config", null, values);
		}

		List<Boolean> inked = new ArrayList<>();
		List<Integer> widths = reprint(screen, 1, inked);
		// Two 2-byte header rows come first and two 3-byte footer rows come last. Every text row
		// between them is 48 bytes wide.
		assertEquals(List.of(2, 2), widths.subList(0, 2));
		assertEquals(List.of(3, 3), widths.subList(widths.size() - 2, widths.size()));
		List<Integer> text = widths.subList(2, widths.size() - 2);
		assertTrue(text.size() > 3 * 22 && text.stream().allMatch(w -> w == 48));
		// At least one text row must carry ink, so a blank text area fails.
		assertTrue("receipt text is drawn", inked.subList(2, widths.size() - 2).contains(true));

		// Cached: the images print again though the back end no longer has them.
		new File(images, "head-1").delete();
		new File(images, "foot-1").delete();
		// The second tap is job 2 and must give the same row widths.
		assertEquals(widths, reprint(screen, 2, new ArrayList<>()));
	}

	@Test
	public void reprintWithoutImagesPrintsTheTextAlone() throws Exception {
		List<Integer> widths = reprint(paymentScreen(), 1, new ArrayList<>());
		// With no config rows, only the 48-byte text rows are printed.
		assertTrue(widths.size() > 3 * 22 && widths.stream().allMatch(w -> w == 48));
	}

	@Test
	public void reprintInTaximeterModeGoesThroughHaleService() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(AppCompatActivityExt.PREF_USES_TAXIMETER, true).commit();
		Intent bind = new Intent(app, HaleService.class);
		// Any bindService call for HaleService gets this service's binder, so the screen binds
		// without a running service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HaleService.class),
				Robolectric.buildService(HaleService.class, bind).create().get().onBind(bind));
		final AtomicReference<String> event = new AtomicReference<>();
		// Records the event type of the service's local broadcast; the wait below ends once one
		// arrives.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				event.set(intent.getStringExtra(HaleService.EXTRA_EVENT_TYPE));
			}
		}, new IntentFilter(HaleService.EVENT));

		CompletePaymentActivity screen = paymentScreen();
		// Lets the bind callback run, so the screen holds the service before the tap.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.reprintButton).performClick();
		waitFor(() -> event.get() != null);

		assertEquals("print", event.get());
		// The service logs that it treats the receipt text as an unknown command and assumes
		// printing; the receipt printer must get no job.
		assertTrue(ShadowLog.getLogsForTag("HaleToolkit").stream().anyMatch(
				log -> log.msg.equals("Unknown command \"" + RECEIPT + "\" to mock! Assume printing.")));
		assertFalse("printed on the receipt printer", new File(folder.getRoot(), "printer/job-1.bin").exists());

		// the service's process died: a tap prints nothing
		event.set(null);
		// Simulates the service dying by calling the screen's bound connection directly.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, HaleService.class));
		screen.findViewById(R.id.reprintButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No event arrives: after the disconnect, the tap does not reach the service.
		assertEquals(null, event.get());
	}
}
