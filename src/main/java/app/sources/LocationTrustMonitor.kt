/*
 * Judges every incoming position fix and decides whether the position output may be used, keeping
 * all history in the fields of one monitor object. onFix is the only entry point. It acts only on
 * fixes whose getFix() is true and whose fix type ordinal is 1 to 4. Such a fix decays a suspicion
 * score and runs a fixed sequence of checks against the previous fix, the fix held across a gap,
 * CAN speed, shadow innovation, course change, rolling statistics and the phone position. The
 * checks sort their results into hard findings and softer triggers. A per-state branch then either
 * promotes, demotes or recovers through evaluateStationary or evaluateMoving, and resetTo and
 * markUntrusted perform the actual transitions. Any other fix only extends the drift accumulation
 * and returns the previous decision unchanged.
 */
package app.sources

import app.strings.StringDecoder as StringCipher
import evaluation.EvalResult
import app.gnss.ActiveState
import app.strings.StringDecoder as EncodedText
import track.TrackBuffer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Monitors a stream of [TrustInput] fix events and emits [TrustDecision]s that tell
 * whether the current position output can be trusted, is suspect, or must be distrusted.
 *
 * While recovering, the active [SourceMode] selects the recovery check:
 * - [SourceMode.STANDARD] — evaluates a window of recent points (standstill, crawl or moving).
 * - any other mode — accumulates convergence evidence; [SourceMode.FUSED] additionally
 *   cross-checks the position against the dead-reckoning position.
 *
 * State machine: INIT → TRUSTED ↔ SUSPECT → UNTRUSTED → RECOVERING → TRUSTED.
 */
class LocationTrustMonitor {

    // -----------------------------------------------------------------------
    // Private mutable state
    // -----------------------------------------------------------------------

    private var mode: SourceMode = SourceMode.STANDARD

    /** Requested mode; applied on the next fix unless the monitor is untrusted or recovering. */
    var providerMode: SourceMode = SourceMode.STANDARD

    /** Current state-machine state. */
    var state: TrustState = TrustState.INIT
        private set

    /**
     * Suspicion score, clamped to 0..1.2 on each usable fix. It decays by exp(-rawDt/20), grows
     * with soft triggers and is set to 1.2 by markUntrusted. In TRUSTED/SUSPECT a clean fix
     * scoring at least 0.5 becomes SUSPECT, and a score of 1.0 or more forces UNTRUSTED. Example:
     * 0.8 followed by a 10 s gap decays to about 0.485.
     */
    var trustScore: Double = 0.0
        private set

    // --- INIT confirmation counter ---
    private var lowSpeedCount = 0
    /**
     * Start time of the run counted by lowSpeedCount. In INIT, three clean fixes spanning at least
     * 2 s promote the monitor to TRUSTED.
     */
    private var lowSpeedStartMs = 0L

    // --- Previous fix and speed-divergence hold ---
    private var prevFix: TrustInput? = null
    /**
     * Set 15 s ahead whenever GPS and CAN speed diverge. While it has not expired, a fix without
     * fresh CAN speed is a hard finding, so dropping CAN speed cannot hide a divergence.
     */
    private var holdUntilMs = 0L

    // --- Drift akümülatörü (fix kesintileri boyunca) ---
    private var driftAccum = 0.0
    /**
     * Time of the last drift step. updateDrift and each usable fix both move it forward, so the
     * next gap is measured from here.
     */
    private var lastFixTimeMs = 0L
    /**
     * Cleared by updateDrift when a gap has no fresh CAN speed or lasts longer than 5 s. While
     * false, the gap drift check in onFix is skipped because driftAccum no longer covers the whole
     * gap.
     */
    private var lastFixValid = false

    // --- Tekrarlayan güncelleme tespiti ---
    private var stuckSinceMs = 0L
    /**
     * Start and last time of one repeated single finding. A pause of more than 5 s between
     * sightings restarts the period, and 180 s of continuity waives the finding.
     */
    private var stuckLastMs = 0L

    // --- Gerçek durma tespiti ---
    private var lastMovingMs = 0L
    /**
     * Times of the last fixes whose hard findings were not exempted. The 45 s waiting rules in
     * evaluateStationary and evaluateMoving read lastMovingMs, and the stop confirmation reads
     * lastStillMs.
     */
    private var lastStillMs = 0L

    // --- Sustained spoof flag ---
    private var spoofStartMs = 0L
    /**
     * The spoof window runs from spoofStartMs to spoofLastMs and is updated after the checks. The
     * spoofing check at the start of the next fix treats a window of 60 s or more as a soft
     * trigger only.
     */
    private var spoofLastMs = 0L
    /**
     * Counts consecutive fixes whose GPS and CAN speeds differ by 3 m/s or more. A value of 3 or
     * more stops the spoof window from growing.
     */
    private var divergeCount = 0

    // --- Convergence accumulator ---
    private var evidence = 0.0
    /**
     * Session odometer reading at the last anchor or reset. evaluateMoving subtracts it to get the
     * distance driven since then, for its course tolerance and its odometer slack.
     */
    private var odometerStartM: Double? = null
    /**
     * Default evidence needed by evaluateMoving. With weight 1 per second of CAN-confirmed motion,
     * this is about 8 s of clean driving.
     */
    private val limitSpeed = 8.0

    // --- Accumulator history ---
    private val pointHistory = ArrayDeque<Point>()
    /**
     * Kept to the last 9 s by evaluateMoving. Its speed-over-time integration compares GPS
     * distance with CAN distance.
     */
    private val speedHistory = ArrayDeque<Triple<Long, Float, Float>>()  // (timeMs, GPS speed, CAN speed)
    private var steadyCount = 0

    // --- Stationary window hold ---
    private var pendingStopMs = 0L

    // --- Stall ---
    private var gyroHits = 0
    /**
     * First and last counted window failures for isStalled. A stationary-window pass with one
     * specific profile clears them together with gyroHits.
     */
    private var firstHitMs = 0L
    private var lastHitMs = 0L

    // --- Adaptive statistics ---
    private val speedStats = MedianTracker(0.5)
    /**
     * The four trackers learn only from clean TRUSTED fixes through updateStats (speedStats also
     * at the filtered-trigger step). speedStats learns accuracy values, bearingStats pDop,
     * accuracyStats fresh shadow innovation, and turnStats the per-second change of getAltitudeM.
     * Their robustZ results drive the soft confidence triggers.
     */
    private val bearingStats = MedianTracker(0.3)
    private val accuracyStats = MedianTracker(3.0)
    private val turnStats = MedianTracker(0.5)

    // --- Stationary window ---
    private val track = TrackBuffer(9)

    // --- Anchor of the last trusted fix ---
    private var anchorLat = 0.0
    /**
     * Anchor values are set by a TRUSTED fix past trustedUntilMs and by resetTo without a large
     * jump. anchorTimeMs == 0 means no anchor, which switches off the anchor checks in
     * detectViolations and evaluateMoving.
     */
    private var anchorLon = 0.0
    private var anchorHeading = 0
    private var anchorTimeMs = 0L

    // --- Re-acquisition reference ---
    private var refLat = 0.0
    /**
     * A reference at exactly 0,0 is treated as unset by the stop confirmation and by
     * evaluateMoving.
     */
    private var refLon = 0.0
    private var refCourse = 0
    private var gapPending = false
    /**
     * Used as a millisecond duration when the re-acquisition path limit is computed; when null, no
     * path limit applies.
     */
    private var refTimeMs: Long? = null

    /**
     * lowAccuracySeen, together with a missing fresh CAN speed, enables the reference checks in
     * detectViolations when there is no anchor. resetTo without a large jump clears it.
     */
    private var lowAccuracySeen = false
    /**
     * Stamped with the time of the first usable fix and not reset afterwards. The 30 s and 120 s
     * "shortly after the first fix" rules measure from it.
     */
    private var lowAccuracySinceMs = 0L
    /**
     * Set once a fix's accuracy lies between 0 and speedThreshold(). Cleared when the move anchor
     * is more than 60 s old. While false, a TRUSTED slow fix is reported in stop mode with a
     * baseline of at least 30.
     */
    private var hasMotion = false

    /**
     * Constant switches: gyroEnabled gates the gap drift check, and strictTime clamps the
     * moving/still timestamps.
     */
    private val gyroEnabled = true
    private val strictTime = true

    // --- Speed threshold ---
    /** Adaptive threshold derived from rolling accuracy statistics. */
    fun speedThreshold(): Float =
        if (speedStats.hasEnoughSamples())
            (speedStats.medianAbsDeviation() * 3.0 * 1.4826 + speedStats.medianOfSamples()).toFloat().coerceIn(10f, 150f)
        else 10f

    // --- Output ---
    /** Most recently produced [TrustDecision]; returned unchanged for fixes that are not evaluated. */
    var lastResult: TrustDecision = TrustDecision(TrustState.INIT, true, 0.0, emptyList(), 10f, false, true)
        private set

    /** Last evaluated fix kept across a gap of unusable fixes. */
    private var pendingFix: TrustInput? = null

