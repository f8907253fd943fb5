/*
 * Immutable time-value pair. Note that the constructor takes value first even though the fields
 * declare time first.
 */
package app.sources;

/** A value with the time it was taken, as kept by MedianTracker. */
public final class Sample {
    public final long timeMs;
    public final double value;

    public Sample(double value, long timeMs) {
        this.timeMs = timeMs;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sample)) return false;
        Sample other = (Sample) o;
        if (timeMs != other.timeMs) return false;
        // Double.compare makes NaN values equal each other, matching the bit-based hashCode below.
        return Double.compare(value, other.value) == 0;
    }

    @Override
    public final int hashCode() {
        long time = this.timeMs;
        long valueBits = Double.doubleToLongBits(value);
        return (int) (time ^ time >>> 32) * 31 + (int) (valueBits ^ valueBits >>> 32);
    }

    @Override
    public final String toString() {
        return "Sample(timeMs=" + timeMs + ", value=" + value + ")";
    }
}
