package com.solravex.utils.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds one queue per helper, created on first use; every request added here is tagged with TAG
 * before it is queued.
 */
public class RequestHelper {
    public static final String TAG = RequestHelper.class
            .getSimpleName();
    private RequestQueue requestQueue;

    private Context context;

    public RequestHelper(Context context){
        this.context = context;
    }

    public RequestQueue getRequestQueue() {
        // lazy initialize the request queue, the queue instance will be
        // created when it is accessed for the first time
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    public <T> void addRequest(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
}
