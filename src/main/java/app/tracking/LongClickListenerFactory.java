/*
 * Three distinct shared instances, PRIMARY, SECONDARY and TERTIARY, of a StatusUtils subtype, each
 * built by passing 0 to the superclass.
 */
package app.tracking;

import app.status.StatusUtils;

public final class LongClickListenerFactory extends StatusUtils {
    public static final LongClickListenerFactory PRIMARY = new LongClickListenerFactory();
    public static final LongClickListenerFactory SECONDARY = new LongClickListenerFactory();
    public static final LongClickListenerFactory TERTIARY = new LongClickListenerFactory();

    public LongClickListenerFactory() { super(0); }
}
