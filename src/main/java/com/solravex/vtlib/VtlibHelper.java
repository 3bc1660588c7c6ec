package com.solravex.vtlib;

import android.content.Context;
import android.graphics.Bitmap;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.solravex.utils.network.RequestHelper;
import com.solravex.connector2.SolraVexConnector;

/**
 * Static shared instances for the library. init must run first; getGapn and getUserId read
 * preferenceHelper without creating it.
 */
public class VtlibHelper {
    public final static String logTag = VtlibHelper.class.getSimpleName();
    private static RequestHelper cacheManager = null;
    private static SolraVexConnector serverClient = null;
    private static Preferences preferenceHelper = null;
    private static Context appContext = null;
    private static AlertManager serviceHelper = null;
    static boolean debugEnabled = false;

    public static void init(Context context) {
        // Only the first call does anything; later contexts are ignored and the first is held for
        // the process lifetime.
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
            c_2 options = new c_2.a_2()
                    .a(Bitmap.Config.ARGB_8888)
                    .a(true)
                    .b(true)
                     .a();
            e_2 imageLoaderConfig = new e_2.a_2(appContext)
                    .a(options)
                    .a();
            d_2.a().a(imageLoaderConfig);
        }
    }

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static String getGapn() {
        return preferenceHelper.getString("pref_gapn", "");
    }

    public static String getUserId()
    {
        String gapn = preferenceHelper.getString("pref_gapn", "");
        // User ids are stored per gapn value, under "pref_user_id" followed by that value.
        return preferenceHelper.getString("pref_user_id"+gapn, "");
    }

    /**
     * These getters create instances lazily and are synchronized, while init is not. All of them
     * need appContext, which is set only by init.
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
