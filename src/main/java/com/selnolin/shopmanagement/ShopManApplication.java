/*
 * Runs once when the process starts: it allows the X5 web kernel to download without Wi-Fi and
 * starts X5 initialization with callbacks that do nothing. It then installs the crash log handler
 * on the application context.
 */
package com.selnolin.shopmanagement;

import android.app.Application;

import com.tencent.smtt.sdk.QbSdk;

public class ShopManApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean arg0) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);


        MyCrashHandler.getInstance().init(getApplicationContext());  //初始化崩溃日志

    }

}
