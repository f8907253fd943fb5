/*
 * Estimates a turn-rate bias while moving fast by comparing a measured angular rate with the rate
 * implied by successive course or heading values, and nudges the bias slowly toward their
 * difference. setCourse supplies the course that update reads; update adjusts bias and records
 * which reference it used; onReference shifts or resets bias when a separate reference value
 * jumps; getCorrection hands the bias out once enough correction time has built up. Apart from the
 * volatile fields, state is shared without locks.
 */
package app.tracking;

import app.log.Logger;
import app.strings.StringDecoder;
import kotlin.ranges.RangesKt;

public final class ResetLambda {
    public volatile float bias;
    /**
     * Which reference drove the last update: 0 none, 1 heading only, 2 course only, 3 course with
     * heading also available.
     */
    public volatile int source;
    /**
     * Previous heading and course samples used for differencing; both become null whenever a
     * sample fails the gates, so no rate is taken across a gap.
     */
    public Float lastHeading;
    public Float lastCourse;
    public float course;
    public float quality;
    public long lastFixMs;
    public Float lastReference;
    public long lastUpdateMs;
    /**
     * Summed correction time in ms, each update adding at most 3000; getCorrection needs 30000
     * unless valid is set.
     */
    public long correctionMs;
    public volatile boolean valid;

    // The bias is applied only once it has settled and is still recent; a small dead zone is cut off.
    public final float getCorrection() {
        if ((valid || correctionMs >= 30000L) && (lastUpdateMs <= 0L || System.currentTimeMillis() - lastUpdateMs <= 120000L)) {
            // Example: a bias of -0.5 gives -0.35, and any bias of magnitude 0.15 or less gives 0.
            float excess = Math.abs(bias) - 0.15F;
            if (!(excess <= 0.0F)) {
                return Math.signum(bias) * excess;
            }
        }
        return 0.0F;
    }

    public final int getSource() { return source; }

    public float getBias() { return bias; }

    /**
     * update counts this course as fresh only within 3000 ms of its timeMs and when quality is at
     * least 0.5.
     */
    public final void setCourse(float course, float quality, long timeMs) {
        this.course = course;
        this.quality = quality;
        this.lastFixMs = timeMs;
    }

    /**
     * The first call only stores the value. Changes under 0.2 are ignored, and changes of 1.0 or
     * more reset bias to zero; in between, the change is added to bias (negated when inverted)
     * only if bias was updated within 60 s. Example: reference 10.0 then 10.5 with bias 1.0, not
     * inverted, gives 1.5.
     */
    public final void onReference(float value, long timeMs, boolean inverted) {
        Float previous = lastReference;
        lastReference = value;
        if (previous != null) {
            float change = value - previous;
            if (!(Math.abs(change) < 0.2F)) {
                float abs = Math.abs(change);
                if (abs >= 1.0F) {
                    if (bias != 0.0F) {
                        Logger.instance.warn(StringDecoder.decode(-8854462530332408771L), change, bias);
                    }
                    bias = 0.0F;
                    return;
                }
                long lastUpdate = lastUpdateMs;
                if (lastUpdate > 0L && timeMs - lastUpdate <= 60000L) {
                    float current = bias;
                    bias = RangesKt.coerceIn((inverted ? -1.0F : 1.0F) * change + current, -6.0F, 6.0F);
                    return;
                }
                Logger.instance.debug(StringDecoder.decode(-8854462775145544643L), change);
            }
        }
    }

    public final void update(double dt, double angleDelta, float heading, float speed, float accuracy, long timeMs, boolean hasSample, boolean moving) {
        source = 0;
        Float headingCorrection = null;
        // A missing sample or a dt outside (0, 5] skips to the end, where both previous values are
        // cleared.
        if (hasSample && !(dt <= 0.0) && !(dt > 5.0)) {
            double rate = angleDelta / dt;
            boolean fast = speed > 6.0F && moving;
            boolean courseFresh = timeMs - lastFixMs <= 3000L && quality >= 0.5F;
            Float courseCorrection;
            if (fast && courseFresh) {
                Float previousCourse = lastCourse;
                lastCourse = course;
                if (previousCourse != null) {
                    double courseRate = LocationTracker.normalizeAngle(course - previousCourse) / dt;
                    if (Math.abs(courseRate) <= 2.0 && Math.abs(rate) < 1.5) {
                        courseCorrection = (float) (rate - courseRate);
                    } else {
                        courseCorrection = null;
                    }
                } else {
                    courseCorrection = null;
                }
            } else {
                lastCourse = null;
                courseCorrection = null;
            }
            if (fast && accuracy < 3.0F && Math.abs(rate) < 8.0) {
                Float previousHeading = lastHeading;
                lastHeading = heading;
                if (previousHeading != null) {
                    double headingRate = LocationTracker.normalizeAngle(heading - previousHeading) / dt;
                    if (Math.abs(headingRate) < 3.0) {
                        headingCorrection = (float) (rate - headingRate);
                    }
                }
            } else {
                lastHeading = null;
            }
            float target;
            double window;
            if (courseCorrection != null) {
                target = courseCorrection;
                source = headingCorrection != null ? 3 : 2;
                window = 30.0;
            } else {
                if (headingCorrection == null) {
                    return;
                }
                target = headingCorrection;
                source = 1;
                window = 45.0;
            }
            // Moves bias a fraction dt/window toward target, capped at 0.15 per second. Example:
            // dt 0.5, window 30, target 2, bias 0 gives a step of 0.033, under the 0.075 cap.
            double step = dt / window * (target - bias);
            double limit = 0.15 * dt;
            double clamped = RangesKt.coerceIn(step, -limit, limit);
            bias = RangesKt.coerceIn(bias + (float) clamped, -6.0F, 6.0F);
            lastUpdateMs = timeMs;
            long previousMs = correctionMs;
            correctionMs = RangesKt.coerceAtMost((long) (1000 * dt), 3000L) + previousMs;
            return;
        }
        lastHeading = null;
        lastCourse = null;
    }
}
