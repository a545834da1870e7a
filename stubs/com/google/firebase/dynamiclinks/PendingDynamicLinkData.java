// Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (see FirebaseDynamicLinks): the deep link
// read back from the dynamic link that opened the app.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
