/*
 * Walks RegisterActivity's form against ShopServer, with one helper per step. locate runs a place
 * search in MoreAddressActivity and feeds the pick back. chooseCategory picks the first row in
 * TypeActivity. pick simulates a camera or album photo and waits for the upload toast. submit
 * clicks commit and returns the toast it produces, so tests can step through each validation
 * message in order. The tests also check a successful registration, refusals of a repeated phone
 * and an unknown provider, an upload-token failure, and choosing or cancelling a category.
 */
package com.selnolin.shopmanagement;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends ServerTest {
    /**
     * Replaced in each test or by fillForm; the helpers always act on whichever activity is
     * current.
     */
    RegisterActivity activity;

    /** Clicks submit and waits for the toast it gives. */
    String submit() throws Exception {
        // Clearing the last toast makes waitFor wait for the toast from this click; an older toast
        // would otherwise end the wait at once.
        ShadowToast.reset();
        activity.findViewById(R.id.register_commit).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    Intent started(int viewId) {
        activity.findViewById(viewId).performClick();
        // Returns the Intent the click started, or null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    void locate() throws Exception {
        // Clicking the shop-name field opens the place picker.
        Intent intent = started(R.id.et_fws);
        MoreAddressActivity places = Robolectric.buildActivity(MoreAddressActivity.class, intent).setup().get();
        ((EditText) places.findViewById(R.id.et_search)).setText("湖滨");
        places.findViewById(R.id.btn_search).performClick();
        ListView list = places.findViewById(R.id.lv_address);
        // The server returns exactly one place for this keyword, so waiting for one row also waits
        // for the asynchronous reply.
        waitFor(() -> list.getCount() == 1);
        // Tapping row 0 sets RESULT_OK with the place extras, and receiveResult hands them to
        // RegisterActivity the way a real activity result would.
        list.performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
    }

    Intent chooseCategory() throws Exception {
        // tags is a static list that RegisterActivity fills from the category request; the test
        // waits until it is non-empty before opening TypeActivity.
        waitFor(() -> !RegisterActivity.tags.isEmpty());
        Intent intent = started(R.id.et_type);
        TypeActivity types = Robolectric.buildActivity(TypeActivity.class, intent).setup().get();
        RecyclerView list = types.findViewById(R.id.type_recy);
        // Robolectric runs no layout pass by itself, so measure and layout are what make the
        // RecyclerView create its rows; getChildAt(0) is then the first category.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        shadowOf(activity).receiveResult(intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        // Returned so a test can read typesid and typesname.
        return shadowOf(types).getResultIntent();
    }

    void photo(int viewId, String source) throws Exception {
        assertEquals("上传成功", pick(viewId, source));
    }

    /** Picks a photo by camera or from the album (a file or a content Uri); returns the toast its upload gives. */
    String pick(int viewId, String source) throws Exception {
        activity.findViewById(viewId).performClick();
        boolean camera = source.equals("camera");
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(camera ? R.id.tv_paishe : R.id.tv_photo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // nanoTime gives each call a new file name, so photos from different calls don't overwrite
        // each other.
        File file = new File(Environment.getExternalStorageDirectory(), System.nanoTime() + ".jpg");
        Uri uri = Uri.fromFile(file);
        if (camera) {
            // For the camera, the app chose the output Uri, so the photo is written to the file
            // named by that Uri's last path segment in external storage.
            file = new File(Environment.getExternalStorageDirectory(), ((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        } else if (source.equals("content")) {
            // For an album content Uri, the registered provider answers any query with one row
            // whose DATA column is the file path, which getRealPathFromUri reads.
            uri = Uri.parse("content://media/external/images/media/7");
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file.getPath()});
            ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
                public boolean onCreate() { return true; }
                public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return cursor; }
                public String getType(Uri u) { return null; }
                public Uri insert(Uri u, ContentValues v) { return null; }
                public int delete(Uri u, String s, String[] a) { return 0; }
                public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
            });
        }
        // The file has to exist before the result is delivered, because the result starts the
        // upload that reads it.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ShadowToast.reset();
        // Delivering RESULT_OK with the Uri starts the token request and the upload; the toast
        // marks the end of both.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    void fillForm(String phone) throws Exception {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        locate();
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        // FileProvider keeps the first test's storage root, so only one test takes a photo by camera.
        photo(R.id.mt_photo, "file");
        photo(R.id.shop_photo, "file");
        photo(R.id.id_photo, "file");
        chooseCategory();
    }

    @Test
    public void eachMissingFieldIsToldThenTheShopIsRegistered() throws Exception {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each submit with fields missing reports only the first missing field, in this order:
        // name, address, phone, the three photos, then category.
        assertEquals("请输入店铺名！", submit());
        ((EditText) activity.findViewById(R.id.et_fws)).setText("湖滨奶茶店");
        assertEquals("请输入店铺地址！", submit());
        locate();
        // The address field is filled from the address extra of the picked place.
        assertEquals("湖滨路12号", ((EditText) activity.findViewById(R.id.et_address)).getText().toString());
        assertEquals("请输入您的电话！", submit());
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13700000001");
        assertEquals("请上传门头照！", submit());
        // Each photo slot uses a different source: camera, file Uri and content Uri.
        photo(R.id.mt_photo, "camera");
        assertEquals("请上传店内照！", submit());
        photo(R.id.shop_photo, "file");
        assertEquals("请上传营业执照！", submit());
        photo(R.id.id_photo, "content");
        assertEquals("请选择您的经营类别！", submit());
        chooseCategory();
        assertFalse(activity.isFinishing());
        // The activity finishes only after a successful submit.
        assertEquals("提交成功，我们将在1-3个工作日进行审核，请留意短信通知", submit());
        assertTrue(activity.isFinishing());
        // The three uploads leave three regular files in the per-test folder handed to the server.
        assertEquals(3, Files.walk(uploads.getRoot().toPath()).filter(Files::isRegularFile).count());
    }

    @Test
    public void repeatedPhoneAndUnknownProviderAreRefused() throws Exception {
        fillForm("13700000002");
        ((EditText) activity.findViewById(R.id.et_id)).setText("13900000000");
        // The first submit, with a provider id the server accepts, registers the phone and
        // finishes the activity.
        submit();
        assertTrue(activity.isFinishing());
        fillForm("13700000002");
        ((EditText) activity.findViewById(R.id.et_id)).setText("13000000000");
        // With the same phone and an unknown id the provider refusal comes back; with the id
        // cleared, the phone is refused as already submitted, and the screen stays open.
        assertEquals("该服务商不存在，请检查后重新输入!", submit());
        ((EditText) activity.findViewById(R.id.et_id)).setText("");
        assertEquals("您已提交过店铺认证，请勿重复提交!", submit());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedUploadTokenClosesTheDialog() throws Exception {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The server is stopped after the screen opens, so the upload-token request fails, which
        // gives the network toast; the loading dialog must end up closed.
        server.stop(0);
        assertEquals("网络异常，请重试！", pick(R.id.mt_photo, "file"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void categoryIsChosenOrLeftAsItWas() throws Exception {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Intent chosen = chooseCategory();
        // The first category row has id 1, and four categories were loaded in total.
        assertEquals(1, chosen.getIntExtra("typesid", -1));
        assertEquals("餐饮美食", chosen.getStringExtra("typesname"));
        assertEquals(4, RegisterActivity.tags.size());
        // TypeActivity started without an Intent; pressing back leaves RESULT_CANCELED, so the
        // earlier choice is kept.
        TypeActivity types = Robolectric.buildActivity(TypeActivity.class).setup().get();
        types.findViewById(R.id.type_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(types).getResultCode());
    }
}
