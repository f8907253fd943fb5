/*
 * Abstract marker with no members; argument type for action id 2097152.
 */
package R;

import app.sync.CompatUtils;

public abstract class SetSelectionAction extends CompatUtils {
}
