// Stand-in for Google Play services app indexing: accepts the start and end of user actions (nothing is indexed here).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppIndexApi {
    AppIndexApi() {
    }

    /** The client must have been built with AppIndex.API (getApiOptions throws otherwise). */
    public PendingResult<Status> start(GoogleApiClient client, Action action) {
        client.getApiOptions(AppIndex.API);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> end(GoogleApiClient client, Action action) {
        client.getApiOptions(AppIndex.API);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
