/*
 * Mutable window accumulator; reset zeroes the running statistics and elapsedMs but leaves
 * startMs, score, misses and sinceMs unchanged.
 */
package app.sources;

public final class Window2 {
    public Long startMs;
    public int score;
    public int misses;
    public long sinceMs;
    public long elapsedMs;
    public int count;
    public double sum, sumSq, min;
    public boolean valid;

    public final void reset() {
        elapsedMs = 0L; count = 0; sum = 0.0; sumSq = 0.0; min = 0.0; valid = false;
    }

}
