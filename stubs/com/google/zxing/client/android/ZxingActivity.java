/*
 * Stand-in for the zxing scanner screen (no registry serves it, and the camera behind it is a
 * device that is not rebuilt here). Camera frames come in through onPreviewFrame, which decodes
 * each with zxing core, limited to the formats set, and calls onDecodeSuccess on a hit.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.Collections;

public class ZxingActivity extends Activity {
    private Collection<BarcodeFormat> decodeFormats;
    private FrameLayout frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        // The camera preview: the device is not rebuilt, so it stays dark.
        frame.setBackgroundColor(Color.DKGRAY);
        setContentView(frame);
    }

    public void setDecodeFormats(Collection<BarcodeFormat> decodeFormats) {
        this.decodeFormats = decodeFormats;
    }

    /** Shows the view over the preview. */
    public void setResultView(View view) {
        frame.addView(view);
    }

    /** What the camera's preview callback calls with each frame. */
    public void onPreviewFrame(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        MultiFormatReader reader = new MultiFormatReader();
        if (decodeFormats != null) {
            reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, decodeFormats));
        }
        try {
            Result result = reader.decodeWithState(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            onDecodeSuccess(result, image, 1f, 0);
        } catch (NotFoundException e) {
            // No code of the formats set in this frame: wait for the next one.
        }
    }

    protected void onDecodeSuccess(Result rawResult, Bitmap barcode, float scaleFactor, int rotation) {
    }
}
