/*
 * Immutable location sample made of a millisecond time, a latitude and longitude, and six boolean
 * flags. equals, hashCode and toString cover all nine fields. The constructor stores the flags as
 * given and checks no relation among them.
 */
package app.sources;

/** One location fix with its trust flags. */
public final class Fix {
    public final long timeMs;
    public final double lat;
    public final double lon;
    public final boolean trusted;
    public final boolean suspectOrBetter;
    public final boolean distrusted;
    public final boolean hardPhysical;
    public final boolean gateEvidence;
    public final boolean spoofingFlag;

    public Fix(long timeMs, double lat, double lon, boolean trusted, boolean suspectOrBetter,
              boolean distrusted, boolean hardPhysical, boolean gateEvidence, boolean spoofingFlag) {
        this.timeMs = timeMs;
        this.lat = lat;
        this.lon = lon;
        this.trusted = trusted;
        this.suspectOrBetter = suspectOrBetter;
        this.distrusted = distrusted;
        this.hardPhysical = hardPhysical;
        this.gateEvidence = gateEvidence;
        this.spoofingFlag = spoofingFlag;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Fix)) return false;
        Fix other = (Fix) o;
        // Fields are compared in order and the first mismatch returns; coordinates use
        // Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
        if (timeMs != other.timeMs) return false;
        if (Double.compare(lat, other.lat) != 0) return false;
        if (Double.compare(lon, other.lon) != 0) return false;
        if (trusted != other.trusted) return false;
        if (suspectOrBetter != other.suspectOrBetter) return false;
        if (distrusted != other.distrusted) return false;
        if (hardPhysical != other.hardPhysical) return false;
        if (gateEvidence != other.gateEvidence) return false;
        return spoofingFlag == other.spoofingFlag;
    }

    @Override
    public final int hashCode() {
        long time = this.timeMs;
        long latBits = Double.doubleToLongBits(lat);
        long lonBits = Double.doubleToLongBits(lon);
        // The long time and each coordinate's bits are folded to ints by XORing their high and low
        // halves; each flag adds 1231 or 1237, chained with multiply-by-31.
        return ((((((((int) (time ^ time >>> 32) * 31 + (int) (latBits ^ latBits >>> 32)) * 31
                + (int) (lonBits ^ lonBits >>> 32)) * 31 + (trusted ? 1231 : 1237)) * 31
                + (suspectOrBetter ? 1231 : 1237)) * 31 + (distrusted ? 1231 : 1237)) * 31
                + (hardPhysical ? 1231 : 1237)) * 31 + (gateEvidence ? 1231 : 1237)) * 31
                + (spoofingFlag ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        // Every field is printed in declaration order, producing text like "Fix(timeMs=...,
        // lat=..., ...)".
        return new StringBuilder("Fix(timeMs=").append(timeMs).append(", lat=").append(lat)
                .append(", lon=").append(lon).append(", trusted=").append(trusted).append(", suspectOrBetter=")
                .append(suspectOrBetter).append(", distrusted=").append(distrusted).append(", hardPhysical=")
                .append(hardPhysical).append(", gateEvidence=").append(gateEvidence).append(", spoofingFlag=")
                .append(spoofingFlag).append(')').toString();
    }
}
