/*
 * Drives QrCodeActivity in two ways: feeding QR bitmaps to ScannerView.decodeFrame, or typing
 * codes. Each test then waits for the screen to finish and inspects the Intent it started. The
 * tests check that a valid coupon opens HeXiaoActivity with formatted extras, that a typed code is
 * shown in groups of four but sent without spaces, that each refusal code reaches the static
 * listener with no screen started, and that a stopped server produces a retry toast.
 */
package com.selnolin.shopmanagement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mylhyl.zxing.scanner.ScannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CouponTest extends ServerTest {
    /**
     * Written by the listener set in the refusal test and read after each case.
     */
    String status;

    /**
     * Draws the text as a 200 by 200 QR bitmap, one pixel at a time with set modules black, for
     * decodeFrame to read back.
     */
    static Bitmap qrFrame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return frame;
    }

    /**
     * Waits until the activity is finishing, which both the success and the refusal paths reach
     * here, then returns the started Intent, or null when none was started.
     */
    static Intent checked(final QrCodeActivity activity) throws Exception {
        waitFor(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void scannedCodeShowsCouponOnlyWhileScannerRuns() throws Exception {
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        ScannerView scanner = activity.findViewById(R.id.scanner_view);
        // qrcode_insert opens the typing panel, making yzm_layout visible.
        activity.findViewById(R.id.qrcode_insert).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.yzm_layout).getVisibility());
        scanner.decodeFrame(qrFrame("100000000001"));
        // tv_qrcode closes the panel again; afterwards yzm_layout is INVISIBLE, and no dialog has
        // appeared for the frame decoded while the panel was up.
        activity.findViewById(R.id.tv_qrcode).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.yzm_layout).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // The same code again, this time with the scanner running, so this frame starts the check.
        scanner.decodeFrame(qrFrame("100000000001"));

        Intent intent = checked(activity);
        assertEquals(HeXiaoActivity.class.getName(), intent.getComponent().getClassName());
        SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
        assertEquals("20元代金券", intent.getStringExtra("name"));
        assertEquals("5元", intent.getStringExtra("amount"));
        // The use time is the moment of the check, so only its date part is compared.
        assertTrue(intent.getStringExtra("gmsj").startsWith(day.format(new Date())));
        // The validity is two yyyy.MM.dd dates joined by a tilde, formatted in the local time zone
        // from millisecond values, which are the coupon's second-based dates times 1000.
        assertEquals(day.format(new Date(1700000000000L)) + "~" + day.format(new Date(2000000000000L)), intent.getStringExtra("yxrq"));
        assertEquals("100000000001", intent.getStringExtra("code"));

        HeXiaoActivity result = Robolectric.buildActivity(HeXiaoActivity.class, intent).setup().get();
        assertEquals("20元代金券", ((TextView) result.findViewById(R.id.tv_name)).getText().toString());
        result.findViewById(R.id.hx_back).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void typedCodeIsGroupedAndSentWithoutSpaces() throws Exception {
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.et_yzm);
        activity.findViewById(R.id.qrcode_insert).performClick();
        // Typing one character and pressing delete clears the field, and the delete view turns
        // GONE once the field is empty.
        edit.append("9");
        activity.findViewById(R.id.et_delete).performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.et_delete).getVisibility());
        for (char c : "100000000002".toCharArray()) {
            edit.append(String.valueOf(c));
        }
        // Twelve digits are shown as three groups of four separated by spaces, while the code
        // extra below shows the bare 12 digits were sent.
        assertEquals("1000 0000 0002", edit.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_delete).getVisibility());
        activity.findViewById(R.id.btn_yzm).performClick();

        Intent intent = checked(activity);
        assertEquals("招牌奶茶一杯", intent.getStringExtra("name"));
        assertEquals("12元", intent.getStringExtra("amount"));
        assertEquals("100000000002", intent.getStringExtra("code"));
    }

    @Test
    public void eachRefusalReachesTheListenerAndClosesTheScreen() throws Exception {
        // The listener joins status, refuse and time with single spaces, so a refusal with empty
        // refuse and time gives the code followed by two spaces, for example "18004  ".
        QrCodeActivity.setRefreshListener((status, refuse, time) -> this.status = status + " " + refuse + " " + time);
        // Each scanned code is paired with the expected joined text. Only the 18006 case carries a
        // shop name and a use time, which stampToDate formats from milliseconds.
        String[][] cases = {
                {"999999999999", "18004  "},
                {"100000000003", "18005  "},
                {"100000000004", "18009  "},
                {"100000000005", "18006 老街面馆 " + QrCodeActivity.stampToDate(1760000000000L)}};
        for (String[] c : cases) {
            QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
            ((ScannerView) activity.findViewById(R.id.scanner_view)).decodeFrame(qrFrame(c[0]));
            // A refusal finishes the activity without starting HeXiaoActivity.
            assertNull(checked(activity));
            assertEquals(c[1], status);
        }
        // The null case submits an untouched field, and the other case types a code and then
        // deletes it; both send an empty code, which is refused with 18004.
        for (String typed : new String[]{null, "100000000002"}) {
            QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
            if (typed != null) {
                ((EditText) activity.findViewById(R.id.et_yzm)).append(typed);
                activity.findViewById(R.id.et_delete).performClick();
            }
            activity.findViewById(R.id.btn_yzm).performClick();
            assertNull(checked(activity));
            assertEquals("18004  ", status);
        }
    }

    @Test
    public void failedRequestAsksToRetry() throws Exception {
        // The server is stopped before the scan, so the request fails; the test then expects the
        // retry toast and a screen that stays open.
        server.stop(0);
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        ((ScannerView) activity.findViewById(R.id.scanner_view)).decodeFrame(qrFrame("100000000001"));
        // The toast is shown only after a callback reaches the main thread, so waitFor keeps
        // running the looper until it appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("核销失败，请重试！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
