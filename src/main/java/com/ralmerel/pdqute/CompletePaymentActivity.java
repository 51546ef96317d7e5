/*
 * Shows the amount of a finished payment and lets the user email the receipt through the app API
 * or reprint it. Reprinting goes through the bound HaleService when the taximeter is in use.
 * Otherwise a worker thread loads the header and footer images, posts back to the main thread
 * through mHandler, and sendToPrinter turns header image, receipt text and footer image into Star
 * printer commands on a background task. The service binding and the local broadcast receiver
 * exist only between onResume and onPause.
 */
package com.ralmerel.pdqute;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.models.Reply;
import com.ralmerel.pdqute.service.HaleService;
import com.starmicronics.starioextension.commandbuilder.ISCBBuilder;
import com.starmicronics.starioextension.commandbuilder.SCBFactory;

import java.util.List;

import org.json.JSONObject;

public class CompletePaymentActivity extends AppCompatActivityExt implements View.OnClickListener{
	public static final String ARG_AMOUNT = "arg_amount";
	public static final String ARG_EMAIL = "arg_email";
	public static final String ARG_RECEIPT = "arg_receipt";
	public static final String ARG_RECEIPT_DICT = "arg_receipt_dict";
	public static final String ARG_RECEIPT_FULL_STRING = "arg_receipt_full_string";
	public static final String ARG_TRANSACTION_RESULT = "arg_trans_result";
	/**
	 * Set to 0 in onCreate, so the amount label has a value even when the intent carries no
	 * amount.
	 */
	public Double mAmount;
	public String mEmail;
	private String receiptString;
	private String receiptDictString;
	private EditText emailTextView;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it from worker threads run on
	 * the main thread; onResume relies on it already existing when it calls hideKb.
	 */
	public Handler mHandler;

