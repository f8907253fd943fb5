/*
 * Immutable value type for a parked position. equals compares lat and lon with Double.compare and
 * altitude exactly, and hashCode is built from the same three fields.
 */
package app.sources;

import app.debuglog.Utils;

/** A parked position: latitude, longitude and altitude in meters. */
public final class ParkAnchor {
    public final double lat;
    public final double lon;
    public final int altM;

    public ParkAnchor(double lat, double lon, int altM) {
        this.lat = lat;
        this.lon = lon;
        this.altM = altM;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ParkAnchor)) return false;
        ParkAnchor other = (ParkAnchor) o;
        if (Double.compare(lat, other.lat) != 0) return false;
        if (Double.compare(lon, other.lon) != 0) return false;
        return altM == other.altM;
    }

    @Override
    public final int hashCode() {
        long latBits = Double.doubleToLongBits(lat);
        long lonBits = Double.doubleToLongBits(lon);
        // The coordinates' bits are folded by XOR of their halves, and the int altitude is added
        // directly as the last term.
        return ((int) (latBits ^ latBits >>> 32) * 31
                + (int) (lonBits ^ lonBits >>> 32)) * 31 + altM;
    }

    @Override
    public final String toString() {
        return Utils.finishWith(new StringBuilder("ParkAnchor(lat=").append(lat).append(", lon=").append(lon)
                .append(", altM="), altM, ')');
    }

}
