/*
 * Stand-in for the scanner library com.mylhyl.zxing.scanner, which no registry serves. The camera
 * is a device and is not rebuilt: a camera frame (a Bitmap) is handed to decodeFrame, decoded with
 * zxing core, and only while the view is resumed the completion listener gets the result. The view
 * draws the scan frame and tip of its options.
 */
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

public class ScannerView extends View {
    private ScannerOptions options = new ScannerOptions();
    private OnScannerCompletionListener listener;
    private boolean resumed;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScannerOptions(ScannerOptions options) {
        this.options = options;
        invalidate();
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /** Takes one camera frame; a code found in it goes to the listener while the view is resumed. */
    public void decodeFrame(Bitmap frame) {
        if (!resumed || listener == null) {
            return;
        }
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            listener.onScannerCompletion(result, ResultParser.parseResult(result), frame);
        } catch (NotFoundException e) {
            // no code in this frame
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float width = options.frameWidth * metrics.density, height = options.frameHeight * metrics.density;
        float stroke = options.frameCornerWidth * metrics.density, inset = options.frameCornerInside ? stroke / 2 : 0;
        float left = (getWidth() - width) / 2, top = (getHeight() - height) / 2;
        canvas.drawColor(options.frameOutsideColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(options.frameCornerColor);
        canvas.drawRect(left + inset, top + inset, left + width - inset, top + height - inset, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(options.tipTextColor);
        paint.setTextSize(options.tipTextSize * metrics.scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(options.tipText, getWidth() / 2f, top + height + 32 * metrics.density, paint);
    }
}
