/*
 * Wraps one Volley RequestQueue, created on first use, whose HTTP connections come from OkHttp
 * through the inner OkStack. add tags every request with the class name TAG before queueing it,
 * giving all requests one shared tag for the queue's cancelAll.
 */
package com.solravex.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestManager {
    public static final String TAG = RequestManager.class.getSimpleName();
    private RequestQueue queue;
    private Context context;

    public RequestManager(Context context) {
        this.context = context;
    }
    public RequestQueue getQueue(){
        // Volley.newRequestQueue also starts the queue's threads, so nothing runs until the first
        // add or getQueue call.
        if (queue == null) {
            queue = Volley.newRequestQueue(context, new OkStack());
        }
        return queue;
    }
    public <T> void add(Request<T> req) {
        req.setTag(TAG);
        getQueue().add(req);
    }
    public class OkStack extends HurlStack {
        private final OkUrlFactory urlFactory;
        public OkStack() {
            this(new OkHttpClient());
        }
        public OkStack(OkHttpClient client) {
            if (client == null) {
                throw new NullPointerException("Client must not be null.");
            }
            // createConnection then hands Volley connections opened through this factory.
            urlFactory = new OkUrlFactory(client);
        }
        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            return urlFactory.open(url);
        }
    }
}
