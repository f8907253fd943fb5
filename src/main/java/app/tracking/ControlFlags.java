/*
 * Mutable holder of start, fix, pause and finish timestamps and flags, plus a speed read through
 * getSpeed; it has no synchronization or logic of its own.
 */
package app.tracking;

public final class ControlFlags {
    public long startMs;
    public boolean started;
    public long lastUpdateMs;
    public float speed;
    public long firstFixMs;
    public long lastFixMs;
    public boolean stopped;
    public boolean paused;
    public long pauseStartMs;
    public long pausedTotalMs;
    public boolean finished;

    public final float getSpeed() { return speed; }
}