    /** Until this time a freshly converged TRUSTED state neither learns statistics nor moves the anchor. */
    private var trustedUntilMs = 0L

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Process a single fix observation. Returns a [TrustDecision] reflecting the
     * monitor's current assessment after all updates are applied.
     */
    fun onFix(cur: TrustInput): TrustDecision {
        val phoneRadius = cur.phoneRadiusM
        val phoneLon = cur.phoneLon
        val phoneLat = cur.phoneLat
        val odometerNow = cur.sessionOdometerM
        val nowMs = cur.getTimeMs()

        // Only a fix flagged valid with fix type ordinal 1 to 4 is evaluated. Everything else
        // falls through to the drift path at the end of the method.
        if (cur.getFix()) {
            val fixTypeOrdinal = cur.getFixType().ordinal
            if (fixTypeOrdinal == 1 || fixTypeOrdinal == 2 || fixTypeOrdinal == 3 || fixTypeOrdinal == 4) {
                if (lowAccuracySinceMs == 0L) lowAccuracySinceMs = nowMs
                if (strictTime) {
                    // If the clock steps backwards, these timestamps are pulled back to now so
                    // that elapsed-time comparisons never turn negative.
                    if (lastMovingMs > nowMs) lastMovingMs = nowMs
                    if (lastStillMs > nowMs) lastStillMs = nowMs
                }
                val requestedMode = providerMode
                // A requested mode change is deferred while UNTRUSTED or RECOVERING, so an ongoing
                // recovery keeps the check it started with.
                if (requestedMode != mode && state != TrustState.UNTRUSTED && state != TrustState.RECOVERING) {
                    mode = requestedMode
                }

                // Triggers only raise the score and are reported. Any entry left in hardFindings
                // after the waivers demotes the monitor.
                val triggers = mutableListOf<String>()

                val prev = prevFix
                // rawDt is the number of seconds since the previous usable fix, or 0 when there is
                // none or the clock did not advance. dt is rawDt capped at 2 s, with 0 replaced by
                // 1, and weights the score increments. Example: a 3.5 s gap gives dt 2.0; a first
                // fix gives dt 1.0.
                val rawDt = if (prev != null && nowMs > prev.getTimeMs())
                    (nowMs - prev.getTimeMs()) / 1000.0 else 0.0
                var dt = rawDt.coerceIn(0.0, 2.0)
                if (dt == 0.0) dt = 1.0

                if (rawDt > 0.0) {
                    // Decay uses the uncapped gap, so a long outage lowers the score fully.
                    // Example: 1.2 after 20 s becomes about 0.44.
                    trustScore = exp(-rawDt / 20.0) * trustScore
                }

                val hardFindings = mutableListOf<String>()

                // Sürekli SPOOFING bayrağı
                if (cur.getSpoofingFlag() == ActiveState.SPOOFING) {
                    // spoofStartMs and spoofLastMs still hold the window built by earlier fixes,
                    // because this fix updates them only near the end of onFix.
                    val timeMs = cur.getTimeMs()
                    val start = spoofStartMs
                    // A spoof flag that has persisted for at least 60 s, with the last flagged fix
                    // no more than 5 s ago, is only a soft trigger. A new or interrupted one is a
                    // hard finding.
                    if (start != 0L && (timeMs - start) / 1000.0 >= 60.0 && timeMs - spoofLastMs <= 5000L) {
                        triggers += StringCipher.decode(-8854455782938786755L)
                    } else {
                        hardFindings += StringCipher.decode(-8854455855953230787L)
                    }
                }

                // Re-acquisition check against the reference position
                if (gapPending) {
                    // While a re-acquisition check is pending, a fix within 800 m of the reference
                    // is judged only by its getAltitudeM difference from refCourse. A farther fix
                    // is hard when spoofing; otherwise it is checked against a path limit and then
                    // a course limit.
                    val distFromRef = distanceMeters(cur.getLat(), cur.getLon(), refLat, refLon)
                    if (distFromRef <= 800.0) {
                        if (abs(cur.getAltitudeM() - refCourse) > 150.0)
                            hardFindings += StringCipher.decode(-8854455903197871043L)
                    } else if (cur.getSpoofingFlag() == ActiveState.SPOOFING) {
                        hardFindings += StringCipher.decode(-8854455950442511299L)
                    } else {
                        val refElapsedMs = refTimeMs
                        // With an odometer the limit is odometer × 1.3 + refTimeMs in seconds × 50
                        // + 2000. Example: 1000 m and 60000 ms give 1300 + 3000 + 2000 = 6300 m.
                        val pathLimitM: Double? = if (refElapsedMs != null && odometerNow != null) {
                            odometerNow * 1.3 + refElapsedMs / 1000.0 * 50.0 + 2000.0
                        } else {
                            // Without an odometer, the time since the first usable fix is added to
                            // refTimeMs and the sum is allowed 50 m per second plus 2000 m.
                            val totalMs: Long? = if (refElapsedMs != null) {
                                refElapsedMs + if (lowAccuracySinceMs > 0L)
                                    (nowMs - lowAccuracySinceMs).coerceAtLeast(0L) else 0L
                            } else null
                            if (totalMs != null) totalMs / 1000.0 * 50.0 + 2000.0 else null
                        }

                        // A null limit (no refTimeMs) skips the distance test and goes straight to
                        // the course test.
                        if (pathLimitM != null && distFromRef > pathLimitM) {
                            hardFindings += StringCipher.decode(-8854456019161988035L)
                        } else {
                            val course = abs(cur.getAltitudeM() - refCourse).toDouble()
                            val lowAccDuration = if (lowAccuracySinceMs > 0L)
                                (nowMs - lowAccuracySinceMs) / 1000.0 else 0.0
                            // Example with odometer: accuracy 10 and odometer 2000 give 15 + 200 +
                            // 150 = 365. Without an odometer, 5 per second since the first fix is
                            // used instead of the distance term.
                            val courseLimit = if (odometerNow != null)
                                cur.getAccuracyM() * 1.5 + (odometerNow * 0.1 + 150.0)
                            else
                                lowAccDuration * 5.0 + 150.0 + cur.getAccuracyM() * 1.5

                            // Exceeding the limit within 120 s of the first fix is hard. Later it
                            // is only a trigger, and gapPending is cleared so the check ends.
                            if (course > courseLimit && lowAccDuration <= 120.0) {
                                hardFindings += StringCipher.decode(-8854456100766366659L)
                            } else {
                                if (course > courseLimit) triggers += StringCipher.decode(-8854456165190876099L)
                                gapPending = false
                                triggers += StringCipher.decode(-8854456233910352835L)
                            }
                        }
                    }
                }

                // Compare against the fix before a gap (or a long pause)
                val moveAnchor: TrustInput? = if (prev == null) pendingFix else if (rawDt > 5.0) prev else null

                // The move anchor is pendingFix when the previous call saw an unusable fix
                // (prevFix is null), or the previous fix after a pause longer than 5 s. Otherwise
                // no gap comparison is made and clusterDist stays 0.
                var clusterDist: Double
                if (moveAnchor != null && nowMs > moveAnchor.getTimeMs()) {
                    val dtAnchor = (nowMs - moveAnchor.getTimeMs()) / 1000.0
                    // An anchor older than 60 s clears hasMotion, so stop mode may apply again.
                    if (dtAnchor > 60.0) hasMotion = false

                    val distAnchor = distanceMeters(
                        moveAnchor.getLat(), moveAnchor.getLon(), cur.getLat(), cur.getLon()
                    )
                    // The tolerance grows with distance. Example: 400 m apart allows a
                    // getAltitudeM difference of 350.
                    val anchorHeadingTol = distAnchor * 0.5 + 150.0

                    // Allows 50 m per second plus 500 m. Example: a 10 s gap allows 1000 m, and
                    // farther is hard.
                    if (distAnchor > dtAnchor * 50.0 + 500.0) {
                        hardFindings += StringCipher.decode(-8854456289744927683L)
                        clusterDist = max(0.0, distAnchor)
                    } else {
                        if (abs(cur.getAltitudeM() - moveAnchor.getAltitudeM()) > anchorHeadingTol) {
                            hardFindings += StringCipher.decode(-8854456345579502531L)
                        } else if (dtAnchor > 60.0 && state == TrustState.TRUSTED) {
                            // A consistent long pause while TRUSTED lifts the score to at least
                            // 0.55, which makes the state branch report SUSPECT.
                            trustScore = max(trustScore, 0.55)
                            triggers += StringCipher.decode(-8854456379939240899L)
                        }
                        clusterDist = 0.0
                    }

                    // Applies only across a real gap of unusable fixes whose drift stayed valid,
                    // and is skipped when one specific finding is already present.
                    if (gyroEnabled &&
                        !hardFindings.contains(StringCipher.decode(-8854456435773815747L)) &&
                        moveAnchor === pendingFix && lastFixValid
                    ) {
                        if (state == TrustState.TRUSTED || state == TrustState.SUSPECT) {
                            // This updateDrift call adds the stretch from the last unusable fix up
                            // to now. Example: driftAccum 100 and accuracies 5 and 5 allow 120 +
                            // 10 + 50 = 180 m.
                            updateDrift(cur.getTimeMs(), freshAccuracy(cur))
                            val maxDist = driftAccum * 1.2 + moveAnchor.getAccuracyM() + cur.getAccuracyM() + 50.0
                            // Re-read because the updateDrift call just above can clear
                            // lastFixValid.
                            if (lastFixValid && distAnchor > maxDist) {
                                hardFindings += StringCipher.decode(-8854456491608390595L)
                                triggers += StringCipher.decode(-8854456547442965443L)
                                clusterDist = max(clusterDist, distAnchor)
                            }
                        }
                    }
                } else {
                    clusterDist = 0.0
                }

                // The gap is consumed here, so the next gap starts with no pending fix, zero drift
                // and a fresh timestamp.
                pendingFix = null
                driftAccum = 0.0
                lastFixTimeMs = cur.getTimeMs()
                lastFixValid = true

                // Jump / velocity mismatch
                if (prev != null && rawDt > 0.0) {
                    // A 0.3 s floor keeps near-simultaneous fixes from producing huge implied
                    // speeds.
                    val gpsDt = max(rawDt, 0.3)
                    val prevToNowDist = distanceMeters(prev.getLat(), prev.getLon(), cur.getLat(), cur.getLon())
                    val implied = prevToNowDist / gpsDt
                    val freshAcc = freshAccuracy(cur) ?: 0f
                    // The limit is the larger of 90 m/s and 3 × worse accuracy / gpsDt + 2 × CAN
                    // speed. Example: accuracies 10 and 20, gpsDt 1 and CAN 20 give max(90, 60 +
                    // 40) = 100 m/s.
                    if (implied > max(90.0, max(prev.getAccuracyM(), cur.getAccuracyM()) * 3.0 / gpsDt + freshAcc * 2.0)) {
                        hardFindings += StringCipher.decode(-8854456590392638403L)
                        clusterDist = max(clusterDist, prevToNowDist)
                    }
                }

                // freshAccuracy returns CAN speed at most 2 s old, else null. Every CAN-based
                // check below is skipped when it is null.
                val triggerFreshAcc = freshAccuracy(cur)

                // GPS speed vs CAN speed
                if (triggerFreshAcc != null) {
                    // CAN speed below 0.3 m/s for more than 3 s while GPS reports over 2 m/s is
                    // hard. lowSpeedSinceMs marks when the low CAN speed began.
                    if (triggerFreshAcc < 0.3f) {
                        if (lowSpeedSinceMs == 0L) lowSpeedSinceMs = cur.getTimeMs()
                        if (cur.getTimeMs() - lowSpeedSinceMs > 3000.0 && cur.getSpeedMs() > 2.0)
                            hardFindings += StringCipher.decode(-8854456629047344067L)
                    } else {
                        lowSpeedSinceMs = 0L
                    }

                    // The allowed divergence grows with the gap, capped at 2 s, plus a floor of
                    // max(3, 10 % of CAN speed). Example: rawDt 1 and CAN 20 give 6 + 3 = 9. Above
                    // 27 it is hard; above 9 it adds 0.3 × dt to the score. Either case starts the
                    // 15 s hold.
                    if (rawDt > 0.0) {
                        val speedFloor = max(3.0, triggerFreshAcc * 0.1)
                        val speedThreshold = min(rawDt, 2.0) * 6.0 + speedFloor
                        val speedDivergence = abs(cur.getSpeedMs() - triggerFreshAcc).toDouble()
                        // The run counter for the spoof window restarts whenever the speeds agree
                        // within 3 m/s.
                        divergeCount = if (speedDivergence < 3.0) 0 else divergeCount + 1
                        if (speedDivergence > speedThreshold * 3.0) {
                            hardFindings += StringCipher.decode(-8854456671997017027L)
                            holdUntilMs = cur.getTimeMs() + 15000L
                        } else if (speedDivergence > speedThreshold) {
                            trustScore = dt * 0.3 + trustScore
                            triggers += StringCipher.decode(-8854456714946689987L)
                            holdUntilMs = cur.getTimeMs() + 15000L
                        } else {
                            holdUntilMs = 0L
                        }
                    }
                } else {
                    // Without fresh CAN speed, only a hold set by an earlier divergence can raise
                    // a finding.
                    lowSpeedSinceMs = 0L
                    if (holdUntilMs != 0L && cur.getTimeMs() < holdUntilMs)
                        hardFindings += StringCipher.decode(-8854456779371199427L)
                }

                // Shadow innovation — only when fresh and without a DR position
                val shadowInnovation = cur.shadowInnovationM
                val shadowAge = cur.shadowAgeMs
                // The shadow check needs an innovation at most 1.5 s old, no dead-reckoning
                // position and learned statistics.
                val shadowFresh = shadowAge != null && shadowAge <= 1500L
                if (shadowInnovation != null && shadowFresh && cur.drLat == null) {
                    if (accuracyStats.hasEnoughSamples()) {
                        val shadowRobZ = accuracyStats.robustZ(shadowInnovation.toDouble())
                        val shadowDt = max(rawDt, 1.2)
                        val freshAcc = freshAccuracy(cur)
                        val speedGap = if (freshAcc != null) abs(cur.getSpeedMs() - freshAcc).toDouble() else 0.0
                        val speedGapSlack = 4.0 * speedGap
                        // Both thresholds widen with travel in shadowDt (at least 1.2 s), accuracy
                        // and four times the GPS/CAN speed gap. Example: speed 10, dt 1.2,
                        // accuracy 5 and no gap give a hard threshold of 54 m and a soft one of 32
                        // m.
                        val hardShadowThreshold = cur.getSpeedMs() * shadowDt * 2 + cur.getAccuracyM() * 3 + 15.0 + speedGapSlack
                        val softShadowThreshold = cur.getSpeedMs() * shadowDt + cur.getAccuracyM() * 2 + 10.0 + speedGapSlack
                        // The innovation must be both statistically extreme (robust z above 6 or
                        // 3) and large in metres before it counts.
                        if (shadowRobZ > 6.0 && shadowInnovation > hardShadowThreshold) {
                            hardFindings += StringCipher.decode(-8854456852385643459L)
                        } else if (shadowRobZ > 3.0 && shadowInnovation > softShadowThreshold) {
                            trustScore = dt * 0.25 + trustScore
                            triggers += StringCipher.decode(-8854456899630283715L)
                        }
                    }
                }

                // Course change between consecutive fixes
                if (prev != null && 0.1 <= rawDt && rawDt <= 5.0) {
                    // Compares getAltitudeM of consecutive fixes 0.1 to 5 s apart. A jump over 100
                    // below 40 m/s is hard. Otherwise, above 3 m/s, the per-second rate is tested
                    // against turnStats.
                    val altDeltaDeg = abs(cur.getAltitudeM() - prev.getAltitudeM()).toDouble()
                    if (altDeltaDeg > 100.0 && cur.getSpeedMs() < 40.0) {
                        hardFindings += StringCipher.decode(-8854456946874923971L)
                    } else if (turnStats.hasEnoughSamples() && cur.getSpeedMs() > 3.0) {
                        val impliedAltRate = altDeltaDeg / rawDt
                        val altThreshold = turnStats.medianAbsDeviation() * 3.0 * 1.4826 + cur.getSpeedMs() * 0.3
                        // A soft trigger needs a change larger than 1.5 × accuracy + 1, and a rate
                        // above both 2 per second and 3 × 1.4826 × MAD + 0.3 × speed.
                        if (altDeltaDeg > cur.getAccuracyM() * 1.5 + 1.0 &&
                            impliedAltRate > altThreshold && impliedAltRate > 2.0
                        ) {
                            trustScore = dt * 0.25 + trustScore
                            triggers += StringCipher.decode(-8854456985529629635L)
                        }
                    }
                }

                // Confidence signals
                if (speedStats.hasEnoughSamples()) {
                    // Robust z of this fix's accuracy against the learned accuracy samples. Above
                    // 3 adds 0.02 × dt.
                    val accZ = speedStats.robustZ(cur.getAccuracyM().toDouble())
                    if (accZ > 3.0) {
                        trustScore = dt * 0.02 + trustScore
                        triggers += StringCipher.decode(-8854457028479302595L)
                    } else if (accZ < -4.0) {
                        // Below -4 adds 0.03 × dt, but only when the score already exceeds 0.05.
                        val score = trustScore
                        if (score > 0.05) {
                            trustScore = 0.03 * dt + score
                            triggers += StringCipher.decode(-8854457080018910147L)
                        }
                    }
                }

                // pDop scored against the learned pDop samples, with the same 3.0 z limit and 0.02
                // × dt increment.
                if (bearingStats.hasEnoughSamples() && bearingStats.robustZ(cur.pDop.toDouble()) > 3.0) {
                    trustScore = 0.02 * dt + trustScore
                    triggers += StringCipher.decode(-8854457148738386883L)
                }

                // Cross-consistency with the phone position
                if (phoneLat != null && phoneLon != null && phoneRadius != null) {
                    // The phone position may lag by its age times current speed, capped at 200 m,
                    // plus three phone radii. Example: 5 s at 20 m/s and radius 30 allow 100 + 90
                    // = 190 m.
                    val phoneDr = (cur.phoneAgeMs ?: 0L) / 1000.0 * cur.getSpeedMs()
                    val phoneDist = distanceMeters(cur.getLat(), cur.getLon(), phoneLat, phoneLon)
                    if (phoneDist > min(phoneDr, 200.0) + phoneRadius * 3.0) {
                        trustScore = 0.2 * dt + trustScore
                        triggers += StringCipher.decode(-8854457204572961731L)
                    }
                }

                // The score is clamped before the state branch, so the thresholds 0.5 and 1.0 see
                // values in 0..1.2.
                trustScore = trustScore.coerceIn(0.0, 1.2)

                // A single sustained finding that otherwise looks consistent is dropped after 180 s
                if (hardFindings.size == 1 && hardFindings[0] == StringCipher.decode(-8854457247522634691L) &&
                    cur.getSpoofingFlag() != ActiveState.SPOOFING &&
                    triggerFreshAcc != null &&
                    abs(cur.getSpeedMs() - triggerFreshAcc) < 3.0 &&
                    (prev == null || abs(cur.getAltitudeM() - prev.getAltitudeM()) <= 30)
                ) {
                    // A pause of more than 5 s between sightings restarts the 180 s period. After
                    // 180 s the finding and any pending re-acquisition are dropped.
                    val stuckContinuous = stuckLastMs != 0L && cur.getTimeMs() - stuckLastMs > 5000L
                    if (stuckSinceMs == 0L || stuckContinuous) stuckSinceMs = cur.getTimeMs()
                    stuckLastMs = cur.getTimeMs()
                    if ((cur.getTimeMs() - stuckSinceMs) / 1000.0 >= 180.0) {
                        gapPending = false
                        hardFindings.clear()
                        triggers += StringCipher.decode(-8854457294767274947L)
                        stuckSinceMs = 0L
                        stuckLastMs = 0L
                    }
                } else {
                    stuckSinceMs = 0L
                    stuckLastMs = 0L
                }

                // Gerçek durmayı onayla — yalnız bu iki bulgu varken, referans noktasının yakınında
                if (hardFindings.isNotEmpty()) {
                    // The stop confirmation only runs when every hard finding is one of two
                    // specific kinds.
                    val onlySlowStale = hardFindings.all {
                        it == StringCipher.decode(-8854457367781718979L) ||
                            it == StringCipher.decode(-8854457406436424643L)
                    }
                    if (onlySlowStale) {
                        // The waiver needs all of the following: TRUSTED or SUSPECT, no spoof
                        // flag, within 30 s of the first fix, CAN below 0.3 and GPS below 2 m/s,
                        // cluster distance at most 100 m, a set reference within 800 m and 150,
                        // and no still time in the last 45 s.
                        if ((state == TrustState.TRUSTED || state == TrustState.SUSPECT) &&
                            cur.getSpoofingFlag() != ActiveState.SPOOFING &&
                            lowAccuracySinceMs > 0L &&
                            cur.getTimeMs() - lowAccuracySinceMs <= 30000L &&
                            triggerFreshAcc != null && triggerFreshAcc < 0.3f &&
                            cur.getSpeedMs() < 2.0 &&
                            clusterDist <= 100.0 &&
                            (refLat != 0.0 || refLon != 0.0) &&
                            distanceMeters(cur.getLat(), cur.getLon(), refLat, refLon) <= 800.0 &&
                            abs(cur.getAltitudeM() - refCourse) <= 150.0 &&
                            (lastStillMs == 0L || !((cur.getTimeMs() - lastStillMs) / 1000.0 < 45.0))
                        ) {
                            // The findings are cleared but the score is lifted to at least 0.55,
                            // so the fix is reported SUSPECT rather than TRUSTED.
                            hardFindings.clear()
                            trustScore = max(trustScore, 0.55)
                            triggers += StringCipher.decode(-8854457462270999491L)
                        }
                    }
                }

                // Taken after the waivers. The first recorded finding becomes the demotion reason,
                // so the order of the checks above decides which reason is reported.
                val topFinding = hardFindings.firstOrNull()

                // Track the last moving / still times, except for findings that are waived right after a fix
                if (hardFindings.isNotEmpty()) {
                    // The exemptions below only spare the moving/still timestamps. The findings
                    // themselves still count, because topFinding was taken above.
                    val onlySlowStale = hardFindings.all {
                        it == StringCipher.decode(-8854457530990476227L) ||
                            it == StringCipher.decode(-8854457569645181891L)
                    }
                    // idleNow means fresh CAN below 0.3 m/s and GPS below 2 m/s. recentFix means
                    // within 30 s of the first usable fix.
                    val idleNow = triggerFreshAcc != null && triggerFreshAcc < 0.3f && cur.getSpeedMs() < 2.0
                    val stillRecent = lastStillMs != 0L && (cur.getTimeMs() - lastStillMs) / 1000.0 < 45.0
                    val recentFix = lowAccuracySinceMs > 0L && cur.getTimeMs() - lowAccuracySinceMs <= 30000L
                    // Exempt while idle if every finding is in driftReasons. Exempt while moving
                    // if every finding is in jumpReasons, there is no spoof flag, GPS and CAN
                    // agree within 3 m/s and no still time was set in the last 45 s.
                    val idleExempt = idleNow && hardFindings.all { it in driftReasons } && recentFix
                    val movingExempt = !idleNow && hardFindings.isNotEmpty() &&
                        hardFindings.all { it in jumpReasons } &&
                        recentFix &&
                        cur.getSpoofingFlag() != ActiveState.SPOOFING &&
                        triggerFreshAcc != null &&
                        abs(cur.getSpeedMs() - triggerFreshAcc) < 3.0 &&
                        !stillRecent
                    val exempt = idleExempt || movingExempt
                    if (movingExempt) triggers += StringCipher.decode(-8854457625479756739L)
                    // lastStillMs skips the slow/stale-only case. lastMovingMs is also skipped
                    // when those findings occur while idle without a recent still time.
                    if (!onlySlowStale && !exempt) lastStillMs = cur.getTimeMs()
                    if (!exempt && (!onlySlowStale || !idleNow || stillRecent)) lastMovingMs = cur.getTimeMs()
                }

                // Sustained spoof window
                if (cur.getSpoofingFlag() == ActiveState.SPOOFING && triggerFreshAcc != null && divergeCount < 3) {
                    // The window grows while the spoof flag persists with fresh CAN, fewer than 3
                    // divergent fixes and no hard finding other than one specific kind. A gap of
                    // more than 5 s restarts it.
                    if (hardFindings.isNotEmpty() &&
                        !hardFindings.all { it == StringCipher.decode(-8854457685609298883L) }
                    ) {
                        spoofStartMs = 0L
                        spoofLastMs = 0L
                    } else {
                        val spoofGap = spoofLastMs != 0L && cur.getTimeMs() - spoofLastMs > 5000L
                        if (spoofStartMs == 0L || spoofGap) spoofStartMs = cur.getTimeMs()
                        spoofLastMs = cur.getTimeMs()
                    }
                } else {
                    spoofStartMs = 0L
                    spoofLastMs = 0L
                }

                // States are handled in turn: INIT counts clean fixes, TRUSTED/SUSPECT grade the
                // score, UNTRUSTED starts recovery and RECOVERING continues it.
                when (state) {
                    TrustState.INIT -> {
                        if (topFinding == null) {
                            // In a car without fresh CAN, the fix is reported but the counter
                            // neither grows nor resets. initCanHold in the decision reflects the
                            // same condition.
                            val inCarAbsence = cur.getInCar() && freshAccuracy(cur) == null
                            // Fresh CAN near zero while GPS reports motion restarts the
                            // confirmation count.
                            val canGyroSuspicion = triggerFreshAcc != null &&
                                triggerFreshAcc < 0.3f &&
                                cur.getSpeedMs() > 2.0
                            if (inCarAbsence) {
                                triggers += StringCipher.decode(-8854457732853939139L)
                            } else if (canGyroSuspicion) {
                                lowSpeedCount = 0
                                lowSpeedStartMs = 0L
                                triggers += StringCipher.decode(-8854457792983481283L)
                            } else {
                                // Example: clean fixes at 0, 1 and 2 s reach count 3 with 2000 ms
                                // elapsed and promote the monitor.
                                if (lowSpeedCount == 0) lowSpeedStartMs = cur.getTimeMs()
                                lowSpeedCount += 1
                            }
                            val outlierElapsedMs = if (lowSpeedCount > 0) cur.getTimeMs() - lowSpeedStartMs else 0L
                            // Promotion uses resetTo without a large jump, so the score starts at
                            // 0 and this fix becomes the anchor.
                            if (lowSpeedCount >= 3 && outlierElapsedMs >= 2000L)
                                resetTo(cur, hadLargeJump = false)
                        } else {
                            lowSpeedCount = 0
                            lowSpeedStartMs = 0L
                            markUntrusted(triggers, topFinding)
                        }
                    }
                    TrustState.TRUSTED,
                    TrustState.SUSPECT -> {
                        // A hard finding or a score of 1.0 or more demotes the monitor. Otherwise
                        // a score of 0.5 or more gives SUSPECT and below gives TRUSTED.
                        val score = trustScore
                        if (topFinding == null && !(score >= 1.0)) {
                            state = if (score >= 0.5) TrustState.SUSPECT else TrustState.TRUSTED
                            // Accuracy is learned even when exactly one specific trigger kind is
                            // present, and only after the post-recovery hold.
                            if (cur.getTimeMs() >= trustedUntilMs && triggers.isNotEmpty() &&
                                triggers.all { it == StringCipher.decode(-8854457934717402051L) }
                            ) {
                                speedStats.addSample(cur.getAccuracyM().toDouble(), cur.getTimeMs())
                            }
                            // Only TRUSTED fixes past trustedUntilMs move the anchor and odometer
                            // start. Full statistics are learned only from trigger-free fixes, so
                            // SUSPECT or freshly recovered fixes never train the baselines.
                            if (state == TrustState.TRUSTED && cur.getTimeMs() >= trustedUntilMs) {
                                if (odometerNow != null) odometerStartM = odometerNow
                                if (triggers.isEmpty()) updateStats(cur, rawDt, prev)
                                anchorLat = cur.getLat()
                                anchorLon = cur.getLon()
                                anchorHeading = cur.getAltitudeM()
                                anchorTimeMs = cur.getTimeMs()
                            }
                        } else {
                            // A score of 1.0 or more without a hard finding is demoted with one
                            // fixed reason.
                            markUntrusted(triggers, topFinding ?: StringCipher.decode(-8854457891767729091L))
                        }
                    }
                    TrustState.UNTRUSTED -> {
                        if (topFinding == null) {
                            // The first clean fix after UNTRUSTED starts recovery immediately with
                            // an empty window. evaluateMoving gets rawDt 0 here, so this fix adds
                            // no evidence.
                            state = TrustState.RECOVERING
                            track.reset()
                            if (mode == SourceMode.STANDARD) {
                                evaluateStationary(cur, triggers)
                            } else {
                                evaluateMoving(cur, triggers, 0.0)
                            }
                        }
                    }
                    TrustState.RECOVERING -> {
                        // Any hard finding during recovery returns to UNTRUSTED, and markUntrusted
                        // discards the accumulated evidence and window.
                        if (topFinding != null) {
                            markUntrusted(triggers, topFinding)
                        } else if (mode == SourceMode.STANDARD) {
                            evaluateStationary(cur, triggers)
                        } else {
                            evaluateMoving(cur, triggers, rawDt)
                        }
                    }
                }

                // Stored after evaluation, so the next fix's jump, speed and course checks compare
                // against this one.
                prevFix = cur
                val outAcc = speedThreshold()
                // The same adaptive threshold that sets hasMotion is reported as the accuracy
                // baseline.
                if (cur.getAccuracyM() > 0.0f && cur.getAccuracyM() < outAcc) hasMotion = true
                // Stop mode means TRUSTED, no motion seen since the last reset of hasMotion, CAN
                // absent or near zero, and GPS below 2 m/s. It widens the reported baseline to at
                // least 30.
                val stopMode = state == TrustState.TRUSTED && !hasMotion &&
                    (triggerFreshAcc == null || triggerFreshAcc < 0.3f) &&
                    cur.getSpeedMs() < 2.0
                if (stopMode) triggers += StringCipher.decode(-8854458003436878787L)
                val currentState = state
                // Hard findings lead the reason list. Without them, a recovering monitor appends a
                // progress entry built from track.progress().
                val mainFindings = if (hardFindings.isNotEmpty()) {
                    hardFindings + triggers
                } else {
                    triggers.toList() + if (state == TrustState.RECOVERING) {
                        listOf(
                            StringCipher.decode(-8854458072156355523L) + track.progress() +
                                StringCipher.decode(-8854458123695963075L)
                        )
                    } else {
                        emptyList()
                    }
                }
                // useGps is false only in UNTRUSTED and RECOVERING. anchorSafe additionally
                // requires the post-recovery hold to have ended.
                lastResult = TrustDecision(
                    state = currentState,
                    useGps = currentState != TrustState.UNTRUSTED && currentState != TrustState.RECOVERING,
                    suspicion = trustScore,
                    reasons = mainFindings,
                    accuracyBaselineM = if (stopMode) max(outAcc, 30.0f) else outAcc,
                    initCanHold = state == TrustState.INIT && cur.inCar && freshAccuracy(cur) == null,
                    anchorSafe = state == TrustState.TRUSTED && cur.timeMs >= trustedUntilMs,
                )
                return lastResult
            }
        }

        // No usable fix: keep accumulating drift and remember the last fix for the next one
        updateDrift(cur.getTimeMs(), freshAccuracy(cur))
        val last = prevFix
        if (last != null) {
            // Only the last usable fix is kept. A run of unusable fixes leaves pendingFix pointing
            // at the fix before the gap.
            pendingFix = last
        }
        // Clearing prevFix makes the next usable fix compare against pendingFix through the gap
        // path.
        prevFix = null
        return lastResult
    }

