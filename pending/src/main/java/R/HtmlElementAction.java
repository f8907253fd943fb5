/*
 * Abstract marker, no members; argument type for action ids 1024 and 2048.
 */
package R;

import app.sync.CompatUtils;

public abstract class HtmlElementAction extends CompatUtils {
}
