/*
 * Callers drive the mutable gate state through three methods. enterAntispoof switches into
 * ANTISPOOF. resetAntispoof restarts it with the base 120000 ms backoff and clears sampling and
 * hold state. evaluateFix decides per fix whether to stay gated or fall back to ALL. Both entry
 * methods copy anchorLat and anchorLon into heldLat and heldLon, so the held position stays NaN
 * unless the anchor was set first. evaluateFix resets the backoff only when it falls back.
 */
package app.sources;

import java.util.Set;

import app.preset.Preset;

import kotlin.collections.ArrayDeque;
import kotlin.collections.SetsKt;
import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

/**
 * GPS spoofing gate state. In ANTISPOOF mode the gate holds the anchor position
 * until a deadline that backs off (doubling, capped) on repeated entries; in ALL
 * mode every fix passes.
 */
public final class SpoofDetector {

    public static final Set HARD_REASONS = SetsKt.setOf(
            "drag_away", "can_speed", "teleport", "gap_teleport", "alt_jump");

    /** Haversine great-circle distance in meters. */
    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        // 6371e3 is the mean Earth radius in meters; one degree of latitude works out to about
        // 111195 m.
        double r1 = Math.toRadians(lat1);
        double r2 = Math.toRadians(lat2);
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(r1) * Math.cos(r2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return 6371e3 * c;
    }

    /** Returns `swir` unless it is 0, then `cron`; returns 0 when `arrest` is false. */
    public static long pickIfEnabled(long swir, long cron, boolean arrest) {
        if (!arrest) return 0L;
        return swir != 0L ? swir : cron;
    }

    /**
     * The cap is twice the 120000 ms base, so a backoff from the base doubles once: 120000 becomes
     * 240000 and then stays 240000.
     */
    private static final long ANTISPOOF_BACKOFF_CAP_MS = 240_000;

    public GateMode mode = GateMode.ALL;
    public long lastSampleMs;
    public int sampleCount;
    public long relockMs;
    public long anchorMs;
    public double anchorLat = Double.NaN, anchorLon = Double.NaN;
    public double heldLat = Double.NaN, heldLon = Double.NaN;
    public long antispoofStartMs;                  // 0 = inactive
    public long backoffMs = 120_000;
    public long deadlineMs;
    public long stableSinceMs = 0;
    public boolean probeDone;
    public long antispoofSinceMs;
    public long handoffMs;
    public long lastResyncMs;                      // 0 = never
    public long releaseMs;
    public long probeMs;

    public final ArrayDeque recentFixes = new ArrayDeque();

    public long holdCount;
    public long holdSinceMs;

    public boolean trusted;
    public boolean wasTrusted;
    public boolean resyncPending;

    /** Enters ANTISPOOF mode, doubling the backoff unless `route` is set; returns the preset to apply. */
    public final Preset enterAntispoof(long nowMs, boolean route) {
        // This is computed before resyncPending is cleared, so a pending resync makes even a
        // routed entry return AntispoofPreset.
        boolean noProbe = route && !resyncPending;
        resyncPending = false;
        wasTrusted = trusted;
        mode = GateMode.ANTISPOOF;
        antispoofStartMs = nowMs;
        // A routed entry keeps the current backoff; otherwise e.g. 120000 becomes 240000, and the
        // deadline is now + 240000.
        if (!route) backoffMs = Math.min(backoffMs * 2, ANTISPOOF_BACKOFF_CAP_MS);
        deadlineMs = nowMs + backoffMs;
        heldLat = anchorLat; heldLon = anchorLon;
        stableSinceMs = 0;
        probeDone = false;
        // Stamping the resync time makes inCooldown true for the next 60000 ms.
        lastResyncMs = nowMs;
        if (noProbe) return AntispoofResyncPreset.INSTANCE;
        return AntispoofPreset.INSTANCE;
    }

    /**
     * Unlike enterAntispoof, this leaves wasTrusted and resyncPending alone, always restores the
     * base backoff and returns no preset.
     */
    public final void resetAntispoof(long nowMs) {
        heldLat = anchorLat; heldLon = anchorLon;
        mode = GateMode.ANTISPOOF;
        antispoofStartMs = nowMs;
        backoffMs = 120_000;
        deadlineMs = nowMs + backoffMs;
        stableSinceMs = 0;
        probeDone = false;
        lastSampleMs = 0;
        sampleCount = 0;
        relockMs = 0;
        recentFixes.clear();
        holdCount = 0; holdSinceMs = 0;
        lastResyncMs = nowMs;
    }

    /** True within 60 s after the last resync. */
    public final boolean inCooldown(long nowMs) {
        // Zero means no resync yet and never counts as cooldown; a nowMs earlier than lastResyncMs
        // gives a negative gap and does count.
        return lastResyncMs != 0L &&
                nowMs - lastResyncMs < 60_000;
    }

    /** Updates the gate mode for a fix; returns true when the gate falls back to ALL. */
    public final boolean evaluateFix(
            boolean on, long nowMs, boolean hardPhysical,
            Long sinceAntispoofStart, Double fixLat, Double fixLon,
            Double heldLat, Double heldLon) {
        // Turning the gate off forces ALL but returns false, so it is not reported as a fallback.
        if (!on) {
            mode = GateMode.ALL;
            return false;
        }
        // LongRange is inclusive, so grace covers 0 to 180000 ms after the start; a null elapsed
        // time or a hard-physical fix gets no grace.
        boolean graceWindow = !hardPhysical && sinceAntispoofStart != null
                && new LongRange(0L, 180_000L).contains(sinceAntispoofStart.longValue());
        // Missing coordinates count as near, and a missing longitude defaults to 0.0; e.g. held
        // (0, 0) and fix (0.01, 0) are about 1112 m apart, within 2000.
        boolean nearAnchor = graceWindow && (fixLat == null
                || heldLat == null
                || haversineMeters(heldLat.doubleValue(), heldLon != null ? heldLon.doubleValue() : 0.0,
                        fixLat.doubleValue(), fixLon != null ? fixLon.doubleValue() : 0.0) <= 2000.0);
        // Any fix that is not hard-physical and not near the held point inside the grace window
        // drops the gate and clears start, backoff and deadline.
        if (!hardPhysical && !(graceWindow && nearAnchor)) {
            mode = GateMode.ALL;
            antispoofStartMs = 0;
            backoffMs = 120_000;
            deadlineMs = 0;
            return true;
        }
        mode = GateMode.ANTISPOOF;
        // The clock starts only when inactive, so repeated gated fixes do not move the deadline,
        // which here is always 120000 ms regardless of backoffMs.
        if (antispoofStartMs == 0) {
            antispoofStartMs = nowMs;
            deadlineMs = nowMs + 120_000;
        }
        if (fixLat != null && fixLon != null) {
            // The parameters shadow the fields, so this. is needed; the held position then follows
            // each gated fix.
            this.heldLat = fixLat.doubleValue();
            this.heldLon = fixLon.doubleValue();
        }
        return false;
    }
}
