/*
 * Adapts an InputContentInfo to the DataState interface by forwarding each call to the wrapped
 * instance. It can wrap an existing instance or build a new one from a content URI, a description
 * and a link URI.
 */
package app.inputmethod;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class ContentInfoWrapper implements DataState {

    public final InputContentInfo info;

    @Override // app.inputmethod.DataState
    public final Object getInfo() {
        return this.info;
    }

    @Override
    public final Uri getContentUri() {
        return this.info.getContentUri();
    }

    @Override
    public final void requestPermission() {
        this.info.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return this.info.getLinkUri();
    }

    @Override
    public final ClipDescription getDescription() {
        return this.info.getDescription();
    }

    /**
     * A non-null argument of any other type fails here with ClassCastException.
     */
    public ContentInfoWrapper(Object obj) {
        this.info = (InputContentInfo) obj;
    }

    public ContentInfoWrapper(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.info = new InputContentInfo(uri, clipDescription, uri2);
    }
}
