/*
 * Carries the Uri of a downloaded update apk that is ready to install; the constructor sets it
 * once.
 */
package me.everything.backstage.Events;

import android.net.Uri;

/**
 * An event notifying that an update apk was downloaded and is ready to install
 */
public class DownloadCompletedEvent {
    private Uri mUri;

    public DownloadCompletedEvent(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
