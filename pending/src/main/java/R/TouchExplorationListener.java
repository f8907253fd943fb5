/*
 * Reacts to touch exploration being turned on or off by changing whether a dropdown's icon view is
 * reported to accessibility services, and does this only for a text field whose input type is 0.
 * Equality and hashing follow the wrapped LocatorContinuation.
 */
package R;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import java.util.WeakHashMap;

import settings.LocatorContinuation;
import textfield.DropdownController;
import view.ViewCompat;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final LocatorContinuation source;

    public TouchExplorationListener(LocatorContinuation source) {
        this.source = source;
    }

    /**
     * Two listeners wrapping equal sources are equal and hash alike, so a fresh wrapper matches
     * one registered earlier for the same source.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TouchExplorationListener)) {
            return false;
        }
        return this.source.equals(((TouchExplorationListener) obj).source);
    }

    @Override
    public final int hashCode() {
        return this.source.hashCode();
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        DropdownController controller = (DropdownController) this.source.owner;
        TextView editText = controller.editText;
        // Input type 0 is InputType.TYPE_NULL; when editText is null nothing changes.
        if (editText != null && editText.getInputType() == 0) {
            View iconView = controller.iconView;
            WeakHashMap viewMap = ViewCompat.viewMap;
            // While exploration is on, the icon is marked not important for accessibility (2);
            // while it is off, the icon is marked important (1).
            iconView.setImportantForAccessibility(enabled ? 2 : 1);
        }
    }
}
