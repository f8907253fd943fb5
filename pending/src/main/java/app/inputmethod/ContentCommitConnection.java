/*
 * Wraps an InputConnection so that content committed by an input method is first offered to a
 * LocatorContinuation callback. The commit reaches the wrapped connection only when the callback
 * returns false.
 */
package app.inputmethod;

import app.compat.ContentHolder;
import app.settings.LocatorContinuation;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentCommitConnection extends InputConnectionWrapper {

    public final LocatorContinuation callback;

    public ContentCommitConnection(InputConnection inputConnection, LocatorContinuation locatorContinuation) {
        // Passing false makes the wrapper non-mutable, so its target cannot be swapped later
        // through setTarget.
        super(inputConnection, false);
        this.callback = locatorContinuation;
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        ContentHolder holder = null;
        // Below API 25, or for a null info, the callback receives a null holder but still gets the
        // flags and bundle.
        if (inputContentInfo != null && Build.VERSION.SDK_INT >= 25) {
            holder = new ContentHolder(new ContentInfoWrapper(inputContentInfo), 9);
        }
        return this.callback.handleCommit(holder, i, bundle) || super.commitContent(inputContentInfo, i, bundle);
    }
}
