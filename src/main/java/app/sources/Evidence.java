/*
 * Mutable pair of a score and a millisecond value named sinceMs, with no behavior.
 */
package app.sources;

public final class Evidence {
    public double score;
    public long sinceMs;
}
