/*
 * Stateless StatusUtils singleton; with no equals override it compares by identity, so use
 * INSTANCE.
 */
package app.tracking;

import app.status.StatusUtils;

public final class IdleState extends StatusUtils {
    public static final IdleState INSTANCE = new IdleState();

    public IdleState() {
        super(0);
    }
}
