/*
 * Scans a coupon QR code with a scanner view, or takes a code typed into a manual-entry panel, and
 * posts it with the stored token to a check endpoint. The network callbacks post results to the
 * Handler, which parses the JSON, dismisses the loading dialog and either opens HeXiaoActivity or
 * passes a status to the static RefreshListener, then closes. The field code is shared by the
 * scanner, the text watcher, the submit button and the Handler, which forwards it to
 * HeXiaoActivity. The listener must be registered before any response reaches the Handler.
 */
package com.selnolin.shopmanagement;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

@SuppressWarnings("ALL")
public class QrCodeActivity extends AppCompatActivity {
    private ScannerView scannerView;
    private ScannerOptions.Builder builder;
    private ImageView im_back, delete;
    private TextView tv_title, tv_qrcode, qrcode_insert;
    private RelativeLayout yzm_relay;
    private EditText yzm_edit;
    private Button yzm_btn;
    /**
     * Last scanned or typed code; starts empty, so pressing the button before any input posts an
     * empty code.
     */
    private String code = "";
    /**
     * Static, so one listener is shared by every instance of this activity and outlives it.
     */
    public static RefreshListener refreshListener;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.qrcode_layout);
        loadingDialog = new LoadingDialog(this, "正在验证...", R.mipmap.ic_dialog_loading);
        // Options are only collected here; initEvents applies them with build(), so it must run
        // after this chain.
        builder = new ScannerOptions.Builder();
        builder.setFrameSize(216, 216)
                .setFrameCornerColor(getResources().getColor(R.color.cornerColor))//扫描框颜色
                .setFrameCornerWidth(4)//扫描框四角线宽度
                .setTipText("将二维码放入框内，即可自动扫描")//提示文本
                .setTipTextColor(getResources().getColor(R.color.tipTextColor))//文本颜色
                .setTipTextSize(13)//文本大小
                .setFrameCornerInside(true)//设置此参数后扫描框与扫描框线条内侧对齐
                .setFrameOutsideColor(getResources().getColor(R.color.backGround));//设置扫描框之外的背景颜色
        scannerView = findViewById(R.id.scanner_view);
        yzm_relay = findViewById(R.id.yzm_layout);
        im_back = findViewById(R.id.qr_back);
        tv_title = findViewById(R.id.tv_hexiao);
        delete = findViewById(R.id.et_delete);
        yzm_btn = findViewById(R.id.btn_yzm);
        yzm_edit = findViewById(R.id.et_yzm);
        tv_qrcode = findViewById(R.id.tv_qrcode);
        qrcode_insert = findViewById(R.id.qrcode_insert);
        initEvents();
    }

    /**
     * Wires the views found in onCreate and so must be called after they are assigned.
     */
    private void initEvents() {
        scannerView.setScannerOptions(builder.build());
        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Switching to manual entry shows the input panel, darkens the back icon and title, and
        // pauses scanning so no scan result arrives while typing.
        qrcode_insert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yzm_relay.setVisibility(View.VISIBLE);
                im_back.setImageResource(R.mipmap.qr_back_black);
                tv_title.setTextColor(getResources().getColor(R.color.qr_title_black));
                scannerView.onPause();
            }
        });
        // Reverses the manual-entry switch and restarts scanning.
        tv_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yzm_relay.setVisibility(View.INVISIBLE);
                im_back.setImageResource(R.mipmap.qr_back);
                tv_title.setTextColor(getResources().getColor(R.color.qr_title_white));
                scannerView.onResume();
            }
        });
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so a change that inserts none,
                // such as a backspace, takes the branch below instead.
                if (count != 0) {
                    delete.setVisibility(View.VISIBLE);
                    // insert a space after every group of four characters
                    int len = s.length() + 1;
                    // With four characters len is 5, so a space is appended and the cursor moved
                    // to 5. With nine characters ("abcd efgh") len is 10 and a second space is
                    // added. At fourteen characters len is 15, which fails len < 12, so at most
                    // two spaces are ever inserted.
                    if (len % 5 == 0 && len < 12) {
                        // setText re-enters onTextChanged, but the new length plus one is no
                        // longer a multiple of five, so it does not recurse again.
                        yzm_edit.setText(s + " ");
                        yzm_edit.setSelection(len);
                    }
                    code = s.toString();
                }
                if (count == 0) {
                    delete.setVisibility(View.GONE);
                    code = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yzm_edit.setText("");
            }
        });
        yzm_edit.addTextChangedListener(watcher);
        scannerView.setOnScannerCompletionListener(new OnScannerCompletionListener() {
            @Override
            public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
                // Only a non-empty decoded text starts a check; it is stored in code so a
                // successful check can pass it on.
                if (rawResult != null && !rawResult.getText().equals("")) {
                    loadingDialog.show();
                    code = rawResult.getText();
                    couponcheck((String) SPUtils.get(QrCodeActivity.this, "token", ""), rawResult.getText());
                }
                if (rawResult != null) {
                    Log.e("code", rawResult.getText());
                }
            }
        });
        yzm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("code", code);
                // Removes the spaces the text watcher inserted, e.g. "abcd efgh" is posted as
                // "abcdefgh".
                code = code.replaceAll(" ", "");
                loadingDialog.show();
                couponcheck((String) SPUtils.get(QrCodeActivity.this, "token", ""), code);
            }
        });
    }

    /**
     * Receives what 1 with the response body, or what 10000 on request failure, as set in
     * couponcheck; the dialog is dismissed first in both cases.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.dismiss();
            if (msg.what == 1) {
                String result = (String) msg.obj;
                Log.e("js", result);
                BaseBean baseBean = new Gson().fromJson(result, BaseBean.class);
                // Both the outer code and the nested result code must be "100" to open
                // HeXiaoActivity; an outer "100" with any other nested code goes to the listener
                // with status "18006".
                if (baseBean.getCode().equals("100")) {
                    if (baseBean.getResult().getCode().equals("100")) {
                        Intent intent = new Intent(QrCodeActivity.this, HeXiaoActivity.class);
                        // A type of 0 builds the name from the consume value plus a suffix; any
                        // other type uses the coupon's own name.
                        if (baseBean.getResult().getShopCoupon().getType() == 0) {
                            intent.putExtra("name", baseBean.getResult().getShopCoupon().getConsume() + "元代金券");
                        } else {
                            intent.putExtra("name", baseBean.getResult().getShopCoupon().getName());
                        }
                        intent.putExtra("amount", baseBean.getResult().getShopCoupon().getAmount() + "元");
                        // useDate is in seconds; casting to long before multiplying by 1000 avoids
                        // int overflow, since values around 1,600,000,000 times 1000 exceed the
                        // int range.
                        intent.putExtra("gmsj", stampToDate((long) baseBean.getResult().getShopCoupon().getUseDate() * 1000));
                        int startTime = baseBean.getResult().getShopCoupon().getEffectDate();
                        int endTime = baseBean.getResult().getShopCoupon().getExpireDate();
                        Log.e("time", "startTime" + startTime);
                        Log.e("time", "endTime" + endTime);
                        Log.e("time", "timetodate" + TimetoDate(startTime));
                        // Builds a "start~end" range from the two second-based times, each
                        // formatted as yyyy.MM.dd.
                        intent.putExtra("yxrq", TimetoDate(startTime) + "~" + TimetoDate(endTime));
                        intent.putExtra("code", code);
                        startActivity(intent);
                        finish();
                    } else {
                        String refuse = baseBean.getResult().getShopCoupon().getShopName();
                        String time = stampToDate((long) baseBean.getResult().getShopCoupon().getUseDate() * 1000);
                        // refreshListener is static and must be registered through
                        // setRefreshListener before any response reaches these branches.
                        refreshListener.refresh("18006", refuse, time);
                        finish();
                    }
                }
                // These outer codes are passed straight through as the status with empty strings;
                // calling finish first, as in the last two branches, does not stop the refresh
                // call that follows.
                if (baseBean.getCode().equals("18004")) {
                    refreshListener.refresh("18004", "", "");
                    finish();
                }
                if (baseBean.getCode().equals("18005")) {
                    refreshListener.refresh("18005", "", "");
                    finish();
                }
                if (baseBean.getCode().equals("18009")) {
                    finish();
                    refreshListener.refresh("18009", "", "");
                }
                if (baseBean.getCode().equals("10000")) {
                    finish();
                    refreshListener.refresh("10000", "", "");
                }
            }
            // Distinct from the outer JSON code "10000"; this only comes from the failed callback
            // and keeps the activity open for another try.
            if (msg.what == 10000) {
                Toast.makeText(QrCodeActivity.this, "核销失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * The scanner follows the activity lifecycle, so scanning runs only while the activity is in
     * the foreground.
     */
    @Override
    protected void onResume() {
        scannerView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        scannerView.onPause();
        super.onPause();
    }

    /**
     * Sends a single "code" entry; the token goes as a separate argument to NetUtils, and both
     * callbacks only build a Message so that all result handling happens in the Handler.
     */
    public void couponcheck(String token, String code) {
        Map<String, String> map = new ConcurrentSkipListMap<>();
        map.put("code", code);
        NetUtils.getInstance().postDataAsynToNet(token, AppUrl.couponCheck, map, new NetUtils.MyNetCall() {
            @Override
            public void success(Call call, Response response) throws IOException {
                // The body can be read only once, so it is turned into a string here and passed as
                // the message object.
                String string = response.body().string();
                Message message = new Message();
                message.what = 1;
                message.obj = string;
                handler.sendMessage(message);
            }

            @Override
            public void failed(Call call, IOException e) {
                Message message = new Message();
                message.what = 10000;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * status is a result code string; refuse and time are only filled for "18006", with the shop
     * name and the formatted use time.
     */
    public interface RefreshListener {
        void refresh(String status, String refuse, String time);
    }

    /**
     * Must be called before couponcheck's response is handled.
     */
    public static void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    //时间戳转时间
    private String TimetoDate(int cc_time) {
        // Input is seconds; the cast to long precedes the multiply for the same overflow reason as
        // with useDate.
        long temp = (long) cc_time * 1000;
        Timestamp ts = new Timestamp(temp);
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
        return dateFormat.format(ts);
    }

    //时间戳转时间
    public static String stampToDate(long s) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Date date = new Date(s);
        return simpleDateFormat.format(date);
    }
}
