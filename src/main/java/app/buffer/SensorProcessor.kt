/*
 * Turns raw accelerometer and gyroscope events into state on the shared HeadingTracker object.
 * Accelerometer readings are copied into its current axis fields and published. Each gyroscope
 * event runs four stages in fixed order: a detector that flags when the selected axis value stops
 * changing while the car moves, time integration of the steer error into several distance and
 * heading accumulators, a stationary bias calibration that averages 100 samples after two idle
 * seconds, and a 50-event status counter. Motion is judged from CarSensorHub speed when
 * SensorSettings.useCarSpeed is set; without it the calibration falls back to a near-zero gyro
 * test.
 */
package app.buffer

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.SystemClock
import app.strings.StringDecoder
import app.log.Logger
import app.tracking.DrEventLog
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no fields of its own; every value it reads or writes lives on HeadingTracker, its
 * freezeDetector, SensorSettings or CarSensorHub, so separate instances share one state.
 */
class SensorProcessor : SensorEventListener {

    /**
     * Accuracy changes are ignored, and readings are used whatever accuracy the sensor reports.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Dispatches on sensor type; any type other than the four handled here falls through the when
     * and changes nothing.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val tracker = HeadingTracker
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                // The field named currentHeading receives the x component, and y and z go to
                // currentY and currentZ; publish() runs only after all three are written.
                tracker.currentHeading = event.values[0]
                tracker.currentY = event.values[1]
                tracker.currentZ = event.values[2]
                HeadingTracker.publish()
            }
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                // Некалиброванный акселерометр: вычитаем смещение, если оно передано.
                val values = event.values
                // Uncalibrated events carry bias estimates in values[3..5]; with fewer than six
                // values the raw reading is used as is. Example: x=0.30 with bias 0.05 stores
                // 0.25.
                val hasBias = values.size >= 6
                tracker.currentHeading = values[0] - (if (hasBias) values[3] else 0f)
                tracker.currentY = values[1] - (if (hasBias) values[4] else 0f)
                tracker.currentZ = values[2] - (if (hasBias) values[5] else 0f)
                HeadingTracker.publish()
            }
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                // syncCount counts every gyroscope event, calibrated or not; lastRegisterTime
                // takes wall-clock time, while the freeze detector below uses elapsedRealtime.
                tracker.syncCount++
                val nowMs = System.currentTimeMillis()
                tracker.lastRegisterTime = nowMs
                // Bias subtraction applies only to the uncalibrated type with at least six values;
                // the calibrated type stores values[0..2] directly into prevX/prevY/prevZ, which
                // every later stage reads.
                val hasBias = event.sensor.type == Sensor.TYPE_GYROSCOPE_UNCALIBRATED && event.values.size >= 6
                val values = event.values
                tracker.prevX = values[0] - (if (hasBias) values[3] else 0f)
                tracker.prevY = values[1] - (if (hasBias) values[4] else 0f)
                tracker.prevZ = values[2] - (if (hasBias) values[5] else 0f)

                // Детектор «замёрзшего» значения выбранной оси во время движения.
                val s = tracker.freezeDetector
                // The freeze detector watches only the axis chosen by axisMode.
                val polled: Float = when (tracker.axisMode) {
                    YawAxis.X -> tracker.prevX
                    YawAxis.Y -> tracker.prevY
                    YawAxis.Z -> tracker.prevZ
                }
                // The car counts as moving only when car speed is enabled and above 1; with
                // useCarSpeed off the detector always takes its reset branch.
                val steerVal = SensorSettings.useCarSpeed && CarSensorHub.speed > 1f

                val now = SystemClock.elapsedRealtime()
                // ev holds at most one event per sample: EndSignal when a registered freeze ends,
                // StateStarted when one begins, otherwise null.
                val ev: FreezeEvent? = if (!steerVal) {
                    // Стоим — сброс и эмит STOP, если пауза была зарегистрирована.
                    val curEvt: FreezeEvent? = if (s.state) {
                        // Duration is measured from since, the moment the value last changed, so
                        // it includes the one-second wait before the freeze was registered.
                        EndSignal(s.angle, now - s.since, s.cycles, why = "stop")
                    } else null
                    // angle becomes NaN, which compares unequal to every float, so the first
                    // moving sample after a stop always takes the changed branch and restarts the
                    // timer.
                    s.state = false; s.cycles = 0; s.angle = Float.NaN
                    curEvt
                } else {
                    // Exact float equality, so any change however small counts as movement.
                    // Example: since=10 000 ms and identical values until now=11 000 start the
                    // freeze on that sample; state then stays true, so it fires once.
                    if (polled == s.angle) {
                        // Значение не изменилось — считаем повторы, через 1 с фиксируем начало паузы.
                        s.cycles++; s.calls++
                        if (s.cycles > s.maxCycles) s.maxCycles = s.cycles
                        if (!s.state && (now - s.since) >= 1000L) {
                            s.state = true
                            StateStarted(polled)
                        } else null
                    } else {
                        // Значение поменялось — закрываем паузу, если была, и сбрасываем таймер.
                        val curEvt: FreezeEvent? = if (s.state) {
                            EndSignal(s.angle, now - s.since, s.cycles, why = "changed")
                        } else null
                        // Both the stored angle and the timer restart from this sample.
                        s.state = false; s.cycles = 0; s.angle = polled; s.since = now
                        curEvt
                    }
                }
                // The angle is converted to degrees, negated, and negated again when inverted is
                // set. The start event adds the current steer error; the end event adds the
                // duration in seconds, the sample count and the reason.
                if (ev != null) {
                    val list: List<Pair<String, Any?>> = when (ev) {
                        is StateStarted -> listOf(
                            StringDecoder.decode(-8854944898109422531L) to StringDecoder.decode(-8854944923879226307L),
                            StringDecoder.decode(-8854944949649030083L) to tracker.axisMode.label,
                            StringDecoder.decode(-8854944971123866563L) to HeadingTracker.formatDegrees(
                                (if (tracker.inverted) -1f else 1f) * -tracker.angleUnit.toDegrees(ev.angleRad)),
                            StringDecoder.decode(-8854945005483604931L) to
                                HeadingTracker.formatDegrees(tracker.computeSteerError()))
                        is EndSignal -> listOf(
                            StringDecoder.decode(-8854945044138310595L) to StringDecoder.decode(-8854945069908114371L),
                            StringDecoder.decode(-8854945087087983555L) to tracker.axisMode.label,
                            StringDecoder.decode(-8854945108562820035L) to HeadingTracker.formatDegrees(
                                (if (tracker.inverted) -1f else 1f) * -tracker.angleUnit.toDegrees(ev.angleRad)),
                            StringDecoder.decode(-8854945142922558403L) to String.format(
                                Locale.US, StringDecoder.decode(-8854945168692362179L), ev.durationMs / 1000.0),
                            StringDecoder.decode(-8854945241706806211L) to ev.samples,
                            StringDecoder.decode(-8854945250296740803L) to ev.why)
                    }
                    // emitWithCap receives a fresh elapsedRealtime timestamp along with the pair
                    // list.
                    DrEventLog.emitWithCap(
                        SystemClock.elapsedRealtime(), StringDecoder.decode(-8854945267476609987L), list)
                }

                // Интегрирование угла и пройденного пути по интервалу с прошлого события.
                val last = tracker.lastGearUpdate
                // lastGearUpdate is 0 before the first gyro event, so integration begins with the
                // second event.
                if (last > 0L) {
                    // dt is in seconds taken from wall-clock milliseconds; a zero or negative dt
                    // skips every branch below, but the new time is still stored.
                    val dt = (nowMs - last) / 1000.0
                    if (dt > 0.0) {
                        // These statistics cover every positive interval, including ones later
                        // treated as gaps.
                        tracker.gearNormalCount++
                        tracker.gearFastestDt = min(tracker.gearFastestDt, dt)
                        tracker.gearMaxDt = max(tracker.gearMaxDt, dt)
                    }
                    val maxDt = tracker.gearInactiveTolerance
                    // Normal case, shorter than gearInactiveTolerance: the steer error is treated
                    // as a rate times dt. Example: error 2.0 over dt 0.02 adds 0.04 to each
                    // accumulator, and rawDyaw gets 0.04 divided by yawScale.
                    if (dt > 0.0 && dt < maxDt) {
                        val travelled = tracker.computeSteerError().toDouble() * dt
                        tracker.gearRawDistance += travelled
                        tracker.gearSmoothedDistance += travelled
                        tracker.gearProcessedDistance += travelled
                        tracker.gearTrueDistance += travelled
                        tracker.rawHeading += travelled
                        tracker.rawDyaw += travelled / tracker.yawScale

                        // Distance uses scaleFactor times car speed, or 0 when car speed is
                        // disabled; lastSpeed keeps this value for the gap branch below.
                        val speedSpd = if (SensorSettings.useCarSpeed) tracker.scaleFactor * CarSensorHub.speed else 0f
                        val speedNow = speedSpd.toDouble()
                        val distance = speedNow * dt
                        tracker.gearGrossDistance += distance
                        tracker.sessionDistance += distance
                        tracker.lastSpeed = speedNow
                        tracker.integratedCount++
                        tracker.integratedTime += dt
                    } else if (dt > 0.0 && dt <= 5.0) {
                        // Разрыв до 5 с на ходу: путь по средней скорости, угол с ограничением.
                        val speedNow: Double = if (SensorSettings.useCarSpeed) {
                            (tracker.scaleFactor * CarSensorHub.speed).toDouble()
                        } else 0.0
                        // Gap of up to 5 s: speed is averaged between the previous sample and now.
                        // Example: lastSpeed 10, now 12, dt 2 adds 11×2=22 to gross and session
                        // distance.
                        val avgSpeed = (tracker.lastSpeed + speedNow) / 2.0
                        if (avgSpeed > 1.0) {
                            val distance = avgSpeed * dt
                            tracker.gearGrossDistance += distance
                            tracker.sessionDistance += distance
                            // The rate is clamped to ±45 before multiplying and the product to
                            // ±90, so one bridged gap adds at most 90. Example: rate 60 and dt 3
                            // gives 45×3=135, stored as 90.
                            val bridged = (tracker.computeSteerError().toDouble().coerceIn(-45.0, 45.0) * dt)
                                .coerceIn(-90.0, 90.0)
                            tracker.gearRawDistance += bridged
                            tracker.gearSmoothedDistance += bridged
                            tracker.gearProcessedDistance += bridged
                            tracker.gearTrueDistance += bridged
                            tracker.rawHeading += bridged
                            tracker.rawDyaw += bridged / tracker.yawScale
                            tracker.integratedTime += dt
                            Logger.instance.d(StringDecoder.decode(-8854949966170831811L), dt, distance, avgSpeed)
                        } else {
                            // With an average speed of 1 or less, the interval is only counted as
                            // a gap and no angle or distance is added.
                            tracker.gapCount++
                            tracker.gapTime += dt
                        }
                        // lastSpeed is refreshed after any gap of up to 5 s, whether or not it was
                        // bridged.
                        tracker.lastSpeed = speedNow
                    } else if (dt > 0.0) {
                        // Longer intervals are only counted, and lastSpeed keeps its older value.
                        tracker.gapCount++
                        tracker.gapTime += dt
                    }
                }
                // Stored on every gyro event whichever branch ran, so the next dt always measures
                // from this event.
                tracker.lastGearUpdate = nowMs

                // Калибровка смещения гироскопа на стоянке: 2 с простоя, затем среднее по 100 выборкам.
                val active = if (SensorSettings.useCarSpeed)
                    // Idle means fresh car data with speed under 0.1, or, without car speed, each
                    // of prevX/prevY/prevZ under 0.05 in magnitude.
                    CarSensorHub.isDataFresh() && CarSensorHub.speed < 0.1f
                else abs(tracker.prevX) < 0.05f && abs(tracker.prevY) < 0.05f && abs(tracker.prevZ) < 0.05f

                if (active) {
                    // steerAt marks the start of the idle stretch; samples are summed only once it
                    // is 2000 ms old, so the first two seconds of standstill are discarded.
                    if (tracker.steerAt == 0L) tracker.steerAt = nowMs
                    if (nowMs - tracker.steerAt >= 2_000L) {
                        tracker.sumX += tracker.prevX
                        tracker.sumY += tracker.prevY
                        tracker.sumZ += tracker.prevZ
                        tracker.sampleCount++
                        if (tracker.sampleCount >= 100) {
                            // An average is applied on the first calibration, after a restored
                            // state (editingKept), or more than 30 s after the last one; otherwise
                            // the 100 samples are dropped and collection restarts.
                            if (!tracker.recalculated || tracker.editingKept || nowMs - tracker.sysSinceOld > 30_000L) {
                                val avgX = tracker.sumX / tracker.sampleCount
                                val avgY = tracker.sumY / tracker.sampleCount
                                val avgZ = tracker.sumZ / tracker.sampleCount
                                val offsets = Vector3(avgX, avgY, avgZ)
                                val previous = Vector3(tracker.offsetX, tracker.offsetY, tracker.offsetZ)
                                // reference captures the bias angle under the old offsets before
                                // they change.
                                val reference = tracker.biasAngle()
                                // Later calibrations move each offset halfway toward the new
                                // average. Example: old offsetZ 0.020 and average 0.030 give
                                // 0.025.
                                if (tracker.recalculated && !tracker.editingKept) {
                                    // Повторная калибровка: сдвигаем смещение на половину разницы.
                                    val deltaX = offsets.x - previous.x
                                    val deltaY = offsets.y - previous.y
                                    val deltaZ = offsets.z - previous.z
                                    // The detailed debug line is logged only when some axis shifts
                                    // by more than 0.01.
                                    if (max(abs(deltaX), max(abs(deltaY), abs(deltaZ))) > 0.01f) {
                                        Logger.instance.d(
                                            StringDecoder.decode(-8854950782214618051L),
                                            avgX, avgY, avgZ, deltaX, deltaY, deltaZ)
                                    }
                                    tracker.offsetX = deltaX * 0.5f + previous.x
                                    tracker.offsetY = deltaY * 0.5f + previous.y
                                    tracker.offsetZ = deltaZ * 0.5f + previous.z
                                    tracker.sysSinceOld = nowMs
                                    // calibrationState is 2 in this halfway branch and 1 in the
                                    // full-replacement branch; calibrationSince stamps either.
                                    tracker.calibrationState = 2
                                    tracker.calibrationSince = nowMs
                                    val newReference = tracker.biasAngle()
                                    // swatted selects the shorter log line and is cleared once
                                    // used.
                                    if (tracker.swatted) {
                                        tracker.swatted = false
                                        Logger.instance.i(
                                            StringDecoder.decode(-8854951155876772803L),
                                            tracker.axisMode.label, reference, newReference,
                                            tracker.offsetX, tracker.offsetY, tracker.offsetZ)
                                    } else {
                                        Logger.instance.i(
                                            StringDecoder.decode(-8854951551013764035L),
                                            tracker.axisMode.label, reference, newReference,
                                            tracker.axisMode.project(avgX, avgY, avgZ),
                                            tracker.offsetX, tracker.offsetY, tracker.offsetZ)
                                    }
                                    val eventName = StringDecoder.decode(-8854952032050101187L)
                                    // The event reports the old reference and the projected
                                    // measured average in degrees, using the same sign convention
                                    // as the freeze events; onUpdate then receives the old and new
                                    // bias angles.
                                    val referenceDegs = -tracker.angleUnit.toDegrees(reference)
                                    val referencePair = StringDecoder.decode(-8854952079294741443L) to
                                        HeadingTracker.formatDegrees((if (tracker.inverted) -1f else 1f) * referenceDegs)
                                    val measuredKey = StringDecoder.decode(-8854952100769577923L)
                                    val measured = tracker.axisMode.project(avgX, avgY, avgZ)
                                    val measuredDegs = -tracker.angleUnit.toDegrees(measured)
                                    tracker.emitEvent(
                                        eventName,
                                        listOf(referencePair,
                                            measuredKey to HeadingTracker.formatDegrees(
                                                (if (tracker.inverted) -1f else 1f) * measuredDegs)))
                                    tracker.onUpdate?.invoke(reference, newReference)
                                } else {
                                    // Первая калибровка либо пересчёт после восстановления.
                                    val wasRestoredSilent = tracker.recalculated && tracker.editingKept
                                    val previousBias = tracker.biasAngle()
                                    val previousDegs = -tracker.angleUnit.toDegrees(previousBias)
                                    val correctedDegs = (if (tracker.inverted) -1f else 1f) * previousDegs
                                    tracker.editingKept = false
                                    tracker.swatted = false
                                    // The offsets take the full average here rather than moving
                                    // halfway.
                                    tracker.offsetX = avgX
                                    tracker.offsetY = avgY
                                    tracker.offsetZ = avgZ
                                    tracker.recalculated = true
                                    tracker.sysSinceOld = nowMs
                                    tracker.calibrationState = 1
                                    tracker.calibrationSince = nowMs
                                    val newReference = tracker.biasAngle()
                                    // 57.2958 is the radians-to-degrees factor for the log.
                                    Logger.instance.i(
                                        StringDecoder.decode(-8854950206689000387L),
                                        tracker.axisMode.label, newReference, 57.2958f * newReference,
                                        tracker.offsetX, tracker.offsetY, tracker.offsetZ)
                                    // A restored recalibration reports the previous bias and hands
                                    // the old reference to onUpdate; a first calibration sends an
                                    // empty event and passes 0 as the old value.
                                    if (wasRestoredSilent) {
                                        tracker.emitEvent(
                                            StringDecoder.decode(-8854950670545468355L),
                                            listOf(StringDecoder.decode(-8854950717790108611L) to
                                                HeadingTracker.formatDegrees(correctedDegs)))
                                        tracker.onUpdate?.invoke(reference, newReference)
                                    } else {
                                        tracker.emitEvent(StringDecoder.decode(-8854950739264945091L), emptyList())
                                        tracker.onUpdate?.invoke(0f, newReference)
                                    }
                                }
                            }
                            // Sums reset after every block of 100, whether or not it was applied.
                            tracker.sampleCount = 0; tracker.sumX = 0f; tracker.sumY = 0f; tracker.sumZ = 0f
                        }
                    }
                } else {
                    // Any non-idle sample restarts the 2 s wait and discards partial sums.
                    tracker.steerAt = 0L
                    if (tracker.sampleCount > 0) {
                        tracker.sampleCount = 0; tracker.sumX = 0f; tracker.sumY = 0f; tracker.sumZ = 0f
                    }
                }

                // Every 50 gyro events a status string is built from the z reading, offset, steer
                // error, calibration state and raw distance.
                tracker.gearUpPending++
                if (tracker.gearUpPending >= 50) {
                    tracker.gearUpPending = 0
                    val errDeg = tracker.computeSteerError()
                    val calStr = if (tracker.recalculated) StringDecoder.decode(-8854952336992779203L)
                    else tracker.sampleCount.toString() + StringDecoder.decode(-8854952349877681091L)
                    String.format(
                        StringDecoder.decode(-8854952122244414403L),
                        tracker.prevZ, tracker.offsetZ, errDeg, calStr, tracker.gearRawDistance)
                }
            }
        }
    }
}
