/*
 * Routes each value that MainService hands to this callback to one handler, picked by the
 * constructor's kind, so one class serves several callback roles. Kind 0 turns device events into
 * timestamps and per-level antenna statistics, and kind 1 forwards a string to the service. Kind 2
 * runs a Kalman measurement update on a fix and then offers the fix to the track recorder, and
 * kind 3 combines speed, accuracy and Wi-Fi checks with the spoof detector's decision to accept or
 * reject a fix. Kind 4 sends a receiver configuration command, and any other kind feeds dead
 * reckoning. The filter arrays, the recorder's last point and the singleton counters are changed
 * in place, so each call depends on the fixes and events handled before it.
 */
package app.tracking

import android.os.SystemClock
import app.buffer.CarInterfaceDetector
import app.buffer.CarSensorHub
import app.debuglog.CallbackDispatcher
import app.device.model.BluetoothCommand
import app.device.model.CommandType
import app.device.model.CommandType2
import app.device.model.BaseFix
import app.device.model.DisplayConfig
import app.device.model.NullCommand
import app.device.model.PagedList
import app.device.model.Size2
import app.device.model.TrackSeries
import app.device.model.TrackedLocation
import app.filter.KalmanFilter
import app.log.Logger
import app.gnss.ActiveState
import app.connection.ConnectionType
import app.setup.DeviceHelper
import app.sources.TrustDecision
import app.sources.TrustState
import app.strings.StringDecoder
import org.velneno.hwgps.service.MainService
import java.util.Locale

/**
 * Callback used by [MainService]; [kind] selects which handler runs for the incoming value.
 */