    // --- CAN low-speed tracking ---
    private var lowSpeedSinceMs = 0L

    // =========================================================================
    // Transitions
    // =========================================================================

    private fun resetTo(cur: TrustInput, hadLargeJump: Boolean) {
        // Both reset variants clear the recovery window, evidence, histories, stop hold, speed
        // hold, lastMovingMs and pending re-acquisition, then set TRUSTED.
        val nowMs = cur.getTimeMs()
        state = TrustState.TRUSTED
        lowSpeedCount = 0
        lowSpeedStartMs = 0L
        track.reset()
        evidence = 0.0
        pointHistory.clear()
        speedHistory.clear()
        pendingStopMs = 0L
        holdUntilMs = 0L
        lastMovingMs = 0L
        gapPending = false
        // After recovery the score starts at 0.55, so the next fix is SUSPECT unless about 1.9 s
        // of decay (0.55 × exp(-1.9/20) ≈ 0.5) brings it under 0.5. The anchor is kept, and
        // learning and anchor moves wait 60 s.
        if (hadLargeJump) {
            trustScore = 0.55
            trustedUntilMs = nowMs + 60000L
            return
        }
        // The plain reset used by INIT anchors at this fix and zeroes the score.
        trustScore = 0.0
        anchorLat = cur.getLat()
        anchorLon = cur.getLon()
        anchorHeading = cur.getAltitudeM()
        anchorTimeMs = nowMs
        val odo = cur.sessionOdometerM
        if (odo != null) odometerStartM = odo.toDouble()
        lowAccuracySeen = false
    }

