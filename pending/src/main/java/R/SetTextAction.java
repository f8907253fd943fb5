/*
 * Abstract marker with no members; argument type for action id 131072.
 */
package R;

import app.sync.CompatUtils;

public abstract class SetTextAction extends CompatUtils {
}
