/*
 * Immutable pair of a float value and a time in ms, compared and hashed by both.
 */
package app.tracking;

import app.strings.StringDecoder;

public final class RefreshTask {
    public final long timeMs;
    public final float value;
    /**
     * Takes value before timeMs, the reverse of the field order.
     */
    public RefreshTask(float value, long timeMs) { this.timeMs = timeMs; this.value = value; }
    public long getTimeMs() { return timeMs; }
    @Override
    public boolean equals(Object o) { if (this == o) return true; if (!(o instanceof RefreshTask)) return false; RefreshTask other = (RefreshTask) o; if (timeMs != other.timeMs) return false; if (Float.compare(value, other.value) != 0) return false; return true; }
    @Override
    public int hashCode() { return (((int) (timeMs ^ (timeMs >>> 32))) * 31) + Float.floatToIntBits(value); }
    @Override
    public String toString() { return StringDecoder.decode(-8854747703275961283L) + timeMs + StringDecoder.decode(-8854747789175307203L) + value + ")"; }
}
