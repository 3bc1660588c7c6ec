package com.solravex.net;

import android.content.Context;

import com.a.a.a.g;
import com.a.a.a.l;
import com.a.a.m;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Owns one request queue, shared by every add call.
 */
public class RequestManager {
    public static final String TAG = RequestManager.class.getSimpleName();
    private m queue;
    private Context context;

    public RequestManager(Context context) {
        this.context = context;
    }
    /**
     * The queue is created on first use rather than in the constructor, and every request goes
     * through the OkStack below.
     */
    public m getQueue(){
        if (queue == null) {
            queue = l.a(context, new OkStack());
        }
        return queue;
    }
    public <T> void add(com.a.a.l<T> req) {
        req.a((Object) TAG);
        getQueue().a(req);
    }
    /**
     * Opens every HTTP connection through OkUrlFactory, so requests run on the given OkHttpClient.
     */
    public class OkStack extends g {
        private final OkUrlFactory urlFactory;
        public OkStack() {
            this(new OkHttpClient());
        }
        public OkStack(OkHttpClient client) {
            // A null client is rejected here instead of failing on the first request.
            if (client == null) {
                throw new NullPointerException("Client must not be null.");
            }
            urlFactory = new OkUrlFactory(client);
        }
        @Override
        protected HttpURLConnection a(URL url) {
            return urlFactory.open(url);
        }
    }
}