	/**
	 * Stays null until onServiceConnected runs after the bind in onResume, and is reset to null on
	 * disconnect.
	 */
	private HaleService haleService;
	private final ServiceConnection haleServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			HaleService.HaleServiceBinder binder = (HaleService.HaleServiceBinder)service;
			haleService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			haleService = null;

		}
	};
	/**
	 * Only registered with the local broadcast manager, for "bt_device_event", while resumed and
	 * using the taximeter.
	 */
	private BroadcastReceiver haleServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			switch(intent.getAction()) {
				case "bt_device_event":
					Bundle extras = intent.getExtras();
					if(extras == null) {
						break;
					}

					switch(extras.getString("com.ralmerel.pdqute.service.event.type")) {
						case "print":
							break;
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_payment);
		mAmount = 0.d;
		mHandler = new Handler();

		// Each key is optional; a missing key leaves its field at the value set above or at null.
		if(getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if (extras.containsKey(ARG_AMOUNT)) {
					mAmount = extras.getDouble(ARG_AMOUNT);
				}
				if (extras.containsKey(ARG_EMAIL)) {
					mEmail = extras.getString(ARG_EMAIL);
				}
				if(extras.containsKey(ARG_RECEIPT_DICT)) {
					receiptDictString = extras.getString(ARG_RECEIPT_DICT);
				}
				if(extras.containsKey(ARG_RECEIPT_FULL_STRING)) {
					receiptString = extras.getString(ARG_RECEIPT_FULL_STRING);
				}
			}
		}


		setTextView(R.id.amount, Utils.formatCurrency(mAmount));
		emailTextView = findViewById(R.id.emailField);
		setOnClick(R.id.send_email, this);
		setOnClick(R.id.cont, this);
		setOnClick(R.id.reprintButton, this);
		initStyle();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onPause repeats this same check, so each bind and register done here is undone there.
		if(usesTaximeter()) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("bt_device_event");
			LocalBroadcastManager.getInstance(this).registerReceiver(haleServiceReceiver, filter);

			Intent intent = new Intent(this, HaleService.class);
			bindService(intent, haleServiceConnection, Context.BIND_AUTO_CREATE);
		}


		// Hides the soft keyboard 250 ms after resuming, through a runnable posted to mHandler.
		hideKb(250);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(usesTaximeter()) {
			unbindService(haleServiceConnection);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(haleServiceReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.send_email:
				// Takes the address from the on-screen field, not from a dialog.
				emailLastReceiptToEmail(emailTextView.getText().toString());
				break;
			case R.id.cont:
				// Returns RESULT_OK to the activity that started this one.
				this.setResult(RESULT_OK);
				finish();
				break;
			case R.id.reprintButton:
				// Reprints the full receipt text passed in as ARG_RECEIPT_FULL_STRING.
				printReceipt(receiptString);
				break;
		}
	}

	private void emailReceiptPressed(){
		Utils.showEmailDialog(this, getResources().getString(R.string.email_receipt_message), R.string.email_receipt_title, new OnDialogQueryResult() {
			@Override
			public boolean OnDialogResult(boolean success, String extraValue) {
				if(success){
					emailLastReceiptToEmail(extraValue);
				}
				return false;
			}
		});
	}

	/**
	 * Shows progress, then parses receiptDictString as JSON and sends it with the address on a
	 * background task. A malformed receipt string throws there and ends in onError, which shows
	 * the exception message.
	 */
	private void emailLastReceiptToEmail(final String email){
		showProgress(true);

		Tasks.executeInBackground(CompletePaymentActivity.this, new BackgroundWork<Reply>() {
			@Override
			public Reply doInBackground() throws Exception {
				PDQuteApi api = PDQuteAppCommon.getApplication(CompletePaymentActivity.this).getApi();
				JSONObject receiptDictJson = new JSONObject(receiptDictString);
				return api.email_receipt(email, receiptDictJson);
			}
		}, new Completion<Reply>() {
			@Override
			public void onSuccess(Context context, Reply result) {
				showProgress(false);
				if(result.getStatus()){
					Utils.showMessageDialog(CompletePaymentActivity.this, "Email receipt sucessfully sent", R.string.success, null);
				} else if(!TextUtils.isEmpty(result.getMessage())) {
					Utils.showMessageDialog(CompletePaymentActivity.this, result.getMessage(), R.string.warning, null);
				}
			}

			@Override
			public void onError(Context context, Exception e) {
				showProgress(false);
				Utils.showMessageDialog(CompletePaymentActivity.this, e.getMessage(), R.string.warning, null);
			}
		});
	}

	private void printReceipt(String receipt){

		// With the taximeter, printing depends on the service being bound; a press before
		// onServiceConnected prints nothing.
		if(usesTaximeter()) {
			// Not bound yet, or the service went away: there is nothing to print through.
			if(haleService != null) {
				haleService.print(receipt);
			}
		} else {
			// Copied into a final local so the anonymous runnables can use it.
			final String r = receipt.toString();
			// The images may have to be downloaded, which must not happen on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					getImages(new OnImagesResult() {
						public void onImagesResult(boolean success, final byte[] headerImage, final byte[] footerImage) {
							// sendToPrinter calls showProgress and starts a task, so it is posted
							// back to the main thread rather than run on this worker thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									sendToPrinter(headerImage, footerImage, r);
								}
							});
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Builds the command bytes and sends them on a background task, hiding the progress indicator
	 * on both success and error. An empty command buffer returns ErrorUnknown without contacting
	 * the printer.
	 */
	public void sendToPrinter(final byte[] headerImage, final byte[] footerImage, final String receipt){
		showProgress(true);
		Tasks.executeInBackground(CompletePaymentActivity.this, new BackgroundWork<Communication.Result>() {
			@Override
			public Communication.Result doInBackground() throws Exception {
				// The same width is used to wrap the receipt text and to size its bitmap in the
				// printer command.
				int width = 384;
				// Settings are read and commands sent only when printFunction produced bytes.
				final byte[] commands = printFunction(headerImage, footerImage, receipt, width);
				if(commands != null && commands.length > 0) {

					PrinterSetting settings = new PrinterSetting(CompletePaymentActivity.this);
					return Communication.sendCommands(commands,
							settings.getPortName(),
							settings.getPrinterType(),
							10000,
							CompletePaymentActivity.this);
				}
				return Communication.Result.ErrorUnknown;
			}
		}, new Completion<Communication.Result>() {
			@Override
			public void onSuccess(Context context, Communication.Result result) {
				showProgress(false);
				switch(result){
					case Success:
						break;
					default:
						break;
				}
			}

			@Override
			public void onError(Context context, Exception e) {
				showProgress(false);
			}
		});
	}

	/**
	 * Appends commands in a fixed order: header image, receipt text, footer image, then the
	 * feed-and-cut command. A null image is skipped. Each image is appended at its own pixel
	 * width, while the text bitmap uses the width passed in.
	 */
	public byte[] printFunction(byte[] headerImage, byte[] footerImage, String receipt, int width) {
		CommandDataList commandData = new CommandDataList();

		Typeface receiptFont = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		// The text is drawn in a monospace font at size 22, so characters keep equal widths in the
		// image.
		Bitmap receiptBitmap = createBitmapFromText(receipt, 22,  width, receiptFont);
		ISCBBuilder builder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
		builder.appendBitmap(receiptBitmap, false, width);
		List<byte[]> receiptBytes = builder.getBuffer();

		if(headerImage!=null){
			Bitmap headerImageBitmap = BitmapFactory.decodeByteArray(headerImage, 0, headerImage.length);
			ISCBBuilder headerBuilder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
			headerBuilder.appendBitmap(headerImageBitmap, false, headerImageBitmap.getWidth());
			List<byte[]> headerData = headerBuilder.getBuffer();

			for (byte[] data : headerData) {
				commandData.add(data);
			}
		}
		for (byte[] data : receiptBytes) {
			commandData.add(data);
		}

		if(footerImage!=null){
			Bitmap footerImageBitmap = BitmapFactory.decodeByteArray(footerImage, 0, footerImage.length);
			ISCBBuilder footerBuilder = SCBFactory.createBuilder(SCBFactory.Emulation.Star);
			footerBuilder.appendBitmap(footerImageBitmap, false, footerImageBitmap.getWidth());
			List<byte[]> footerData = footerBuilder.getBuffer();

			for (byte[] data : footerData) {
				commandData.add(data);
			}
		}

		// Feed and cut the paper
		commandData.add(0x1b, 0x64, 0x03);

		return commandData.getByteArray();
	}

	/**
	 * StaticLayout wraps the text at printWidth, and the bitmap takes the layout's width and
	 * height. A longer receipt gives a taller bitmap, not a wider one.
	 */
	public static Bitmap createBitmapFromText(String printText, int textSize, int printWidth, Typeface font) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setTypeface(font);

		Rect bounds = new Rect();
		paint.getTextBounds(printText, 0, printText.length(), bounds);
		TextPaint textPaint = new TextPaint(paint);
		StaticLayout staticLayout = new StaticLayout(printText, textPaint, printWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

		// Create bitmap
		Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), staticLayout.getHeight(), Bitmap.Config.ARGB_8888);

		// Create canvas
		Canvas canvas = new Canvas(bitmap);
		// A new ARGB_8888 bitmap starts out transparent, so it is filled white before the text is
		// drawn.
		canvas.drawColor(Color.WHITE);
		canvas.translate(0, 0);
		staticLayout.draw(canvas);

		return bitmap;
	}

	/**
	 * Runs on the worker thread started by printReceipt, because it may download. Each image comes
	 * from its internal cache file when one exists. Otherwise its id is read from DaoConfig, the
	 * image is downloaded and the result is cached. An empty id or a failed download is logged and
	 * leaves that image null.
	 */
	public void getImages(final OnImagesResult onImagesResult){

		PDQuteApi api = PDQuteAppCommon.getApplication(CompletePaymentActivity.this).getApi();

		byte[] headerImage = null;
		byte[] footerImage = null;
		DaoConfig dbConfig = new DaoConfig();

		if(!Utils.checkFileInternal(CompletePaymentActivity.this, "header_img")) {
			// check for the header image
			String receipt_header_image_uid = dbConfig.getValS("receipt_template_receipt_header_image", getDb());
			if(!TextUtils.isEmpty(receipt_header_image_uid)) {
				try {
					// get the file from a URL
					headerImage = api.get_binary(getApi().getImageUrl(receipt_header_image_uid));
					Utils.saveFileInternal(CompletePaymentActivity.this, headerImage, "header_img");
				} catch (Exception e) {
					Logger.logError("header image", e);
				}
			}
		} else {
			headerImage = Utils.loadFileInternal(CompletePaymentActivity.this, "header_img");
		}

		if(!Utils.checkFileInternal(CompletePaymentActivity.this, "footer_img")) {
			// check for the footer image
			String receipt_footer_image_uid = dbConfig.getValS("receipt_template_receipt_footer_image", getDb());
			if(!TextUtils.isEmpty(receipt_footer_image_uid)) {
				try {
					// get the file from a URL
					footerImage = api.get_binary(getApi().getImageUrl(receipt_footer_image_uid));
					Utils.saveFileInternal(CompletePaymentActivity.this, footerImage, "footer_img");
				} catch (Exception e) {
					Logger.logError("footer image", e);
				}
			}
		} else {
			footerImage = Utils.loadFileInternal(CompletePaymentActivity.this, "footer_img");
		}

		if(onImagesResult != null) {
			// success is true only when both images were found; the bytes are passed on either
			// way.
			onImagesResult.onImagesResult(headerImage != null && footerImage != null, headerImage, footerImage);
		}
	}
	/**
	 * Runs after the given delay on mHandler. It marks the window's soft input as hidden and asks
	 * the input method manager to hide the keyboard. Any exception is logged, not thrown.
	 */
	public void hideKb(long delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					View rootView = getWindow().getDecorView().getRootView();
					if(rootView != null) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
					}

				}catch(Exception e){
					Logger.logError("hide kb",e);
				}

			}
		}, delay);
	}
}
