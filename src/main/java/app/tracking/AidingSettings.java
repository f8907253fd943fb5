/*
 * Shared aiding state: a volatile on/off flag and a settings provider that is built lazily on
 * first access.
 */
package app.tracking;

import app.buffer.ProviderFactory;
import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class AidingSettings {
    public static volatile boolean enabled;
    public static final Lazy settings = LazyKt.lazy(new ProviderFactory(16));
}
