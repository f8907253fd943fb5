/*
 * Immutable position report holding latitude, longitude, bearing, accuracy, speed and a time, with
 * compare-based equality, a matching hash and a string built from decoded labels.
 */
package app.tracking;

import app.strings.StringDecoder;

public final class PositionReport {

    public final float accuracy;

    public final float bearing;

    public final double latitude;

    public final double longitude;

    public final long timeMs;

    public final float speed;

    /**
     * Argument order is latitude, longitude, bearing, accuracy, speed, time; the three floats can
     * be swapped without a compile error.
     */
    public PositionReport(double latitude, double longitude, float bearing, float accuracy, float speed, long timeMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.speed = speed;
        this.timeMs = timeMs;
    }

    /**
     * Double.compare and Float.compare make NaN equal NaN and keep 0.0 apart from -0.0, which
     * agrees with the bit-based hashes below.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PositionReport)) return false;
        PositionReport that = (PositionReport) other;
        if (Double.compare(latitude, that.latitude) != 0) return false;
        if (Double.compare(longitude, that.longitude) != 0) return false;
        if (Float.compare(bearing, that.bearing) != 0) return false;
        if (Float.compare(accuracy, that.accuracy) != 0) return false;
        if (Float.compare(speed, that.speed) != 0) return false;
        if (timeMs != that.timeMs) return false;
        return true;
    }

    /**
     * Folds the same six fields that equals checks with a multiplier of 31, so equal reports
     * always hash alike.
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

    /**
     * Labels between the values come from StringDecoder.decode on every call; only the closing
     * parenthesis is a literal.
     */
    @Override
    public final String toString() {
        return StringDecoder.decode(-8854912136098888643L) + latitude + StringDecoder.decode(-8854912226293201859L) + longitude + StringDecoder.decode(-8854912256357972931L) + bearing + StringDecoder.decode(-8854912303602613187L) + accuracy + StringDecoder.decode(-8854912342257318851L) + speed + StringDecoder.decode(-8854912393796926403L) + timeMs + ')';
    }
}
