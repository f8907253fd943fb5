/*
 * Mutable record of position, wall and elapsed time, speed and a count.
 */
package app.tracking;

public final class MotionState {
    public double latitude;
    public double longitude;
    public long timeMs;
    public long elapsedMs;
    public double speed;
    public int count;
}
