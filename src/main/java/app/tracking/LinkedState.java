/*
 * StatusUtils state carrying an age value; two LinkedState objects are equal exactly when their
 * ageMs values match.
 */
package app.tracking;

import app.status.StatusUtils;

public final class LinkedState extends StatusUtils {

    public final long ageMs;

    public LinkedState(long ageMs) {
        super(0);
        this.ageMs = ageMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LinkedState)) return false;
        LinkedState that = (LinkedState) other;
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
        return "Linked(ageMs=" + ageMs + ')';
    }
}
