/*
 * Immutable GPS sample of latitude, longitude, bearing, speed and a time, with compare-based value
 * equality and a matching hash.
 */
package app.tracking;

public final class GpsSample {

    public final float bearing;

    public final double latitude;

    public final double longitude;

    public final long timeMs;

    public final float speedMps;

    /**
     * Argument order is latitude, longitude, bearing, speedMps, timeMs; bearing and speedMps are
     * both floats, so swapping them still compiles.
     */
    public GpsSample(double latitude, double longitude, float bearing, float speedMps, long timeMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
        this.speedMps = speedMps;
        this.timeMs = timeMs;
    }

    /**
     * Float.compare on bearing and speedMps makes NaN equal NaN and keeps 0.0f apart from -0.0f,
     * consistent with the bit-based hashCode.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GpsSample)) return false;
        GpsSample that = (GpsSample) other;
        if (Double.compare(latitude, that.latitude) != 0) return false;
        if (Double.compare(longitude, that.longitude) != 0) return false;
        if (Float.compare(bearing, that.bearing) != 0) return false;
        if (Float.compare(speedMps, that.speedMps) != 0) return false;
        if (timeMs != that.timeMs) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(latitude);
        result = 31 * result + Double.hashCode(longitude);
        result = 31 * result + Float.hashCode(bearing);
        result = 31 * result + Float.hashCode(speedMps);
        result = 31 * result + Long.hashCode(timeMs);
        return result;
    }

    /**
     * Prints as "Sample(...)", not with the class name.
     */
    @Override
    public final String toString() {
        return "Sample(latitude=" + latitude + ", longitude=" + longitude
                + ", bearing=" + bearing + ", speedMps=" + speedMps
                + ", timeMs=" + timeMs + ')';
    }
}
