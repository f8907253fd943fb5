/*
 * Immutable record of one calibration segment: a ratio, its weight, the average speed over it and
 * a timestamp, with compare-based equality and a matching hash.
 */
package app.tracking;

public final class CalibrationSegment {

    public final float avgSpeedMs;

    public final double ratio;

    public final long timestamp;

    public final double weight;

    /**
     * Argument order is ratio, weight, avgSpeedMs, timestamp; ratio and weight are both doubles,
     * so swapping them still compiles.
     */
    public CalibrationSegment(double ratio, double weight, float avgSpeedMs, long timestamp) {
        this.ratio = ratio;
        this.weight = weight;
        this.avgSpeedMs = avgSpeedMs;
        this.timestamp = timestamp;
    }

    /**
     * Double.compare and Float.compare make NaN fields equal each other and keep 0.0 apart from
     * -0.0, agreeing with the bit-based hashCode below.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CalibrationSegment)) return false;
        CalibrationSegment that = (CalibrationSegment) other;
        if (Double.compare(ratio, that.ratio) != 0) return false;
        if (Double.compare(weight, that.weight) != 0) return false;
        if (Float.compare(avgSpeedMs, that.avgSpeedMs) != 0) return false;
        if (timestamp != that.timestamp) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(ratio);
        result = 31 * result + Double.hashCode(weight);
        result = 31 * result + Float.hashCode(avgSpeedMs);
        result = 31 * result + Long.hashCode(timestamp);
        return result;
    }

    /**
     * The printed label is "CalibSegment", not the class name.
     */
    @Override
    public final String toString() {
        return "CalibSegment(ratio=" + ratio + ", weight=" + weight
                + ", avgSpeedMs=" + avgSpeedMs + ", timestamp=" + timestamp + ')';
    }
}
