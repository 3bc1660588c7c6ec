/*
 * Application subclass that builds the process-wide helpers when the app starts and hands them out
 * through static synchronized getters: the request queue wrapper, the prefs store, the server
 * connector aimed at the GAPNServerUrl resource and the string preferences. onCreate also
 * configures the shared image loader with memory and disk caching and initialises Vtlib. Every
 * getter returns null until onCreate has run, so callers depend on the Application having been
 * created first.
 */
package com.solravex.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solravex.adminconsole.R;
import com.solravex.connector.PrefsStore;
import com.solravex.connector.SolraVexConnector;
import com.solravex.net.RequestManager;
import com.solravex.vtlib.VtlibHelper;

import java.util.HashMap;

public class TheApp extends Application {
    public static final String TAG = TheApp.class.getSimpleName();
    public static HashMap<String, String> values = new HashMap<>();
    public static Context appContext;
    private static RequestManager requests;
    private static SolraVexConnector serverApi;
    private static AppPrefs prefs;
    private static PrefsStore storage;

    public static synchronized RequestManager getRequests() {
        return requests;
    }
    public static synchronized SolraVexConnector getServerApi() {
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
        // Installed before onCreate so classes in secondary dex files can load on platforms
        // without native multidex support.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Base context shared by every helper built below and by static users of appContext.
        appContext = getBaseContext();
        requests = new RequestManager(appContext);
        storage = new PrefsStore(appContext);
        serverApi = new SolraVexConnector(appContext, appContext.getString(R.string.GAPNServerUrl));
        prefs = new AppPrefs(appContext);
        // ARGB_8888 keeps full colour and alpha; ImageLoader must be initialised like this before
        // any display call.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
        // Initialize Vtlib data
        VtlibHelper.init(appContext);
    }
}
