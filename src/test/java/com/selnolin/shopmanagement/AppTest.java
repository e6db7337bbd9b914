/*
 * Robolectric tests against ServerTest's server. They check that the launcher buttons start each
 * screen, that a refusal reported through QrCodeActivity's listener reaches the main screen's
 * status text, and that the installed uncaught-exception handler writes a crash log.
 */
package com.selnolin.shopmanagement;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppTest extends ServerTest {
    @Test
    public void launcherOpensEachScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ShopManApplication);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_qrcode).performClick();
        // getNextStartedActivity removes the Intent it returns, so the next call sees the Intent
        // from the register click.
        assertEquals(QrCodeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_register).performClick();
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        Robolectric.buildActivity(RegisterActivity.class, register).setup();
        // Calls the static listener directly, without any scan; MainActivity set it in onCreate.
        QrCodeActivity.refreshListener.refresh("18006", "老街面馆", "2026.01.02 10:00:00");
        assertEquals("优惠券已于2026.01.02 10:00:00在老街面馆使用", ((TextView) main.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void crashIsLogged() {
        // Calls the default handler directly instead of throwing, so the test thread goes on. The
        // test expects exactly one log file, so the crash folder must hold no earlier logs.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
        assertEquals(1, logs.length);
    }
}
