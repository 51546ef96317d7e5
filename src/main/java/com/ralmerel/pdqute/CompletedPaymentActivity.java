/*
 * Final payment screen: shows the amount paid with two decimal places, closes with RESULT_OK on
 * confirm, and emails the receipt on request. The email button opens a dialog for an address.
 * emailLastReceiptToEmail then parses the receipt dictionary passed as "receipt_dict" and sends it
 * through the app API on a background task, reporting success, the server's message or the
 * exception in a dialog.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.models.Reply;

import org.json.JSONObject;

public class CompletedPaymentActivity extends AppCompatActivityExt implements View.OnClickListener {
	private Double mAmount;
	private String receiptDictString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_completed_payment);
		mAmount = 0.0d;

		Intent intent = getIntent();

		if(intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// getDouble gives 0.0 when "amount" is absent, and getString gives null for a
				// missing "receipt_dict".
				mAmount = extras.getDouble("amount");
				receiptDictString = extras.getString("receipt_dict");
			}
		}
		setTextView(R.id.amountPaidTextView, Utils.formatCurrencyDecimalPlaces(mAmount, 2));
		setOnClick(R.id.finalScreenConfirmButton, this);
		setOnClick(R.id.emailReceiptButton, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The style is applied on every resume, not just on creation.
		initStyle();
	}

	private void completePressed(){
		this.setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.finalScreenConfirmButton:
				completePressed();
				break;
			case R.id.emailReceiptButton:
				emailReceiptPressed();
				break;
		}
	}

	/**
	 * Sends only when the dialog reports success, using the address typed into it.
	 */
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
	 * A malformed or absent receipt string fails in the background and is reported through
	 * onError.
	 */
	private void emailLastReceiptToEmail(final String email){
		showProgress(true);

		Tasks.executeInBackground(CompletedPaymentActivity.this, new BackgroundWork<Reply>() {
			@Override
			public Reply doInBackground() throws Exception {
				PDQuteApi api = PDQuteAppCommon.getApplication(CompletedPaymentActivity.this).getApi();
				JSONObject receiptDictJson = new JSONObject(receiptDictString);
				return api.email_receipt(email, receiptDictJson);
			}
		}, new Completion<Reply>() {
			@Override
			public void onSuccess(Context context, Reply result) {
				showProgress(false);
				if(result.getStatus()){
					Utils.showMessageDialog(CompletedPaymentActivity.this, "Email receipt sucessfully sent", R.string.success, null);
				} else if(!TextUtils.isEmpty(result.getMessage())) {
					Utils.showMessageDialog(CompletedPaymentActivity.this, result.getMessage(), R.string.warning, null);
				}
			}

			@Override
			public void onError(Context context, Exception e) {
				showProgress(false);
				Utils.showMessageDialog(CompletedPaymentActivity.this, e.getMessage(), R.string.warning, null);
			}
		});
	}
}
