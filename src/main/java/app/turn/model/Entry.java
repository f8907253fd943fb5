/*
 * Immutable record of a time in milliseconds, an absolute scale and a side flag, compared by
 * value.
 */
package app.turn.model;

public final class Entry {
    public final double tMs;

    public final double absScale;

    public final boolean right;

    public Entry(double tMs, double absScale, boolean right) {
        this.tMs = tMs;
        this.absScale = absScale;
        this.right = right;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Entry)) return false;
        Entry that = (Entry) other;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, and hashCode follows the
        // same rule through doubleToLongBits.
        if (Double.compare(this.tMs, that.tMs) != 0) return false;
        if (Double.compare(this.absScale, that.absScale) != 0) return false;
        if (this.right != that.right) return false;
        return true;
    }

    @Override
    public int hashCode() {
        long temp = Double.doubleToLongBits(tMs);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(absScale);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // 1231 and 1237 are the same values Boolean.hashCode gives for true and false.
        result = 31 * result + (right ? 1231 : 1237);
        return result;
    }

    @Override
    public String toString() {
        return "Entry(" +
                "tMs=" + tMs + ", " +
                "absScale=" + absScale + ", " +
                "right=" + right +
                ')';
    }

}
