package app.sources;

import app.sync.CompatUtils;

public final class DefaultState extends CompatUtils {
    /**
     * One shared instance; every user of DEFAULT sees the same object.
     */
    public static final DefaultState DEFAULT = new DefaultState();
}
