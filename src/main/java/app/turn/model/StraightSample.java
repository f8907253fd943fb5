/*
 * Immutable record of a time in milliseconds paired with an hu rate and a gps rate, compared field
 * by field by value.
 */
package app.turn.model;

public final class StraightSample {
    public final double tMs;

    public final double huRate;

    public final double gpsRate;

    public StraightSample(double tMs, double huRate, double gpsRate) {
        this.tMs = tMs;
        this.huRate = huRate;
        this.gpsRate = gpsRate;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StraightSample)) return false;
        StraightSample that = (StraightSample) other;
        // Double.compare compares bit patterns, not numbers: two NaN rates are equal, and 0.0 and
        // -0.0 differ.
        if (Double.compare(this.tMs, that.tMs) != 0) return false;
        if (Double.compare(this.huRate, that.huRate) != 0) return false;
        if (Double.compare(this.gpsRate, that.gpsRate) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each double is folded to an int by XOR of its high and low 32 bits, then combined with
        // the 31-multiplier chain, which matches the equality rule in equals.
        long temp = Double.doubleToLongBits(tMs);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(huRate);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(gpsRate);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Straight(" +
                "tMs=" + tMs + ", " +
                "huRate=" + huRate + ", " +
                "gpsRate=" + gpsRate +
                ')';
    }

}
