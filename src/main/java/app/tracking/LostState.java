/*
 * StatusUtils state carrying an age value; two LostState objects are equal exactly when their
 * ageMs values match.
 */
package app.tracking;

import app.status.StatusUtils;

public final class LostState extends StatusUtils {

    public final long ageMs;

    public LostState(long ageMs) {
        super(0);
        this.ageMs = ageMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LostState)) return false;
        LostState that = (LostState) other;
        if (ageMs != that.ageMs) return false;
        return true;
    }

    /**
     * Hashes ageMs alone, the one field equals compares.
     */
    @Override
    public final int hashCode() {
        return Long.hashCode(ageMs);
    }

    @Override
    public final String toString() {
        return "Lost(ageMs=" + ageMs + ')';
    }
}
