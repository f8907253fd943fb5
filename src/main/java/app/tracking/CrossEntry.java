/*
 * Immutable pair of a time in ms and a cross value in meters, with value-based equality and
 * hashing.
 */
package app.tracking;

public final class CrossEntry {
    public final long timeMs;
    public final double crossMeters;
    /**
     * Takes crossMeters before timeMs, the reverse of the field order.
     */
    public CrossEntry(double crossMeters, long timeMs) { this.timeMs = timeMs; this.crossMeters = crossMeters; }
    @Override
    public boolean equals(Object o) { if (this == o) return true; if (!(o instanceof CrossEntry)) return false; CrossEntry other = (CrossEntry) o; if (timeMs != other.timeMs) return false; if (Double.compare(crossMeters, other.crossMeters) != 0) return false; return true; }
    @Override
    public int hashCode() { return (((int) (timeMs ^ (timeMs >>> 32))) * 31) + Double.hashCode(crossMeters); }
    @Override
    public String toString() { return "Entry(timeMs=" + timeMs + ", crossM=" + crossMeters + ")"; }
}
