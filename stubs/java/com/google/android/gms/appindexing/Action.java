// Stand-in for Google Play services app indexing: a user action in the app (for example viewing a page).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public final String type, name;
    public final Uri webUrl, appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl, appUri);
    }
}
