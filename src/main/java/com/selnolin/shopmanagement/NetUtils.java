/*
 * A lazily created singleton wraps one OkHttpClient, so every request shares its connection pool
 * and dispatcher. Each public method builds a Request carrying the "token" header and passes it to
 * enqueue. enqueue forwards OkHttp's Callback to the caller's MyNetCall on OkHttp's background
 * thread, so callers move results to the main thread themselves.
 */
package com.selnolin.shopmanagement;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One OkHttp client for the app. The token goes in the "token" header, and MyNetCall is called on
 * OkHttp's thread.
 */
public class NetUtils {
    private static NetUtils netUtils;
    private OkHttpClient client = new OkHttpClient();

    /**
     * synchronized, so two threads racing on the first call get the same instance.
     */
    public static synchronized NetUtils getInstance() {
        if (netUtils == null) {
            netUtils = new NetUtils();
        }
        return netUtils;
    }

    public void postDataAsynToNet(String token, String url, Map<String, String> map, MyNetCall myNetCall) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        // The POST body is form-encoded from the map entries, in the order the map iterates them.
        enqueue(new Request.Builder().url(url).header("token", token).post(body.build()).build(), myNetCall);
    }

    public void getDataAsynFromNet(String token, String url, MyNetCall myNetCall) {
        // No method is set, so the builder defaults to GET.
        enqueue(new Request.Builder().url(url).header("token", token).build(), myNetCall);
    }

    private void enqueue(Request request, final MyNetCall myNetCall) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only connection failures and cancellation come here; an HTTP error status such
                // as 404 or 500 still goes to success.
                myNetCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The receiver gets the open Response and is responsible for reading or closing
                // its body.
                myNetCall.success(call, response);
            }
        });
    }

    public interface MyNetCall {
        void success(Call call, Response response) throws IOException;

        void failed(Call call, IOException e);
    }
}
