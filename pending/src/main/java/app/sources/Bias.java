package app.sources;

/**
 * A single mutable yaw value in degrees.
 */
public final class Bias {
    public double yawDeg;
}
