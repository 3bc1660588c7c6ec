/*
 * Static holder for library-wide objects: the request helper, the server connector, the
 * preferences and the alert manager. init creates any that are missing on its first call and sets
 * up Universal Image Loader with memory and disk caching by default. The synchronized getters
 * create missing instances lazily from the stored application context, so init must run before
 * them.
 */
package com.solravex.vtlib;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solravex.utils.network.RequestHelper;
import com.solravex.connector2.SolraVexConnector;

public class VtlibHelper {
    public final static String logTag = VtlibHelper.class.getSimpleName();
    private static RequestHelper cacheManager = null;
    private static SolraVexConnector serverClient = null;
    private static Preferences preferenceHelper = null;
    private static Context appContext = null;
    private static AlertManager serviceHelper = null;
    static boolean debugEnabled = false;

    public static void init(Context context) {
        // Only the first call acts. Later calls are ignored, even with another context.
        if(appContext == null) {
            appContext = context;
            if(cacheManager == null)
                cacheManager = new RequestHelper(appContext);
            if(preferenceHelper == null) {
                preferenceHelper = new Preferences(appContext);
            }
            if(serverClient == null) {
                serverClient = new SolraVexConnector(appContext, appContext.getString(AppResources.StringRes.GAPNServerUrl));
            }
            if(serviceHelper == null) {
                serviceHelper = new AlertManager(appContext);
            }
            // ARGB_8888 bitmaps, cached both in memory and on disk, become the loader's defaults.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                     .build();
            ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(appContext)
                    .defaultDisplayImageOptions(options)
                    .build();
            ImageLoader.getInstance().init(imageLoaderConfig);
        }
    }

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static String getGapn() {
        // Reads the field directly rather than through getPreferenceHelper, so it needs init to
        // have run.
        return preferenceHelper.getString("pref_gapn", "");
    }

    public static String getUserId()
    {
        String gapn = preferenceHelper.getString("pref_gapn", "");
        // The user id key ends with the gapn value, so each gapn keeps its own id. Both reads
        // default to an empty string.
        return preferenceHelper.getString("pref_user_id"+gapn, "");
    }

    /**
     * Synchronized on the class, so concurrent first callers of these getters share one lazily
     * created instance.
     */
    public static synchronized Preferences getPreferenceHelper() {
        if(preferenceHelper == null) {
            preferenceHelper = new Preferences(appContext);
        }
        return preferenceHelper;
    }

    public static synchronized RequestHelper getCacheManager() {
        if(cacheManager == null)
            cacheManager = new RequestHelper(appContext);
        return cacheManager;
    }

    public static synchronized SolraVexConnector getServerClient() {
        if(serverClient == null) {
            serverClient = new SolraVexConnector(appContext, appContext.getString(AppResources.StringRes.GAPNServerUrl));
        }
        return serverClient;
    }
}