    /**
     * Sets the maximum score so the decay must run before SUSPECT thresholds matter again.
     * pendingStopMs and the stall counters are left untouched.
     */
    private fun markUntrusted(triggers: MutableList<String>, reason: String) {
        state = TrustState.UNTRUSTED
        trustScore = 1.2
        track.reset()
        evidence = 0.0
        pointHistory.clear()
        speedHistory.clear()
        // The reason is put first in the triggers unless it is already among them.
        if (reason !in triggers) triggers.add(0, reason)
    }

    // =========================================================================
    // Statistics
    // =========================================================================

    private fun updateStats(cur: TrustInput, rawDt: Double, prev: TrustInput?) {
        // Called only for trigger-free TRUSTED fixes past the hold, so the trackers learn from
        // fixes that passed every check.
        val now = cur.getTimeMs()
        speedStats.addSample(cur.getAccuracyM().toDouble(), now)
        bearingStats.addSample(cur.pDop.toDouble(), now)

        val shadowAge = cur.shadowAgeMs
        // Only a shadow innovation at most 1.5 s old is learned, matching the freshness rule of
        // the shadow check.
        if (shadowAge != null && shadowAge <= 1500L) {
            val shadow = cur.shadowInnovationM
            if (shadow != null) accuracyStats.addSample(shadow.toDouble(), now)
        }

        // The same 0.1 to 5 s gap and 3 m/s speed rules as the onFix course check, so the learned
        // rates and the tested rates are comparable.
        if (prev != null && 0.1 <= rawDt && rawDt <= 5.0 && cur.getSpeedMs() > 3.0) {
            val omega = abs(cur.getAltitudeM() - prev.getAltitudeM()) / rawDt
            turnStats.addSample(omega, now)
        }
    }

