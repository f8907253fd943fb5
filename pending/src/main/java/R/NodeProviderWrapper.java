/*
 * Accessibility node provider that forwards lookups and actions for virtual views to a
 * CompatHelper delegate. Node creation goes through resolveItem and focus lookup through
 * findItemById; each returns the found block's info, or null when no block exists. Actions are
 * passed to onCommand.
 */
package R;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

import app.compat.CompatHelper;

public class NodeProviderWrapper extends AccessibilityNodeProvider {
    public final CompatHelper delegate;

    public NodeProviderWrapper(CompatHelper delegate) {
        this.delegate = delegate;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        ReadClipboardBlock block = this.delegate.resolveItem(virtualViewId);
        if (block == null) {
            return null;
        }
        return block.info;
    }

    @Override
    public final List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        this.delegate.getClass();
        return null;
    }

    @Override
    public final AccessibilityNodeInfo findFocus(int virtualViewId) {
        ReadClipboardBlock block = this.delegate.findItemById(virtualViewId);
        if (block == null) {
            return null;
        }
        return block.info;
    }

    /**
     * The delegate's boolean becomes the framework's answer to whether the action was handled.
     */
    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return this.delegate.onCommand(virtualViewId, action, arguments);
    }
}
