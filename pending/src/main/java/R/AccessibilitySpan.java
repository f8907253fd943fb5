/*
 * Clickable text span that, when clicked, asks the owning node to perform a stored action and
 * passes its span id in a Bundle.
 */
package R;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilitySpan extends ClickableSpan {
    public final int spanId;
    public final ReadClipboardBlock node;
    public final int action;

    public AccessibilitySpan(int spanId, ReadClipboardBlock node, int action) {
        this.spanId = spanId;
        this.node = node;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        // The id goes under ACCESSIBILITY_CLICKABLE_SPAN_ID so the action's handler can tell which
        // span was clicked.
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.node.info.performAction(this.action, bundle);
    }
}
