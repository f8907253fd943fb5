/*
 * Immutable position sample of latitude, longitude, optional altitude, bearing, speed and time;
 * altitude is NaN when it is built without one.
 */
package app.tracking;

import app.strings.StringDecoder;

public final class ExtendedSample {

    public final float bearing;

    public final double latitude;

    public final double longitude;

    public final long timeMs;

    public final float speed;

    /**
     * Double.NaN when the five-argument constructor is used; test it with Double.isNaN, since NaN
     * == NaN is false.
     */
    public final double altitude;

    /**
     * Altitude is the third argument here, between longitude and bearing; the five-argument form
     * below passes Double.NaN in its place.
     */
    public ExtendedSample(double latitude, double longitude, double altitude, float bearing, float speed, long timeMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
        this.speed = speed;
        this.timeMs = timeMs;
        this.altitude = altitude;
    }

    public ExtendedSample(double latitude, double longitude, float bearing, float speed, long timeMs) {
        this(latitude, longitude, Double.NaN, bearing, speed, timeMs);
    }

    /**
     * Double.compare treats two NaN altitudes as equal, so two samples that both lack an altitude
     * still match when the other fields do; == would make them unequal.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ExtendedSample)) return false;
        ExtendedSample that = (ExtendedSample) other;
        if (Double.compare(latitude, that.latitude) != 0) return false;
        if (Double.compare(longitude, that.longitude) != 0) return false;
        if (Float.compare(bearing, that.bearing) != 0) return false;
        if (Float.compare(speed, that.speed) != 0) return false;
        if (timeMs != that.timeMs) return false;
        if (Double.compare(altitude, that.altitude) != 0) return false;
        return true;
    }

    /**
     * Covers the same six fields as equals; Double.hashCode maps every NaN to one value, so
     * samples without an altitude hash alike.
     */
    @Override
    public final int hashCode() {
        int result = Double.hashCode(latitude);
        result = 31 * result + Double.hashCode(longitude);
        result = 31 * result + Float.hashCode(bearing);
        result = 31 * result + Float.hashCode(speed);
        result = 31 * result + Long.hashCode(timeMs);
        result = 31 * result + Double.hashCode(altitude);
        return result;
    }

    @Override
    public final String toString() {
        // Labels are produced by StringDecoder.decode on every call; only the closing parenthesis
        // is a literal.
        return StringDecoder.decode(-8854750778472545219L) + latitude + StringDecoder.decode(-8854750834307120067L) + longitude + StringDecoder.decode(-8854750864371891139L) + bearing + StringDecoder.decode(-8854750911616531395L) + speed + StringDecoder.decode(-8854750958861171651L) + timeMs + StringDecoder.decode(-8854750993220910019L) + altitude + ')';
    }
}
