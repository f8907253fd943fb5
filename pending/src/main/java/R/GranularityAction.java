/*
 * Abstract marker, no members; argument type for action ids 256 and 512.
 */
package R;

import app.sync.CompatUtils;

public abstract class GranularityAction extends CompatUtils {
}
