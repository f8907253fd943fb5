/*
 * Abstract marker with no members; argument type for the move-window action.
 */
package R;

import app.sync.CompatUtils;

public abstract class MoveWindowAction extends CompatUtils {
}
