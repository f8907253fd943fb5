/*
 * Exposes a one-element array holding the navDirectionIcon theme attribute id.
 */
package app.setup;

import org.velneno.hwgps.R;

public abstract class ThemeAttrs {
  public static final int[] attrs = { R.attr.navDirectionIcon };
}
