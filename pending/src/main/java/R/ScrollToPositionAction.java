/*
 * Abstract marker with no members; argument type for the scroll-to-position action.
 */
package R;

import app.sync.CompatUtils;

public abstract class ScrollToPositionAction extends CompatUtils {
}
