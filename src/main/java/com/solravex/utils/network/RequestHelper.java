package com.solravex.utils.network;

import android.content.Context;

import com.a.a.a.l;
import com.a.a.m;

/**
 * Holds one queue per helper, created on first use; every request added here is tagged with TAG
 * before it is queued.
 */
public class RequestHelper {
    public static final String TAG = RequestHelper.class
            .getSimpleName();
    private m requestQueue;

    private Context context;

    public RequestHelper(Context context){
        this.context = context;
    }

    public m getRequestQueue() {
        // lazy initialize the request queue, the queue instance will be
        // created when it is accessed for the first time
        if (requestQueue == null) {
            requestQueue = l.a(context);
        }

        return requestQueue;
    }

    public <T> void addRequest(com.a.a.l<T> req) {
        req.a((Object) TAG);
        getRequestQueue().a(req);
    }
}
