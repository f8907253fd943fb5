/*
 * Immutable record of one turn: a time in milliseconds, gps, hu and zero angles in degrees, and a
 * side flag, compared field by field by value.
 */
package app.turn.model;

public final class TurnSample {
    public final double tAdmMs;

    public final double gpsDeg;

    public final double huDeg;

    public final double zeroDeg;

    public final boolean right;

    public TurnSample(double tAdmMs, double gpsDeg, double huDeg, double zeroDeg,
                      boolean right) {
        this.tAdmMs = tAdmMs;
        this.gpsDeg = gpsDeg;
        this.huDeg = huDeg;
        this.zeroDeg = zeroDeg;
        this.right = right;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TurnSample)) return false;
        TurnSample that = (TurnSample) other;
        // Double.compare treats NaN as equal to itself and 0.0 as distinct from -0.0, so two
        // samples that differ only in signed zero are not equal.
        if (Double.compare(this.tAdmMs, that.tAdmMs) != 0) return false;
        if (Double.compare(this.gpsDeg, that.gpsDeg) != 0) return false;
        if (Double.compare(this.huDeg, that.huDeg) != 0) return false;
        if (Double.compare(this.zeroDeg, that.zeroDeg) != 0) return false;
        if (this.right != that.right) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The five fields go in the same order as in equals; each double is folded through
        // doubleToLongBits, so equal samples hash alike, and the flag adds 1231 or 1237.
        long temp = Double.doubleToLongBits(tAdmMs);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(gpsDeg);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(huDeg);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(zeroDeg);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (right ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        return "TurnSample(" +
                "tAdmMs=" + tAdmMs + ", " +
                "gpsDeg=" + gpsDeg + ", " +
                "huDeg=" + huDeg + ", " +
                "zeroDeg=" + zeroDeg + ", " +
                "right=" + right +
                ')';
    }

}
