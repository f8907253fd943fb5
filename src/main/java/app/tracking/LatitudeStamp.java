/*
 * Immutable pair of a latitude and a time, with compare-based equality, a matching hash and a
 * string built from decoded labels.
 */
package app.tracking;

import app.strings.StringDecoder;

public final class LatitudeStamp {

    public final double latitude;

    public final long timeMs;

    public LatitudeStamp(double latitude, long timeMs) {
        this.latitude = latitude;
        this.timeMs = timeMs;
    }

    /**
     * Double.compare lets two NaN latitudes match and keeps 0.0 apart from -0.0, agreeing with
     * Double.hashCode below.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatitudeStamp)) return false;
        LatitudeStamp that = (LatitudeStamp) other;
        if (Double.compare(latitude, that.latitude) != 0) return false;
        if (timeMs != that.timeMs) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Double.hashCode(latitude);
        result = 31 * result + Long.hashCode(timeMs);
        return result;
    }

    /**
     * Labels come from StringDecoder.decode on every call.
     */
    @Override
    public final String toString() {
        return StringDecoder.decode(-8854389129341320131L) + latitude + StringDecoder.decode(-8854389241010469827L) + timeMs + ')';
    }
}
