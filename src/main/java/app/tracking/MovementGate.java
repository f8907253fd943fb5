/*
 * Edge-triggered gate that fires once four consecutive readings qualify (fix_speed_mps above 15,
 * sats at least 3, absolute speed_asym_mps under 3), then stays quiet until a failing reading or
 * reset re-arms it.
 */
package app.tracking;

public final class MovementGate {

    public int hits;
    /**
     * Starts false, so nothing fires until reset or a failing reading arms it.
     */
    public boolean armed;

    public final boolean update(float fix_speed_mps, float speed_asym_mps, int sats) {
        if (fix_speed_mps > 15.0f && sats >= 3 && Math.abs(speed_asym_mps) < 3.0f) {
            hits++;
            if (armed && hits >= 4) {
                armed = false;
                return true;
            }
        } else {
            hits = 0;
            armed = true;
        }
        return false;
    }

    public final void reset() {
        hits = 0;
        armed = true;
    }
}
