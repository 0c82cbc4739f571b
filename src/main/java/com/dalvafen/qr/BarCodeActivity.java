/*
 * Runs a ZXing scan screen limited to QR and Code 128 codes, lays a white hint label over it, and
 * passes the decoded text to a result handler before closing. onCreate reads the hint text and
 * size from the intent extras into fields. It then posts a message, and handling that message
 * builds the label from those fields, so they are set before the label reads them.
 */
package com.dalvafen.qr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.ZxingActivity;

import java.util.Collection;
import java.util.EnumSet;

public class BarCodeActivity extends ZxingActivity {
	public static final String QR_BAR_CODE_TEXT = "QR Bar Code Text";

	private BarCodeResultHandler handler = BarCodeResultHandler.getInstance();

	private TextView label;
	private String labelMessage;
	private float labelSize;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			RelativeLayout labelParent = new RelativeLayout(BarCodeActivity.this);
			
			RelativeLayout.LayoutParams labelParam = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			labelParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			labelParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Margins are in pixels, so 400 lifts the label by a different physical distance on
			// each screen density.
			labelParam.bottomMargin = 400;

			label = new TextView(BarCodeActivity.this);

			label.setText(labelMessage);
			label.setTextSize(labelSize);
			label.setTextColor(Color.WHITE);

			label.setLayoutParams(labelParam);
			
			labelParent.addView(label);

			setResultView(labelParent);

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Collection<BarcodeFormat> barcodeFormatCollection = EnumSet.noneOf(BarcodeFormat.class);
		barcodeFormatCollection.add(BarcodeFormat.QR_CODE);
		barcodeFormatCollection.add(BarcodeFormat.CODE_128);
		setDecodeFormats(barcodeFormatCollection);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The intent must carry extras, or bundle is null here; a missing barSize reads as 0.
		labelMessage = bundle.getString("barHint");
		labelSize = bundle.getFloat("barSize");
		// The uptime 10 is already past, so the message runs as soon as the main queue reaches it,
		// after onCreate returns.
		myHandler.sendEmptyMessageAtTime(1, 10);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDecodeSuccess(Result rawResult, Bitmap barcode, float scaleFactor, int rotation) {
		// what 0 marks a decoded text carried in obj; the message is sent before finish() so the
		// text is handed over even though this screen closes at once.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = rawResult.getText();
		
		Log.d("Barcode", "scan success barcode is:"+ rawResult.getText());
		handler.sendMessage(msg);
		finish();
	}

}
