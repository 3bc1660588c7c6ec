// Stand-in for Google Play services app indexing: the API and its calls.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppIndex.API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
