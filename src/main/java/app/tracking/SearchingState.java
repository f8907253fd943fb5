/*
 * StatusUtils state carrying an elapsed time; two SearchingState objects are equal exactly when
 * their elapsedMs values match.
 */
package app.tracking;

import app.status.StatusUtils;

public final class SearchingState extends StatusUtils {

    public final long elapsedMs;

    public SearchingState(long elapsedMs) {
        super(0);
        this.elapsedMs = elapsedMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SearchingState)) return false;
        SearchingState that = (SearchingState) other;
        if (elapsedMs != that.elapsedMs) return false;
        return true;
    }

    /**
     * Hashes elapsedMs alone, the one field equals compares.
     */
    @Override
    public final int hashCode() {
        return Long.hashCode(elapsedMs);
    }

    @Override
    public final String toString() {
        return "Searching(elapsedMs=" + elapsedMs + ')';
    }
}
