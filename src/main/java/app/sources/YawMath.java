package app.sources;

import kotlin.ranges.RangesKt;

public final class YawMath {
    /** Heading difference wrapped to [-180, 180), scaled by a speed gate, halved and
     *  clamped to ±15 degrees. */
    public static float yawCorrection(float head, float cog, float speed) {
        // Adding 540 keeps the % operand positive. For example, cog 10 and head 350 give 20.
        float d = (cog - head + 540f) % 360f - 180f;
        // The gate ramps from 0 at speed 2.78 up to 1 at speed 10.0.
        float gate = RangesKt.coerceIn((speed - 2.78f) / 7.2200003f, 0f, 1f);
        return RangesKt.coerceIn(gate * 0.5f * d, -15f, 15f);
    }
}