    // =========================================================================
    // Evaluate functions
    // =========================================================================

    private fun evaluateStationary(cur: TrustInput, findings: MutableList<String>) {
        // Adaptive accuracy gate: an outlying accuracy fails the whole window
        val accuracy = cur.getAccuracyM()
        // Example: a threshold of 10 makes accuracy above 30 with robust z above 3 fail the
        // window. Only the first failure reason is kept.
        if (speedStats.hasEnoughSamples() &&
            accuracy > speedThreshold() * 3.0f &&
            speedStats.robustZ(accuracy.toDouble()) > 3.0
        ) {
            val reason = StringCipher.decode(-8854458136580864963L)
            if (track.failReason == null) {
                track.failReason = reason
            }
        }

        // Build track point; a gap of more than 2 s starts a new window
        val nowMs = cur.getTimeMs()
        // canSpeedMs stores only fresh CAN speed, so a stale sample makes the window's CAN
        // distance null.
        val point = Point(
            timeMs = nowMs,
            lat = cur.getLat(),
            lon = cur.getLon(),
            accuracyM = cur.getAccuracyM(),
            gpsBearingDeg = cur.getBearingDeg(),
            canSpeedMs = freshAccuracy(cur),
            yawCumDeg = cur.getYawCumDeg(),
            gpsSpeedMs = cur.getSpeedMs(),
        )
        val points = track.points
        val lastPoint = points.lastOrNull()
        // A gap over 2 s discards the window, including any stored fail reason, before this point
        // is added.
        if (lastPoint != null && nowMs - lastPoint.timeMs > 2000L) {
            track.reset()
            points.add(point)
        } else {
            points.add(point)
        }

        // Read before the window is judged. A stall turns off the gyro comparison and yields the
        // moving_gyro_bad profile.
        val stallActive = isStalled(nowMs)

        // DefaultState means no decision yet. It is kept until the window spans at least 8 s with
        // at least 6 points.
        var evalResult: EvalResult = DefaultState.DEFAULT
        if (!(track.windowSeconds() < 8.0) && points.size >= 6) {
            val failReason = track.failReason
            if (failReason == null) {
                // Distance from CAN speed; null when a sample has no CAN speed
                val avgCan = run {
                    // Each interval uses its starting point's CAN speed. Example: 2 m/s over two 1
                    // s intervals gives 4 m. Any point except the last without CAN speed makes the
                    // result null.
                    var total = 0.0
                    for (i in 1 until points.size) {
                        val sp = points[i - 1].canSpeedMs ?: return@run null
                        total = sp * (points[i].timeMs - points[i - 1].timeMs) / 1000.0 + total
                    }
                    total
                }

                // Path length from GPS speed; falls back to point distances when GPS speed is stale
                val pathM = run {
                    // Integrates GPS speed the same way. If any point shows no GPS speed while CAN
                    // exceeds 3 m/s, the whole path is replaced by summed point-to-point
                    // distances.
                    var total = 0.0
                    for (i in 1 until points.size) {
                        val spd = points[i - 1].gpsSpeedMs ?: 0f
                        val canFallback = points[i - 1].canSpeedMs ?: 0f
                        val stale = spd <= 0f && canFallback > 3f
                        if (stale) {
                            total = 0.0
                            for (j in 1 until points.size) {
                                total += TrackBuffer.distanceMeters(
                                    points[j - 1].lat, points[j - 1].lon,
                                    points[j].lat, points[j].lon,
                                )
                            }
                            break
                        }
                        total = spd * (points[i].timeMs - points[i - 1].timeMs) / 1000.0 + total
                    }
                    total
                }

                // Without CAN speed, only a long window of at least 30 s and 20 points can pass.
                // It never fails on this branch.
                if (avgCan == null) {
                    if (!(track.windowSeconds() < 30.0) && points.size >= 20) {
                        evalResult = PassResult(points.size, track.windowSeconds(), "no_can")
                    }
                } else {
                    // Average CAN speed over the window. Example: 120 m over 10 s gives 12 m/s and
                    // goes to the moving branch.
                    val avgSpeed = avgCan / track.windowSeconds()
                    // Less than 5 m of CAN distance counts as standstill. The points must stay
                    // within the tolerance of their mean position.
                    if (avgCan < 5.0) {
                        // Largest distance of a point from the window's centroid
                        val sortedAcc = points.map { it.accuracyM.toDouble() }.sorted()
                        // sortedAcc[size/2] is the upper median. Example: accuracies 3, 4, 5, 6,
                        // 8, 9 pick 6, so the tolerance is max(12, 10) = 12 m.
                        val toleranceM = max(sortedAcc[points.size / 2] * 2.0, 10.0)
                        var latSum = 0.0
                        for (p in points) latSum += p.lat
                        val centroidLat = latSum / points.size
                        var lonSum = 0.0
                        for (p in points) lonSum += p.lon
                        val centroidLon = lonSum / points.size
                        // The largest distance of any point from the centroid. A single outlier
                        // can fail the window.
                        val maxSpreadM = points.maxOf { pt ->
                            TrackBuffer.distanceMeters(pt.lat, pt.lon, centroidLat, centroidLon)
                        }
                        evalResult = if (maxSpreadM <= toleranceM) {
                            PassResult(points.size, track.windowSeconds(), "standstill")
                        } else {
                            FailResult(String.format(Locale.US, "standstill_scatter %.0f>%.0f", maxSpreadM, toleranceM))
                        }
                    } else if (avgSpeed < 3.0) {
                        // A crawl below 3 m/s passes only after 20 s and 15 points, and never
                        // fails.
                        if (!(track.windowSeconds() < 20.0) && points.size >= 15) {
                            evalResult = PassResult(points.size, track.windowSeconds(), "crawl")
                        }
                    } else {
                        var pathFail: String? = null
                        // The ratio is tested only for paths over 30 m. Example: 110 m GPS against
                        // 100 m CAN gives 1.10 and passes; 130 m gives 1.30 and fails.
                        if (pathM > 30.0) {
                            val ratio = pathM / avgCan
                            if (ratio !in 0.8..1.2) {
                                pathFail = String.format(Locale.US, "path_ratio %.2f", ratio)
                            }
                        }
                        if (pathFail != null) {
                            evalResult = FailResult(pathFail)
                        } else {
                            // GPS bearing change vs gyro yaw change between the first and last moving points
                            var gyroConsistent: Boolean? = null
                            // Compares the GPS bearing change with the change in cumulative yaw
                            // between the first and last points with CAN of at least 3 m/s.
                            if (!stallActive) {
                                val movePts = points.filter { (it.canSpeedMs ?: 0f) >= 3.0f }
                                if (movePts.size >= 2) {
                                    val startPt = movePts.first()
                                    val endPt = movePts.last()
                                    // Both differences are folded into about -180..180. Example:
                                    // 350° to 10° gives -340, which becomes 20.
                                    var gpsDelta = (endPt.gpsBearingDeg - startPt.gpsBearingDeg) % 360f
                                    if (gpsDelta > 180f) gpsDelta -= 360f
                                    val originalDelta = if (gpsDelta < -180f) gpsDelta + 360f else gpsDelta
                                    val fusedDelta = endPt.yawCumDeg!! - startPt.yawCumDeg!!
                                    // Example: a yaw change of 40 allows 35° of disagreement, so a
                                    // GPS change of 60 (deviation 20) passes.
                                    val gyroTol = abs(fusedDelta) * 0.25 + 25.0
                                    var deviation = (originalDelta - fusedDelta).toFloat() % 360f
                                    if (deviation > 180f) deviation -= 360f
                                    gyroConsistent = abs((if (deviation < -180f) deviation + 360f else deviation).toDouble()) < gyroTol
                                }
                            }
                            // Only a measured disagreement fails. A null result (stalled or fewer
                            // than two moving points) still passes with a weaker profile.
                            if (gyroConsistent == false) {
                                evalResult = FailResult("heading_vs_gyro")
                            } else {
                                val profile = if (stallActive) "moving_gyro_bad"
                                else if (gyroConsistent == null) "moving_no_gyro"
                                else "moving"
                                evalResult = PassResult(points.size, track.windowSeconds(), profile)
                            }
                        }
                    }
                }
            } else {
                evalResult = FailResult(failReason)
            }
        }

        // No decision leaves the state RECOVERING for the next fix.
        when (val result = evalResult) {
            is DefaultState -> return
            is FailResult -> {
                val evalProfile = result.reason
                // A failed window adds its reason to the findings and sets UNTRUSTED directly.
                // Unlike markUntrusted, this keeps the score, evidence and histories.
                findings += StringCipher.decode(-8854458192415439811L) + evalProfile
                // Failures whose reason contains a specific text are counted as stall hits for
                // isStalled.
                if (evalProfile.contains(StringCipher.decode(-8854458256839949251L))) {
                    if (gyroHits == 0) firstHitMs = nowMs
                    gyroHits++
                    lastHitMs = nowMs
                }
                track.reset()
                // The stop hold survives only a specific kind of failure, and only when there is
                // no external IMU.
                if (!evalProfile.contains(StringCipher.decode(-8854458325559425987L)) || cur.extImu) {
                    pendingStopMs = 0L
                }
                state = TrustState.UNTRUSTED
                return
            }
            is PassResult -> {
                // Any non-exempt hard finding in the last 45 s makes a passing window wait.
                val movingRecent = lastMovingMs != 0L && (nowMs - lastMovingMs) / 1000.0 < 45.0

                val violations = detectViolations(cur)
                val firstViolation = violations.firstOrNull()

                // A passing window with violations does not reset. Its violations are joined into
                // one finding.
                if (firstViolation != null) {
                    val builder = StringBuilder()
                    val separator = EncodedText.appendDecoded(-8854458394278902723L, builder, -8854458458703412163L)
                    findings += builder.append(violations.joinToString(separator)).toString()

                    if (firstViolation == StringCipher.decode(-8854458467293346755L)) {
                        // Hold the stop only while the anchor and phone checks agree
                        val stillDiverging: String? = run {
                            // The stop hold repeats the anchor distance and altitude checks and
                            // the phone check. The first one that still fails ends the hold.
                            val anchorMs = anchorTimeMs
                            if (anchorMs > 0L) {
                                val dtA = (nowMs - anchorMs) / 1000.0
                                if (distanceMeters(cur.getLat(), cur.getLon(), anchorLat, anchorLon) > 50.0 * dtA + 500.0) {
                                    return@run StringCipher.decode(-8854459429366021059L)
                                }
                                if (abs(cur.getAltitudeM() - anchorHeading) > min(dtA * 5.0 + 150.0, 2000.0)) {
                                    return@run StringCipher.decode(-8854459468020726723L)
                                }
                            }
                            val phLat = cur.phoneLat
                            val phLon = cur.phoneLon
                            val phRad = cur.phoneRadiusM
                            if (phLat != null && phLon != null && phRad != null) {
                                val phDr = (cur.phoneAgeMs ?: 0L) / 1000.0 * cur.getSpeedMs()
                                if (distanceMeters(cur.getLat(), cur.getLon(), phLat, phLon) > min(phDr, 200.0) + phRad * 3.0) {
                                    StringCipher.decode(-8854459523855301571L)
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        }
                        if (stillDiverging == null) {
                            if (pendingStopMs == 0L) pendingStopMs = nowMs
                            // A specific pass profile needs a 180 s hold; every other profile
                            // needs 60 s. Example: a hold started at t = 0 resets at t = 60 s.
                            val holdSeconds = if (result.profile == StringCipher.decode(-8854458518832954307L)) 180 else 60
                            if (nowMs - pendingStopMs >= holdSeconds * 1000L) {
                                resetTo(cur, hadLargeJump = true)
                                findings += StringCipher.decode(-8854458548897725379L)
                                pendingStopMs = 0L
                            }
                            return
                        }
                    }
                    // Any other violation, or a still-diverging check, discards the stop hold.
                    pendingStopMs = 0L
                    return
                }

                // The finding carries the seconds still to wait. Example: movement 30 s ago
                // reports 15.0.
                if (movingRecent) {
                    findings += String.format(
                        Locale.US,
                        StringCipher.decode(-8854458643387005891L),
                        45.0 - (nowMs - lastMovingMs) / 1000.0,
                    )
                    pendingStopMs = 0L
                    return
                }
                // A clean pass restores TRUSTED in the large-jump form. One specific profile also
                // clears the stall history.
                resetTo(cur, hadLargeJump = true)
                val profile = result.profile
                findings += StringCipher.decode(-8854458806595763139L) + profile
                if (profile == StringCipher.decode(-8854458853840403395L)) {
                    gyroHits = 0
                    firstHitMs = 0L
                    lastHitMs = 0L
                }
            }
        }
    }

    /** Recovery by accumulating convergence evidence while no soft finding is present. */
    private fun evaluateMoving(
        cur: TrustInput,
        findings: MutableList<String>,
        rawDt: Double,
    ) {
        // Evidence grows with clean time weighted by the CAN state, and any soft finding halves
        // it. Recovery completes when evidence reaches the limit and enough time has passed since
        // the last movement.
        val yawCum = cur.getYawCumDeg()
        val dt = rawDt.coerceIn(0.0, 2.0)
        val canSpeed = freshAccuracy(cur)
        val drLon = cur.drLon
        val drLat = cur.drLat
        val gpsSpeed = cur.getSpeedMs()
        val sessionOdo = cur.sessionOdometerM
        val accuracy = cur.getAccuracyM()
        val nowMs = cur.getTimeMs()

        val softFindings = mutableListOf<String>()

        // Unlike evaluateStationary, high accuracy alone counts here, without the robust z test.
        if (speedStats.hasEnoughSamples() && accuracy > speedThreshold() * 3.0f) {
            softFindings += StringCipher.decode(-8854458883905174467L)
        }

        val violations = detectViolations(cur)
        // Violations of one specific kind are ignored here, because the FUSED check below handles
        // the dead-reckoning distance separately.
        val nonConsistencyViolated = violations.filter { it != StringCipher.decode(-8854458901085043651L) }
        for (violation in nonConsistencyViolated) {
            softFindings += violation
        }

        // Reference heading: the trusted anchor first, else the re-acquisition reference
        val pathRef: Int? = when {
            // The trusted anchor is preferred, and a reference at exactly 0,0 counts as absent.
            anchorTimeMs > 0L -> anchorHeading
            refLat == 0.0 && refLon == 0.0 -> null
            else -> refCourse
        }
        // Distance driven since the anchor's odometer reading, never below 0, or the whole session
        // odometer when there is no anchor. It is null without an odometer.
        val pathDuration: Double? = when {
            sessionOdo == null -> null
            anchorTimeMs > 0L && odometerStartM != null ->
                (sessionOdo - odometerStartM!!).coerceAtLeast(0.0)
            else -> sessionOdo
        }
        // pathTol is the getAltitudeM difference from the reference. Above 150 it also raises the
        // evidence limit below.
        val pathTol: Double? = if (pathRef != null)
            abs(cur.getAltitudeM() - pathRef).toDouble() else null

        if (pathTol != null && pathDuration != null) {
            // Example: accuracy 10 and 1000 m driven allow 15 + 100 + 150 = 265.
            val allowedTol = accuracy * 1.5 + (pathDuration * 0.1 + 150.0)
            if (pathTol > allowedTol) softFindings += StringCipher.decode(-8854458952624651203L)
        }

        var secondsSinceMoving = Double.MAX_VALUE
        val weight: Double
        // Fresh CAN speed is required for history, weighting and both speed and turn checks;
        // without it only the weight 1/3 applies.
        if (canSpeed != null) {
            val isMoving = canSpeed >= 3.0f
            speedHistory.addLast(Triple(nowMs, gpsSpeed, canSpeed))
            // The history is trimmed to 9 s. The check below runs only once the oldest entry is at
            // least 8 s old.
            while (speedHistory.isNotEmpty() && nowMs - speedHistory.first().first > 9000L) {
                speedHistory.removeFirst()
            }
            val shortZone = nowMs - 2000L
            val longZone = nowMs - 7000L

            // With 8 s of history, compare GPS distance with CAN distance over time-shifted windows
            if (speedHistory.first().first <= nowMs - 8000L) {
                // GPS distance over the interval from 7 s to 2 s ago, compared with CAN distance
                // shifted in 0.5 s steps from -2 s to +2 s.
                val gpsDist = windowDistance(longZone, shortZone, use2nd = true)
                var bestGap = Double.MAX_VALUE
                // Each shift's gap is reduced by max(10 m, 20 % of the CAN distance). Example: GPS
                // 100 and CAN 95 give 5 - 19 < 0, so that shift matches.
                for (shift in -2000L..2000L step 500L) {
                    val canDist = windowDistance(longZone + shift, shortZone + shift, use2nd = false)
                    bestGap = min(bestGap, abs(gpsDist - canDist) - max(10.0, canDist * 0.2))
                }
                // The finding is raised only if no shift brings the CAN distance within tolerance.
                if (bestGap > 0.0) softFindings += StringCipher.decode(-8854458991279356867L)
            }

            // Moving CAN speed counts fully, slow CAN speed counts half, and no CAN counts a third
            // per second of dt.
            weight = if (isMoving) 1.0 else 0.5

            if (isMoving) {
                pointHistory.addLast(
                    Point(
                        timeMs = cur.getTimeMs(),
                        lat = cur.getLat(), lon = cur.getLon(),
                        accuracyM = cur.getAccuracyM(), gpsBearingDeg = cur.getBearingDeg(),
                        canSpeedMs = canSpeed, yawCumDeg = yawCum, gpsSpeedMs = gpsSpeed,
                    )
                )
                // Only moving points from the last 12 s are kept. The turn check needs them to
                // span at least 5 s.
                while (pointHistory.isNotEmpty() && nowMs - pointHistory.first().timeMs > 12000L) {
                    pointHistory.removeFirst()
                }
                // GPS bearing change vs gyro yaw change since the oldest moving point
                val oldest = pointHistory.first()
                // Same fold-and-tolerance scheme as the stationary heading check, but measured
                // from the oldest moving point to this fix.
                if (!isStalled(nowMs) && nowMs - oldest.timeMs >= 5000L) {
                    val gyroTurn = yawCum!! - oldest.yawCumDeg!!
                    var gpsTurn = (cur.getBearingDeg() - oldest.gpsBearingDeg) % 360f
                    if (gpsTurn > 180f) gpsTurn -= 360f
                    var swingDev = ((if (gpsTurn < -180f) gpsTurn + 360f else gpsTurn) - gyroTurn) % 360.0
                    if (swingDev > 180.0) swingDev -= 360.0
                    val wrappedDev = if (swingDev < -180.0) swingDev + 360.0 else swingDev
                    // Example: a yaw turn of 60 allows 40° of disagreement.
                    val swingTol = abs(gyroTurn) * 0.25 + 25.0
                    if (abs(wrappedDev) >= swingTol) {
                        softFindings += StringCipher.decode(-8854459012754193347L)
                    }
                }
            }
        } else {
            weight = 0.3333333333333333
        }

        // A soft finding halves the evidence and restarts the turn history. Repeated findings
        // therefore drive evidence toward zero.
        if (softFindings.isNotEmpty()) {
            evidence *= 0.5
            pointHistory.clear()
            val builder = StringBuilder()
            val separator = EncodedText.appendDecoded(-8854459047113931715L, builder, -8854459090063604675L)
            findings += builder.append(softFindings.joinToString(separator)).toString()
        } else {
            // Example: eight clean 1 s fixes while moving add 8.0 and reach the default limit of
            // 8.
            evidence = weight * dt + evidence
        }
        steadyCount = if (accuracy > 0.0f && accuracy < speedThreshold()) steadyCount + 1 else 0

        // 15 % of the distance since odometerStartM. Example: 2000 m gives 300 m of slack.
        val odometerSlack = if (sessionOdo != null) {
            val start = odometerStartM
            if (start != null) ((sessionOdo - start) * 0.15).coerceAtLeast(0.0) else 0.0
        } else {
            0.0
        }

        var limit: Double
        // Only in FUSED mode with a dead-reckoning position does the distance to it change the
        // limit.
        if (mode == SourceMode.FUSED && drLat != null && drLon != null) {
            // The dead-reckoning allowance is twice its error plus 100 m, but the odometer slack
            // is used when it is larger.
            val allowance = (cur.drErrorM ?: 0.0) * 2.0 + 100.0
            if (distanceMeters(cur.getLat(), cur.getLon(), drLat, drLon) > max(allowance, odometerSlack)) {
                if (cur.getSpoofingFlag() == ActiveState.SPOOFING) {
                    softFindings += StringCipher.decode(-8854459098653539267L)
                    limit = limitSpeed
                } else if (pathTol == null || !(pathTol > 150.0)) {
                    // A disagreement with a small course difference raises no finding, but the
                    // monitor must gather 20 instead of 8.
                    limit = 20.0
                } else {
                    softFindings += StringCipher.decode(-8854459133013277635L)
                    limit = limitSpeed
                }
            } else {
                limit = limitSpeed
            }
        } else {
            limit = limitSpeed
        }
        // A large course difference demands at least 60 units of evidence regardless of mode.
        if (pathTol != null && pathTol > 150.0) {
            limit = max(limit, 60.0)
        }

        // The wait shrinks by 1 s per 10 m of slack beyond 100 m, within 15..45 s. Example: slack
        // 250 gives 45 - 15 = 30 s.
        val minWaitS = (45.0 - (odometerSlack - 100.0).coerceAtLeast(0.0) / 10.0).coerceIn(15.0, 45.0)
        // Without any recorded movement, secondsSinceMoving stays at Double.MAX_VALUE and the wait
        // never blocks.
        if (lastMovingMs != 0L) {
            secondsSinceMoving = (nowMs - lastMovingMs) / 1000.0
        }
        val waitText = if (secondsSinceMoving < minWaitS) {
            String.format(Locale.US, StringCipher.decode(-8854459236092492739L), minWaitS - secondsSinceMoving)
        } else {
            StringCipher.decode(-8854459317696871363L)
        }
        // A progress finding with the evidence, limit and wait text is added on every call, even
        // when recovery completes.
        findings += String.format(Locale.US, StringCipher.decode(-8854459163078048707L), evidence, limit, waitText)

        // All three conditions must hold on the same fix. A soft finding blocks recovery even if
        // evidence already exceeds the limit.
        if (softFindings.isEmpty() && evidence >= limit && secondsSinceMoving >= minWaitS) {
            resetTo(cur, hadLargeJump = true)
            findings += StringCipher.decode(-8854459373531446211L)
        }
    }

    // =========================================================================
    // Shared helpers
    // =========================================================================

    /**
     * Integrates the speed history between [startMs] and [endMs]: GPS speed when [use2nd] is set,
     * CAN speed otherwise. Each sample counts for at most 2 s.
     */
    private fun windowDistance(startMs: Long, endMs: Long, use2nd: Boolean): Double {
        // Each sample's speed holds until the next sample's time. The last sample spans no time,
        // so it contributes nothing.
        var dist = 0.0
        val n = speedHistory.size
        var i = 0
        while (i < n) {
            val s = speedHistory[i]
            // Example: samples at 0 and 3000 ms at 10 m/s with a window of 0..7000 contribute
            // min(3000, 2000) ms × 10 = 20 m.
            val e = if (i + 1 < n) speedHistory[i + 1].first else s.first
            val lo = maxOf(s.first, startMs)
            val hi = minOf(e, endMs)
            if (hi > lo) {
                val spd = if (use2nd) s.second else s.third
                // The 2 s cap keeps a long hole in the history from being filled at the old speed.
                val sub = (hi - lo).coerceAtMost(2000L)
                dist += sub / 1000.0 * spd
            }
            i++
        }
        return dist
    }

    /**
     * Accumulates expected drift (CAN speed × gap) between fixes; a gap without fresh
     * CAN speed or longer than 5 s invalidates the accumulation.
     */
    private fun updateDrift(nowMs: Long, freshAcc: Float?) {
        // The first call only records the time. Later calls measure the gap from the last fix or
        // drift step.
        if (lastFixTimeMs > 0L) {
            val gapSec = (nowMs - lastFixTimeMs) / 1000.0
            // Example: CAN 15 m/s over a 2 s gap adds 30 m.
            if (freshAcc != null && gapSec in 0.0..5.0) {
                driftAccum += freshAcc * gapSec
            } else if (gapSec > 0.0) {
                lastFixValid = false
            }
        }
        lastFixTimeMs = nowMs
    }

    /**
     * The reason sets and helpers here hold no per-instance state.
     */
    companion object {

        /** Findings waived while idle shortly after the first fix. */
        private val driftReasons = setOf(
            StringCipher.decode(-8854459858862750659L),
            StringCipher.decode(-8854459906107390915L),
            StringCipher.decode(-8854459970531900355L),
            StringCipher.decode(-8854460004891638723L),
            StringCipher.decode(-8854460043546344387L),
            StringCipher.decode(-8854460082201050051L),
        )

        /** Findings waived while moving shortly after the first fix. */
        private val jumpReasons = setOf(
            StringCipher.decode(-8854460138035624899L),
            StringCipher.decode(-8854460185280265155L),
            StringCipher.decode(-8854460219640003523L),
        )

        /** CAN speed when it is at most 2 s old, else null. */
        private fun freshAccuracy(cur: TrustInput): Float? {
            // A missing age is treated as infinitely old, so CAN speed without an age is never
            // fresh.
            val ageMs = cur.canSpeedAgeMs ?: Long.MAX_VALUE
            return if (cur.canSpeedMs != null && ageMs <= 2000L) cur.canSpeedMs else null
        }

        /** Haversine distance in metres. */
        private fun distanceMeters(
            latA: Double, lonA: Double,
            latB: Double, lonB: Double,
        ): Double {
            // Uses a mean Earth radius of 6,371 km. The result is a great-circle distance in
            // metres.
            val earthR = 6_371_000.0
            val dLat = Math.toRadians(latB - latA)
            val dLon = Math.toRadians(lonB - lonA)
            val s1 = sin(dLat / 2)
            val s2 = sin(dLon / 2)
            val a = s1 * s1 + cos(Math.toRadians(latA)) * cos(Math.toRadians(latB)) * s2 * s2
            return earthR * 2 * asin(sqrt(a))
        }
    }

    /** At least 5 counted window failures spanning 2 minutes, the last one within 5 minutes. */
    private fun isStalled(nowMs: Long): Boolean {
        // Example: five hits at 0, 30, 60, 90 and 130 s span 130 s, so the stall is active until
        // 300 s after the last hit.
        if (gyroHits < 5) return false
        if (firstHitMs == 0L) return false
        // Hits spread over less than 2 minutes never count as a stall, however many there are.
        if (lastHitMs - firstHitMs < 120000L) return false
        return (nowMs - lastHitMs) <= 300000L
    }

    /**
     * Collects violations from up to four sources in a fixed order: dead reckoning, then the
     * anchor or else the reference, then the phone. Callers treat the first entry specially, so
     * this order matters.
     */
    private fun detectViolations(cur: TrustInput): MutableList<String> {
        val v = mutableListOf<String>()
        val drLat = cur.drLat
        val drLon = cur.drLon

        if (drLat != null && drLon != null) {
            // Allowance is twice the dead-reckoning error plus 100 m, or 100 m when the error is
            // unknown.
            val allowance = (cur.drErrorM ?: 0.0) * 2.0 + 100.0
            if (distanceMeters(cur.getLat(), cur.getLon(), drLat, drLon) > allowance) {
                v += StringCipher.decode(-8854459571099941827L)
            }
        }
        // Example: an anchor 60 s old allows 3500 m of distance and a getAltitudeM difference of
        // min(450, 2000) = 450.
        if (anchorTimeMs > 0L) {
            val dt = (cur.getTimeMs() - anchorTimeMs) / 1000.0
            if (distanceMeters(cur.getLat(), cur.getLon(), anchorLat, anchorLon) > 50.0 * dt + 500.0)
                v += StringCipher.decode(-8854459622639549379L)
            val altTol = minOf(dt * 5.0 + 150.0, 2000.0)
            if (abs(cur.getAltitudeM() - anchorHeading) > altTol)
                v += StringCipher.decode(-8854459661294255043L)
        } else if (lowAccuracySeen && freshAccuracy(cur) == null) {
            // Without an anchor, the reference is checked with wider bounds: 50 m/s plus 2000 m,
            // and 5 per second plus 300, timed from the first usable fix.
            val dt = (cur.getTimeMs() - lowAccuracySinceMs) / 1000.0
            if (distanceMeters(cur.getLat(), cur.getLon(), refLat, refLon) > 50.0 * dt + 2000.0)
                v += StringCipher.decode(-8854459717128829891L)
            val altTol = dt * 5.0 + 300.0
            if (abs(cur.getAltitudeM() - refCourse) > altTol)
                v += StringCipher.decode(-8854459755783535555L)
        }

        val csLat = cur.phoneLat
        val csLon = cur.phoneLon
        val csR = cur.phoneRadiusM
        if (csLat != null && csLon != null && csR != null) {
            // Same phone tolerance as onFix: the phone's age times speed, capped at 200 m, plus
            // three radii.
            val dr2 = (cur.phoneAgeMs ?: 0L) / 1000.0 * cur.getSpeedMs()
            if (distanceMeters(cur.getLat(), cur.getLon(), csLat, csLon) > minOf(dr2, 200.0) + csR * 3.0)
                v += StringCipher.decode(-8854459811618110403L)
        }
        return v
    }
}