class ServiceCallback(val service: MainService, val kind: Int) :
    (Any?) -> Any? {

    /** Feeds a fix into the position filter, then lets the track recorder decide whether to store it. */
    private fun updateFilter(obj: Any?): Any? {
        // The `as` cast throws ClassCastException for anything but a TrackedLocation, so this
        // handler expects to be used only for fix callbacks.
        val location = obj as TrackedLocation
        val filter = service.fusionEngine.filter
        // The labelled block lets every return@update leave only the filter step; control still
        // falls through to the track recorder below, so a rejected or failed update never stops
        // recording.
        run update@{
            // Only mock fixes whose spoof state is not SPOOFING reach the filter, and only while
            // the filter is enabled; every other fix goes straight to recording.
            if (location.mock && location.spoofState != ActiveState.SPOOFING) {
                if (filter.enabled) {
                    val latitude = location.latitude
                    val longitude = location.longitude
                    val bearing = location.bearing.toDouble()
                    val accuracy = location.accuracy
                    // These locals are aliases of the filter's own arrays, not copies, so every
                    // write below changes the filter's persistent state, gain and covariance
                    // directly.
                    val noise = filter.measurementNoise
                    val observation = filter.observation
                    val predicted = filter.predictedMeasurement
                    val covariance = filter.covariance
                    val gain = filter.gain
                    val accuracyValue = accuracy.toDouble()
                    val state = filter.state
                    val innovation = filter.innovation
                    if (latitude.isFinite() && longitude.isFinite() && bearing.isFinite() && accuracyValue.isFinite()) {
                        // Snapshots of position and heading in degrees, taken only for the
                        // diagnostic printout if the update produces a non-finite state.
                        val before = filter.state
                        val positionBefore = doubleArrayOf(before[0], before[1], before[2])
                        val headingBefore = (before[8] * 57.29577951308232 + 360.0) % 360.0
                        // A single non-finite entry anywhere in the 16-element state aborts the
                        // update before any array is touched.
                        for (i in 0 until 16) {
                            if (!state[i].isFinite()) {
                                println(StringDecoder.decode(-8854364197056166851L) + i + StringDecoder.decode(-8854364343085054915L) + state[i])
                                return@update
                            }
                        }
                        // The first fix becomes the origin of the local east/north frame.
                        if (!filter.originSet) {
                            // The origin is fixed once. Position states 0 and 1 restart at zero
                            // and state 8 takes the bearing converted to radians, so the first fix
                            // produces zero position innovation.
                            filter.originLatitude = latitude
                            filter.originLongitude = longitude
                            filter.originSet = true
                            state[0] = 0.0
                            state[1] = 0.0
                            state[8] = bearing * 0.017453292519943295
                            println(
                                StringDecoder.decode(-8854364360264924099L) +
                                    String.format(StringDecoder.decode(-8854364532063615939L), filter.originLatitude) +
                                    StringDecoder.decode(-8854364605078059971L) +
                                    String.format(StringDecoder.decode(-8854364639437798339L), filter.originLongitude) +
                                    StringDecoder.decode(-8854364712452242371L)
                            )
                        }
                        // Accuracy is clamped before it becomes the position noise: 35 m becomes
                        // 20.0 and 0.2 m becomes 0.5. Heading noise stays fixed at 1.0.
                        val clampedAccuracy = accuracyValue.coerceIn(0.5, 20.0)
                        noise[0][0] = clampedAccuracy
                        noise[1][1] = clampedAccuracy
                        noise[2][2] = 1.0
                        // Flat-earth projection around the origin: with the origin at latitude 0,
                        // a fix 0.001° further east gives 0.001 × 0.01745 × 6 371 000 ≈ 111 m of
                        // east offset. Longitude is scaled by the cosine of the origin latitude.
                        val deltaLongitude = (longitude - filter.originLongitude) * 0.017453292519943295
                        val earthRadius = 6.371E06
                        val east = Math.cos(filter.originLatitude * 0.017453292519943295) * (deltaLongitude * earthRadius)
                        val north = (latitude - filter.originLatitude) * 0.017453292519943295 * earthRadius
                        // The predicted measurement picks states 0, 1 and 8, the same entries the
                        // observation matrix selects below.
                        predicted[0] = state[0]
                        predicted[1] = state[1]
                        predicted[2] = state[8]
                        innovation[0] = east - predicted[0]
                        innovation[1] = north - predicted[1]
                        // The bearing is folded into [0, 2π). The predicted heading in state[8] is
                        // not folded, so the difference is wrapped into [−π, π].
                        var heading = bearing * 0.017453292519943295
                        // Example: bearing 350° folds to 6.109 rad. With state[8] at 0.1745 rad
                        // (10°), the raw difference of 5.934 rad exceeds π, so it wraps to −0.349
                        // rad (−20°).
                        while (heading < 0.0) {
                            heading += 6.283185307179586
                        }
                        while (heading >= 6.283185307179586) {
                            heading -= 6.283185307179586
                        }
                        innovation[2] = heading - predicted[2]
                        while (innovation[2] > Math.PI) {
                            innovation[2] -= 6.283185307179586
                        }
                        while (innovation[2] < -Math.PI) {
                            innovation[2] += 6.283185307179586
                        }
                        // A heading innovation over 45° raises the heading variance to at least
                        // 500, so the gain computed below follows the measured heading instead of
                        // the prediction.
                        val headingError = Math.abs(innovation[2] * 57.29577951308232)
                        if (headingError > 45.0) {
                            println(
                                StringDecoder.decode(-8854364806941522883L) +
                                    String.format(StringDecoder.decode(-8854364940085509059L), headingError) +
                                    StringDecoder.decode(-8854365013099953091L)
                            )
                            val headingRow = covariance[8]
                            headingRow[8] = Math.max(headingRow[8], 500.0)
                        }
                        // At this point the origin is always set, so the diagnostic dump prints
                        // only when the fix lies within 0.1 m of the predicted position on both
                        // axes.
                        if (!filter.originSet || Math.abs(innovation[0]) < 0.1 && Math.abs(innovation[1]) < 0.1) {
                            println(StringDecoder.decode(-8854365146243939267L))
                            println(
                                StringDecoder.decode(-8854365227848317891L) +
                                    String.format(StringDecoder.decode(-8854365348107402179L), filter.originLatitude) +
                                    StringDecoder.decode(-8854365421121846211L) +
                                    String.format(StringDecoder.decode(-8854365455481584579L), filter.originLongitude) +
                                    '\u00b0'
                            )
                            println(
                                StringDecoder.decode(-8854365528496028611L) +
                                    String.format(StringDecoder.decode(-8854365622985309123L), latitude) +
                                    StringDecoder.decode(-8854365695999753155L) +
                                    String.format(StringDecoder.decode(-8854365730359491523L), longitude) +
                                    '\u00b0'
                            )
                            println(
                                StringDecoder.decode(-8854365803373935555L) +
                                    String.format(StringDecoder.decode(-8854365927927987139L), east) +
                                    StringDecoder.decode(-8854366000942431171L) +
                                    String.format(StringDecoder.decode(-8854366031007202243L), north) +
                                    StringDecoder.decode(-8854366104021646275L)
                            )
                            println(
                                StringDecoder.decode(-8854366116906548163L) +
                                    String.format(StringDecoder.decode(-8854366254345501635L), predicted[0]) +
                                    StringDecoder.decode(-8854366327359945667L) +
                                    String.format(StringDecoder.decode(-8854366357424716739L), predicted[1]) +
                                    StringDecoder.decode(-8854366430439160771L) +
                                    String.format(StringDecoder.decode(-8854366486273735619L), predicted[2] * 57.29577951308232) +
                                    '\u00b0'
                            )
                            println(
                                StringDecoder.decode(-8854366559288179651L) +
                                    String.format(StringDecoder.decode(-8854366636597590979L), innovation[0]) +
                                    StringDecoder.decode(-8854366709612035011L) +
                                    String.format(StringDecoder.decode(-8854366739676806083L), innovation[1]) +
                                    StringDecoder.decode(-8854366812691250115L) +
                                    String.format(StringDecoder.decode(-8854366868525824963L), innovation[2] * 57.29577951308232) +
                                    '\u00b0'
                            )
                        }
                        // Observation matrix: east, north and heading are measured directly.
                        for (row in 0 until 3) {
                            for (col in 0 until 16) {
                                observation[row][col] = 0.0
                            }
                        }
                        // Rows 0 and 1 select the east and north states and row 2 selects state 8.
                        // All other entries were zeroed by the loop above.
                        observation[0][0] = 1.0
                        observation[1][1] = 1.0
                        observation[2][8] = 1.0
                        // These lines build the residual covariance S = H·P·Hᵀ + R, a 3×3 matrix,
                        // with two scratch products sized from the 3×16 observation matrix.
                        val residualCovariance = Array(3) { DoubleArray(3) }
                        val observedCovariance = Array(3) { DoubleArray(16) }
                        val projectedCovariance = Array(3) { DoubleArray(3) }
                        KalmanFilter.multiply(observation, covariance, observedCovariance)
                        KalmanFilter.multiplyTransposed(observedCovariance, observation, projectedCovariance)
                        KalmanFilter.add(projectedCovariance, noise, residualCovariance)
                        for (i in 0 until 3) {
                            // A non-finite diagonal in S aborts before inversion, so the gain and
                            // state keep their previous values.
                            if (!residualCovariance[i][i].isFinite()) {
                                println(
                                    StringDecoder.decode(-8854366941540268995L) + i +
                                        StringDecoder.decode(-8854367091864124355L) + residualCovariance[i][i]
                                )
                                return@update
                            }
                        }
                        // Gain K = P·Hᵀ·S⁻¹ is a 16×3 matrix, written into the filter's gain
                        // array.
                        val inverseResidual = KalmanFilter.invert(residualCovariance)
                        val crossCovariance = Array(16) { DoubleArray(3) }
                        KalmanFilter.multiplyTransposed(covariance, observation, crossCovariance)
                        KalmanFilter.multiply(crossCovariance, inverseResidual, gain)
                        for (row in 0 until 16) {
                            for (col in 0 until 3) {
                                // The first non-finite gain entry aborts the update before the
                                // state is corrected.
                                if (!gain[row][col].isFinite()) {
                                    println(
                                        StringDecoder.decode(-8854367109043993539L) + row +
                                            StringDecoder.decode(-8854367259367848899L) + col +
                                            StringDecoder.decode(-8854367272252750787L) + gain[row][col]
                                    )
                                    return@update
                                }
                            }
                        }
                        println(
                            StringDecoder.decode(-8854367289432619971L) +
                                String.format(StringDecoder.decode(-8854367461231311811L), gain[0][0]) +
                                StringDecoder.decode(-8854367534245755843L) +
                                String.format(StringDecoder.decode(-8854367555720592323L), gain[1][1])
                        )
                        println(
                            StringDecoder.decode(-8854367628735036355L)
                                .concat(String.format(StringDecoder.decode(-8854367783353859011L), gain[8][2]))
                        )
                        println(
                            StringDecoder.decode(-8854367856368303043L) +
                                String.format(StringDecoder.decode(-8854368015282092995L), covariance[0][0]) +
                                StringDecoder.decode(-8854368088296537027L) +
                                String.format(StringDecoder.decode(-8854368109771373507L), covariance[1][1])
                        )
                        println(
                            StringDecoder.decode(-8854368182785817539L) +
                                String.format(StringDecoder.decode(-8854368277275098051L), innovation[0]) +
                                StringDecoder.decode(-8854368350289542083L) +
                                String.format(StringDecoder.decode(-8854368371764378563L), innovation[1]) +
                                StringDecoder.decode(-8854368444778822595L) +
                                String.format(StringDecoder.decode(-8854368479138560963L), innovation[2])
                        )
                        // This computes the state correction x += K·y one column at a time; each
                        // row adds the contributions of all three innovations.
                        for (row in 0 until 16) {
                            for (col in 0 until 3) {
                                val current = state[row]
                                state[row] = gain[row][col] * innovation[col] + current
                            }
                        }
                        // The covariance update is P = (I − K·H)·P. The identity is rebuilt on
                        // each call.
                        val identity = Array(16) { DoubleArray(16) }
                        for (i in 0 until 16) {
                            identity[i][i] = 1.0
                        }
                        val correction = Array(16) { DoubleArray(16) }
                        KalmanFilter.multiply(gain, observation, correction)
                        KalmanFilter.subtract(identity, correction, correction)
                        KalmanFilter.multiply(correction, covariance, covariance)
                        // Each diagonal variance is first kept at or above 1e-12.
                        for (i in 0 until 16) {
                            val row = filter.covariance[i]
                            if (row[i] < 1e-12) {
                                row[i] = 1e-12
                            }
                        }
                        // Lower bounds for the diagonal so the filter never becomes overconfident.
                        for (i in 0 until 16) {
                            val row = covariance[i]
                            row[i] = Math.max(
                                row[i],
                                when {
                                    i < 3 -> 10.0
                                    i < 6 -> 0.1
                                    i < 9 -> 0.1
                                    i < 12 -> 0.001
                                    i < 15 -> 0.0001
                                    else -> 0.01
                                }
                            )
                        }
                        // Post-update check. On the first non-finite entry the before and after
                        // snapshots are printed and the scan stops; the state is left as computed.
                        val after = filter.state
                        val positionAfter = doubleArrayOf(after[0], after[1], after[2])
                        val headingAfter = (after[8] * 57.29577951308232 + 360.0) % 360.0
                        for (i in 0 until 16) {
                            if (!state[i].isFinite()) {
                                println(StringDecoder.decode(-8854368552153004995L) + i + StringDecoder.decode(-8854368693886925763L) + state[i])
                                println(
                                    StringDecoder.decode(-8854368779786271683L) + positionBefore.contentToString() +
                                        StringDecoder.decode(-8854368904340323267L) + positionAfter.contentToString()
                                )
                                println(
                                    StringDecoder.decode(-8854369007419538371L) + headingBefore +
                                        StringDecoder.decode(-8854369058959145923L) + headingAfter
                                )
                                break
                            }
                        }
                    } else {
                        println(StringDecoder.decode(-8854363943653096387L))
                    }
                }
            }
        }
        // update() runs for every fix, whether or not the filter step ran or aborted.
        val recorder = service.trackRecorder
        recorder.update()
        if (recorder.isRecording()) {
            // The last recorded point, its time and the record call share the recorder's lock, so
            // two fixes cannot both decide against the same last point.
            synchronized(recorder.lock) {
                val now = System.currentTimeMillis()
                val lastLatitude: Double? = recorder.lastLatitude
                val lastLongitude: Double? = recorder.lastLongitude
                val lastRecordMillis = recorder.lastRecordMillis
                val classifier = recorder.motionClassifier
                // Motion is classified for every fix while recording, including the first one,
                // before any distance is computed.
                val motion = classifier.classify(
                    MotionSample(location.latitude, location.longitude, location.bearing, location.speed, location.time)
                )
                if (lastLatitude != null && lastLongitude != null) {
                    val latitude = location.latitude
                    val longitude = location.longitude
                    // Haversine distance to the last recorded point.
                    val deltaLatitude = Math.toRadians(latitude - lastLatitude)
                    val deltaLongitude = Math.toRadians(longitude - lastLongitude)
                    val two = 2.0
                    val latitudeTerm = Math.pow(Math.sin(deltaLatitude / two), two)
                    val lastCos = Math.cos(Math.toRadians(lastLatitude))
                    val cosProduct = Math.cos(Math.toRadians(latitude)) * lastCos
                    val haversine = Math.pow(Math.sin(deltaLongitude / two), two) * cosProduct + latitudeTerm
                    val distance = Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine)) * two * 6.371E06
                    val elapsed = now - lastRecordMillis
                    val speed = location.speed
                    // A fix classed as stationary noise is recorded only once 300000 ms (five
                    // minutes) have passed since the last record, whatever the distance.
                    if (motion == MotionClass.STATIONARY_NOISE) {
                        if (elapsed >= 300000L) {
                            recorder.record(now, location, StringDecoder.decode(-8854748107002887107L))
                        }
                    } else {
                        // Each other motion class gets a threshold that also depends on speed. A
                        // point is recorded once either the minimum distance or the maximum
                        // interval is reached.
                        val threshold = TrackRecorder.thresholdFor(motion, speed)
                        val minDistance = threshold.minDistance
                        val maxInterval = threshold.maxInterval
                        if (distance >= minDistance || elapsed >= maxInterval) {
                            // The reason text depends on the class ordinal. Any ordinal outside
                            // 0–3 throws NoWhenBranchMatchedException while the lock is held.
                            val reason = when (motion.ordinal) {
                                0 -> StringDecoder.decode(-8854748244441840579L)
                                1 -> StringDecoder.decode(-8854748149952560067L)
                                2 -> StringDecoder.decode(-8854748184312298435L)
                                3 -> StringDecoder.decode(-8854748222967004099L)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            recorder.record(now, location, reason)
                        }
                    }
                } else {
                    // With no previous point, the first fix while recording is stored
                    // unconditionally.
                    recorder.record(now, location, StringDecoder.decode(-8854748081233083331L))
                }
            }
        }
        // This handler always returns Unit. Its effects are the filter and recorder mutations.
        return Unit
    }

    /** Decides whether a fix is accepted; returns the decision as a Boolean. */
    private fun evaluateFix(obj: Any?): Any? {
        val location = obj as TrackedLocation
        val speedMatches: Boolean
        // The speed cross-check needs the car interface, the stored preference and fresh car speed
        // data. If any of these is missing, the check passes.
        if (CarInterfaceDetector.available) {
            val context = service.applicationContext
            if (DeviceHelper.getBoolean(context, StringDecoder.decode(-8854902017155939267L), false)) {
                // Car speed uses the same ×3.6 factor and Int truncation as the GPS speed, so both
                // values are compared as whole units.
                val reportedSpeed = if (CarSensorHub.isDataFresh()) (CarSensorHub.speed * 3.6f).toInt() else null
                if (reportedSpeed != null) {
                    val gpsSpeed = (location.speed * 3.6f).toInt()
                    // Below 5 units of GPS speed, the comparison is skipped and passes, because
                    // small speeds are not compared.
                    if (gpsSpeed >= 5) {
                        val difference = Math.abs(reportedSpeed - gpsSpeed)
                        // Tolerance is the larger of 5 and 10% of the car speed. With car 80 and
                        // GPS 72, the difference 8 is not below 8, so the speeds do not match.
                        // With car 30 and GPS 26, the difference 4 is below 5, so they match.
                        speedMatches = difference < Math.max(5, (reportedSpeed * 0.1).toInt())
                        Logger.instance.info(
                            StringDecoder.decode(-8854902365048290243L) + reportedSpeed +
                                StringDecoder.decode(-8854902472422472643L) + gpsSpeed +
                                StringDecoder.decode(-8854902523962080195L) + difference +
                                StringDecoder.decode(-8854902562616785859L) + speedMatches
                        )
                    } else {
                        Logger.instance.debug(
                            StringDecoder.decode(-8854902085875416003L) + gpsSpeed +
                                StringDecoder.decode(-8854902231904304067L)
                        )
                        speedMatches = true
                    }
                } else {
                    speedMatches = true
                }
            } else {
                speedMatches = true
            }
        } else {
            speedMatches = true
        }
        val prefContext = service.applicationContext
        val accuracyKey = StringDecoder.decode(-8854902704350706627L)
        var decision: TrustDecision? = null
        // The accuracy limit passes when unset, when it equals one fixed stored value, or when its
        // integer value exceeds the fix's accuracy. Example: limit "10" with accuracy 12 fails.
        val maxAccuracy = DeviceHelper.getString(prefContext, accuracyKey, null)
        val accuracyOk = maxAccuracy == null ||
            maxAccuracy == StringDecoder.decode(-8854902790250052547L) ||
            maxAccuracy.toInt() > location.accuracy
        val wifiSpeedOk: Boolean
        // Only Wi-Fi fixes are speed-limited. A missing, empty or unparseable limit lets the fix
        // pass.
        if (location.kind == ConnectionType.WIFI) {
            val wifiContext = service.applicationContext
            val limitText = DeviceHelper.getString(wifiContext, StringDecoder.decode(-8854902910509136835L), null)
            wifiSpeedOk = if (!limitText.isNullOrEmpty()) {
                try {
                    val limit = limitText.toInt()
                    !((location.speed * 3.6f).toInt() > limit)
                } catch (e: Throwable) {
                    true
                }
            } else {
                true
            }
        } else {
            wifiSpeedOk = true
        }
        // All three local checks must pass for the fix to be allowed before the spoof detector is
        // considered.
        val allowed = speedMatches && accuracyOk && wifiSpeedOk
        try {
            if (location.mock) {
                // The first mock fix after aiding becomes active stamps its start time once; later
                // fixes leave it unchanged.
                synchronized(AidingState.lock) {
                    if (AidingState.active && AidingState.startedAt == 0L) {
                        AidingState.startedAt = SystemClock.elapsedRealtime()
                    }
                }
                // Only mock fixes produce a decision. Non-mock fixes are passed to onFix and leave
                // decision null.
                decision = SpoofDetector.processFix(location, allowed)
            } else {
                SpoofDetector.onFix(location, false)
            }
        } catch (t: Throwable) {
            Logger.instance.error(t, StringDecoder.decode(-8854903314236062659L))
        }
        val detectorEnabled = SpoofDetector.enabled
        val carAvailable = CarInterfaceDetector.available
        // A failed local check can be relaxed only for accuracy. This needs the detector enabled,
        // no car interface, speed and Wi-Fi checks passed, and a TRUSTED decision with
        // "start_acc_relax" whose minimum accuracy exceeds the fix accuracy, which must be
        // positive.
        var accepted: Boolean = if (!allowed) {
            if (detectorEnabled && !carAvailable && speedMatches && wifiSpeedOk) {
                val accuracy = location.accuracy
                decision != null &&
                    decision.state == TrustState.TRUSTED &&
                    decision.reasons.contains("start_acc_relax") &&
                    accuracy > 0.0f && accuracy < decision.minAccuracyMeters
            } else {
                false
            }
        } else {
            true
        }
        val accuracy = location.accuracy
        // Without a car interface, an enabled detector overrides the result. A late decision
        // rejects the fix, and any decision past INIT accepts only a precise device whose accuracy
        // is non-positive or under the minimum. For example, a minimum of 10 with accuracy 12
        // rejects a fix the local checks allowed.
        if (!detectorEnabled || carAvailable) {
            if (!detectorEnabled || decision == null || !decision.late) {
                if (detectorEnabled && decision != null && decision.state != TrustState.INIT) {
                    accepted = decision.devicePrecise && (accuracy <= 0.0f || accuracy < decision.minAccuracyMeters)
                }
            } else {
                accepted = false
            }
        }
        // With the car interface present and a decision available, the detector's in-motion flag
        // or a late last speed check blocks a fix that would otherwise be accepted.
        val blockedInMotion = detectorEnabled && carAvailable && decision != null && SpoofDetector.inMotion
        val blockedLate = detectorEnabled && carAvailable && decision != null && SpoofDetector.lastSpeedCheck?.late == true
        val accept = accepted && !blockedInMotion && !blockedLate
        val decisionActive = detectorEnabled && carAvailable && decision != null &&
            (decision.state != TrustState.INIT || decision.late)
        // The view flags are recomputed on every call. The verified flag is true only for accepted
        // mock fixes with the car interface present and a TRUSTED or SUSPECT decision.
        SpoofDetector.spoofViewFlagged =
            location.mock && location.spoofState == ActiveState.SPOOFING && decisionActive && accept
        SpoofDetector.spoofViewVerified = if (location.mock && accept && detectorEnabled && carAvailable && decision != null) {
            val state = decision.state
            state == TrustState.TRUSTED || state == TrustState.SUSPECT
        } else {
            false
        }
        if (!accept) {
            // Reasons for rejecting the fix.
            val parts = ArrayList<String>()
            if (blockedInMotion && accepted) {
                parts.add(StringDecoder.decode(-8854903421610245059L))
            } else if (blockedLate && accepted) {
                parts.add(StringDecoder.decode(-8854903507509590979L))
            } else if (decisionActive) {
                // decisionActive already requires a non-null decision, so this assertion cannot
                // fail here.
                val current = decision!!
                if (current.late) {
                    parts.add(StringDecoder.decode(-8854903571934100419L))
                } else {
                    val fixAccuracy = location.accuracy
                    if (current.devicePrecise && fixAccuracy > 0.0f && fixAccuracy >= current.minAccuracyMeters) {
                        parts.add(
                            String.format(
                                Locale.US,
                                StringDecoder.decode(-8854903640653577155L),
                                current.minAccuracyMeters
                            )
                        )
                    } else {
                        parts.add(StringDecoder.decode(-8854903756617694147L) + current.state.name)
                    }
                }
            } else {
                if (!speedMatches) parts.add(StringDecoder.decode(-8854903786682465219L))
                if (!accuracyOk) parts.add(StringDecoder.decode(-8854903825337170883L))
                if (!wifiSpeedOk) parts.add(StringDecoder.decode(-8854903863991876547L))
            }
            parts.joinToString(StringDecoder.decode(-8854903906941549507L))
        }
        // The result is the final accept flag, boxed as Boolean through the Any? return type.
        return accept
    }

    /**
     * Each kind returns Unit except kind 3, which returns the Boolean from evaluateFix. Kind 0
     * events are dispatched on their runtime type.
     */
    override fun invoke(obj: Any?): Any? {
        return when (kind) {
            0 -> {
                // The cast requires a BaseFix. DisplayConfig and unmatched subtypes do nothing.
                when (val event = obj as BaseFix) {
                    is TrackedLocation -> {
                        service.lastFixMillis = System.currentTimeMillis()
                    }
                    is PagedList<*> -> {
                        service.lastFixMillis = System.currentTimeMillis()
                    }
                    is Size2 -> {
                        service.lastSizeMillis = System.currentTimeMillis()
                        // The event's height is taken as the level and also stored on the service
                        // as lastSize.
                        val level = event.height
                        service.lastSize = level
                        val source = service.connectionInfo?.identifier
                        val now = System.currentTimeMillis()
                        // All counter, mask, source and flush updates happen under the
                        // AntennaTelemetry.INSTANCE monitor, so one event's changes are applied
                        // together.
                        synchronized(AntennaTelemetry.INSTANCE) {
                            // Levels 0–4 index the per-level arrays. Any other level, including
                            // negative ones, only increments outOfRangeCount.
                            if (level >= 0 && level < 5) {
                                ToolkitServiceConnection.levelCounts[level]++
                                val lastSampleMillis = ToolkitServiceConnection.lastSampleMillis
                                // Only samples taken within the last 10 seconds count for this level.
                                if (lastSampleMillis >= 0L && now - lastSampleMillis <= 10000L) {
                                    // The latest sample value is added to this level's count, sum,
                                    // minimum and maximum. A negative lastSampleMillis fails the
                                    // time test, so that level gets no sample.
                                    ToolkitServiceConnection.sampledCounts[level]++
                                    val sampleSums = ToolkitServiceConnection.sampleSums
                                    val value = ToolkitServiceConnection.lastSampleValue
                                    sampleSums[level] = sampleSums[level] + value
                                    val sampleMin = ToolkitServiceConnection.sampleMin
                                    if (value < sampleMin[level]) {
                                        sampleMin[level] = value
                                    }
                                    val sampleMax = ToolkitServiceConnection.sampleMax
                                    if (value > sampleMax[level]) {
                                        sampleMax[level] = value
                                    }
                                }
                            } else {
                                ToolkitServiceConnection.outOfRangeCount++
                            }
                            // Each level owns one mask bit. For level 2 the bit is 4, so a mask of
                            // 0b001 becomes 0b101 and the level counts as first seen.
                            val firstOfLevel = level >= 0 && level < 5 &&
                                (ToolkitServiceConnection.seenLevelsMask and (1 shl level)) == 0
                            if (firstOfLevel) {
                                ToolkitServiceConnection.seenLevelsMask = (1 shl level) or ToolkitServiceConnection.seenLevelsMask
                            }
                            // A null source never counts as a change and does not overwrite the
                            // stored source.
                            val sourceChanged = source != null && source != ToolkitServiceConnection.lastSource
                            if (source != null) {
                                ToolkitServiceConnection.lastSource = source
                            }
                            // The statistics are flushed on a newly seen level, on a change of
                            // source, or after 300000 ms since the last flush.
                            if (firstOfLevel || sourceChanged || now - ToolkitServiceConnection.lastFlushMillis >= 300000L) {
                                ToolkitServiceConnection.lastFlushMillis = now
                                ToolkitServiceConnection.flush()
                            }
                        }
                    }
                    is TrackSeries -> {
                        // The elapsed time is truncated to Int before it is recorded as a sample.
                        ToolkitServiceConnection.recordSample(event.elapsedTime.toInt())
                    }
                    is DisplayConfig -> {
                    }
                    is NullCommand -> {
                        // NullCommand clears the service's timestamps and size and resets the
                        // shared statistics.
                        service.lastFixMillis = 0L
                        service.lastSizeMillis = 0L
                        service.lastSize = 0
                        ToolkitServiceConnection.reset()
                    }
                    else -> {
                    }
                }
                Unit
            }
            1 -> {
                // The value must be a String, or the cast throws.
                service.onDisplacementReceived(obj as String)
                Unit
            }
            2 -> updateFilter(obj)
            3 -> evaluateFix(obj)
            4 -> {
                val antispoof = obj as Boolean
                // The one-byte payload carries the chosen mode's enum ordinal, so reordering
                // CommandType changes the byte that is sent.
                val mode = if (antispoof) CommandType.UBX_CC_GNSS_ANTISPOOF else CommandType.UBX_CC_GNSS_ALL
                val payload = byteArrayOf(mode.ordinal.toByte())
                // The command is sent with its request and completion types. Its result is handed
                // to a CallbackDispatcher built with the chosen mode.
                service.sendCommand(
                    BluetoothCommand(
                        payload,
                        CommandType2.UBX_COMMAND_REQUEST,
                        CommandType2.UBX_COMMAND_DONE,
                        false,
                        { ok -> CallbackDispatcher(mode, 8).invoke(ok) }
                    )
                )
                Unit
            }
            else -> {
                val location = obj as TrackedLocation
                val deadReckoning = service.deadReckoning
                // Fix-type ordinals 6, 7 and 8 each map to their own status text, and every other
                // ordinal shares a default text.
                val status = when (location.fixType.ordinal) {
                    6 -> StringDecoder.decode(-8854385057712323523L)
                    7 -> StringDecoder.decode(-8854385001877748675L)
                    8 -> StringDecoder.decode(-8854385100661996483L)
                    else -> StringDecoder.decode(-8854385165086505923L)
                }
                // The status is set before the fix is pushed, and the fix listener is called last,
                // after dead reckoning holds the new location.
                deadReckoning.setStatus(status)
                deadReckoning.pushLocation(location)
                deadReckoning.fixListener.invoke(location)
                Unit
            }
        }
    }
}
