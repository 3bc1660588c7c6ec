package com.solravex.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.solravex.adminconsole.R;
import com.solravex.connector.PrefsStore;
import com.solravex.connector.ServerConnector;
import com.solravex.net.RequestManager;
import com.solravex.vtlib.VtlibHelper;

import java.util.HashMap;

/**
 * Holds process-wide helpers that are created once in onCreate. Every static getter returns null
 * until onCreate has run.
 */
public class TheApp extends Application {
    public static final String TAG = TheApp.class.getSimpleName();
    public static HashMap<String, String> values = new HashMap<>();
    public static Context appContext;
    private static RequestManager requests;
    private static ServerConnector serverApi;
    private static AppPrefs prefs;
    private static PrefsStore storage;

    public static synchronized RequestManager getRequests() {
        return requests;
    }
    public static synchronized ServerConnector getServerApi() {
        return serverApi;
    }
    public static synchronized AppPrefs getPrefs() {
        return prefs;
    }
    public static synchronized PrefsStore getStorage() {
        return storage;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must stay in attachBaseContext, which runs before onCreate.
        android.support.e.a_2.a(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because every helper built below takes this context.
        appContext = getBaseContext();
        requests = new RequestManager(appContext);
        storage = new PrefsStore(appContext);
        // The server base URL is read from the GAPNServerUrl string resource.
        serverApi = new ServerConnector(appContext, appContext.getString(R.string.GAPNServerUrl));
        prefs = new AppPrefs(appContext);
        c_2 defaultOptions = new c_2.a_2()
                .a(Bitmap.Config.ARGB_8888)
                .a(true)
                .b(true)
                .a();
        e_2 config = new e_2.a_2(appContext)
                .a(defaultOptions)
                .a();
        d_2.a().a(config);
        // Initialize Vtlib data
        VtlibHelper.init(appContext);
    }
}
