/*
 * Node provider that adds no extra data; the getClass call only dereferences the delegate,
 * throwing NullPointerException when it is null.
 */
package R;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import app.compat.CompatHelper;

public final class ExtraDataNodeProvider extends NodeProviderWrapper {
    public ExtraDataNodeProvider(CompatHelper delegate) {
        super(delegate);
    }

    @Override
    public final void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        this.delegate.getClass();
    }
}
