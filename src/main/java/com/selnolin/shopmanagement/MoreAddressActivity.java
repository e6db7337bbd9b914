/*
 * Place picker for a shop location. The search button sends an asynchronous GET with the
 * URL-encoded keyword. The reply body is handed to the main thread through a Handler message,
 * parsed as a PlaceBean and shown as one name-and-address row per place. places and the adapter
 * rows are filled from the same list in the same order, so tapping row n returns place n. Its
 * fields go into the result Intent with RESULT_OK before the screen finishes.
 */
package com.selnolin.shopmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Shop location picker: searches places by keyword and returns the tapped one with RESULT_OK.
 */
public class MoreAddressActivity extends AppCompatActivity {
    private EditText et_search;
    private ArrayAdapter<String> adapter;
    /**
     * Replaced as a whole by each reply; it has to stay in the same order as the adapter rows
     * because taps look places up by position.
     */
    private List<PlaceBean.Result> places = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_address_layout);
        et_search = findViewById(R.id.et_search);
        ListView lv_address = findViewById(R.id.lv_address);
        // No item list is passed here, so the adapter starts empty and gets its rows in
        // handleMessage.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lv_address.setAdapter(adapter);
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(et_search.getText().toString());
            }
        });
        lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes places directly, which works because handleMessage built the
                // rows from this same list in order.
                PlaceBean.Result place = places.get(position);
                Intent intent = new Intent();
                // These extra keys are what the caller reads from the result; lat and lng are
                // stored as doubles.
                intent.putExtra("location_text", place.name);
                intent.putExtra("location_lat", place.lat);
                intent.putExtra("location_lng", place.lng);
                intent.putExtra("province", place.province);
                intent.putExtra("city_name", place.city);
                intent.putExtra("area", place.area);
                intent.putExtra("address", place.address);
                intent.putExtra("uid", place.uid);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void search(String keyword) {
        try {
            // Turns spaces and non-ASCII keywords into query-string form. encode declares
            // UnsupportedEncodingException, which is an IOException, and every Java platform has
            // to support UTF-8.
            keyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (IOException ignored) {
        }
        NetUtils.getInstance().getDataAsynFromNet("", AppUrl.searchPlace + keyword, new NetUtils.MyNetCall() {
            @Override
            public void success(Call call, Response response) throws IOException {
                Message message = new Message();
                message.what = 1;
                // string() reads the whole body on OkHttp's worker thread, where views must not be
                // touched, so the text goes to the main-thread handler.
                message.obj = response.body().string();
                handler.sendMessage(message);
            }

            @Override
            public void failed(Call call, IOException e) {
            }
        });
    }

    /**
     * A Handler built without a Looper argument binds to the thread that creates it, here the
     * activity's main thread, so handleMessage may update the adapter.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // places is replaced before the adapter is rebuilt, so positions match by the time a
            // row can be tapped.
            places = new Gson().fromJson((String) msg.obj, PlaceBean.class).result;
            adapter.clear();
            for (PlaceBean.Result place : places) {
                adapter.add(place.name + "\n" + place.address);
            }
        }
    };
}
