/*
 * Exposes one shared instance of this EvalResult subclass as DEFAULT.
 */
package app.sources;

import evaluation.EvalResult;

public final class DefaultState extends EvalResult {
    public static final DefaultState DEFAULT = new DefaultState();
}
