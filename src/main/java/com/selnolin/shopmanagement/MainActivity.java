/*
 * Launcher screen. Its two buttons start QrCodeActivity and RegisterActivity. In onCreate it also
 * registers a listener on QrCodeActivity, so the result of a coupon check made there is written
 * into this screen's tv_status.
 */
package com.selnolin.shopmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Launcher: opens coupon checking or shop registration, and shows the status a coupon check
 * reports.
 */
public class MainActivity extends AppCompatActivity {
    private TextView tv_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        tv_status = findViewById(R.id.tv_status);
        findViewById(R.id.btn_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, QrCodeActivity.class));
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RegisterActivity.class));
            }
        });
        // The listener is registered through a static setter on QrCodeActivity, so it stays in
        // place after one check, and the MainActivity created most recently is the one that gets
        // results.
        QrCodeActivity.setRefreshListener(new QrCodeActivity.RefreshListener() {
            @Override
            public void refresh(String status, String refuse, String time) {
                // status must be non-null for equals. Any code other than the four listed falls
                // through to the generic failure text with the raw code added. refuse and time are
                // used only for 18006: refresh("18006", "老街面馆", "2026.01.02 10:00:00") produces
                // the text that AppTest expects.
                if (status.equals("18004")) {
                    tv_status.setText("核销码不存在");
                } else if (status.equals("18005")) {
                    tv_status.setText("优惠券已过期");
                } else if (status.equals("18006")) {
                    tv_status.setText("优惠券已于" + time + "在" + refuse + "使用");
                } else if (status.equals("18009")) {
                    tv_status.setText("优惠券未到使用时间");
                } else {
                    tv_status.setText("核销失败：" + status);
                }
            }
        });
    }
}
