/*
 * Stateless StatusUtils singleton; INSTANCE is the shared value, compared by identity.
 */
package app.tracking;

import app.status.StatusUtils;

public final class OffState extends StatusUtils {
    public static final OffState INSTANCE = new OffState();

    public OffState() {
        super(0);
    }
}
