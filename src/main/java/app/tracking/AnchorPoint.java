/*
 * Immutable value for one position fix: latitude, longitude, bearing, accuracy, speed and a time,
 * with field-by-field equality, a matching hash and a readable string.
 */
package app.tracking;

public final class AnchorPoint {

    public final float accuracy;

    public final float bearing;

    public final double latitude;

    public final double longitude;

    public final long timeMs;

    public final float speed;

    /**
     * Argument order is latitude, longitude, bearing, accuracy, speed, time; bearing, accuracy and
     * speed are all floats, so swapping two of them still compiles.
     */
    public AnchorPoint(double latitude, double longitude, float bearing, float accuracy, float speed, long timeMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.speed = speed;
        this.timeMs = timeMs;
    }

    /**
     * Double.compare and Float.compare rather than == make NaN equal NaN and keep 0.0 apart from
     * -0.0, which agrees with the bit-based hashes below.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AnchorPoint)) return false;
        AnchorPoint that = (AnchorPoint) other;
        if (Double.compare(latitude, that.latitude) != 0) return false;
        if (Double.compare(longitude, that.longitude) != 0) return false;
        if (Float.compare(bearing, that.bearing) != 0) return false;
        if (Float.compare(accuracy, that.accuracy) != 0) return false;
        if (Float.compare(speed, that.speed) != 0) return false;
        if (timeMs != that.timeMs) return false;
        return true;
    }

    /**
     * Folds the same six fields that equals checks with a multiplier of 31, so objects that are
     * equal always hash alike.
     */
    @Override
    public final int hashCode() {
        int result = Double.hashCode(latitude);
        result = 31 * result + Double.hashCode(longitude);
        result = 31 * result + Float.hashCode(bearing);
        result = 31 * result + Float.hashCode(accuracy);
        result = 31 * result + Float.hashCode(speed);
        result = 31 * result + Long.hashCode(timeMs);
        return result;
    }

    @Override
    public final String toString() {
        return "AnchorPoint(lat=" + latitude + ", lon=" + longitude
                + ", bearing=" + bearing + ", accuracy=" + accuracy
                + ", speed=" + speed + ", time=" + timeMs + ')';
    }
}
