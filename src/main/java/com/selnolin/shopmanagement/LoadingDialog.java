package com.selnolin.shopmanagement;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A dialog with an image and a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, String message, int imageRes) {
        super(context);
        setContentView(R.layout.dialog_loading);
        ((ImageView) findViewById(R.id.iv_loading)).setImageResource(imageRes);
        ((TextView) findViewById(R.id.tv_loading)).setText(message);
    }
}
