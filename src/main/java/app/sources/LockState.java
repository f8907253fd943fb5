/*
 * Mutable holder of two flags, two millisecond timestamps and a counter, with no methods.
 */
package app.sources;

public final class LockState {
    public boolean active;
    public long sinceMs;
    public long lastMs;
    public int count;
    public boolean locked;
}
