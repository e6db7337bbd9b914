/*
 * Shows one checked coupon taken entirely from the extras of the Intent that started the screen.
 * Each of five TextViews gets one String extra, and four of them get a fixed label in front; the
 * back view closes the screen, and nothing is fetched or stored.
 */
package com.selnolin.shopmanagement;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * A checked coupon: name, amount, use time, validity and code.
 */
public class HeXiaoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.hexiao_layout);
        ((TextView) findViewById(R.id.tv_name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.tv_amount)).setText("金额：" + getIntent().getStringExtra("amount"));
        ((TextView) findViewById(R.id.tv_gmsj)).setText("使用时间：" + getIntent().getStringExtra("gmsj"));
        ((TextView) findViewById(R.id.tv_yxrq)).setText("有效期：" + getIntent().getStringExtra("yxrq"));
        ((TextView) findViewById(R.id.tv_code)).setText("核销码：" + getIntent().getStringExtra("code"));
        findViewById(R.id.hx_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish ends only this screen and goes back to the one that started it.
                finish();
            }
        });
    }
}
