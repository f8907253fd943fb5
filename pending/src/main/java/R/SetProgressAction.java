/*
 * Abstract marker with no members; argument type for the set-progress action.
 */
package R;

import app.sync.CompatUtils;

public abstract class SetProgressAction extends CompatUtils {
}
