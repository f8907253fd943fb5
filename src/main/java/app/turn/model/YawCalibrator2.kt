/*
 * Finds turns and straight stretches in a window of rows and feeds them to the shared
 * YawCalibrator. detectTurns compares each row's bearing change with its huDyawDeg and marks
 * turning rows. It adds filtered turns to pending, counts turn signs while calibState is PENDING,
 * and adds bias points from straight runs. onTurn removes the median bias of nearby bias points
 * from one turn, queues a scale entry in YawCalibrator.estimator, and emits decisions when they
 * change. trimWindow drops bias points older than 180 s before the oldest of timeMs, the first row
 * and any pending turn.
 */
package app.turn.model

import android.os.SystemClock
import app.buffer.CheryVdbGearReader
import app.log.Logger
import app.prefs.PrefsNames
import app.sources.MedianTracker
import app.tracking.DrEventLog

internal class YawCalibrator2 {
	val samples = ArrayList<Row>()
	val pending = ArrayList<TimedSample>()
	val biasPoints = ArrayList<StraightSample>()
	/**
	 * Negative infinity makes trimWindow's cutoff negative infinity, so no bias point is dropped
	 * until this is set.
	 */
	var timeMs = Double.NEGATIVE_INFINITY

	/** Time of the last row taken by YawCalibrator, good or not; null after a reset. */
	var lastRowMs: Double? = null

	var lastRate: Double? = null

	fun onTurn(turn: TimedSample) {

		// Bias points within 3 minutes around the turn, excluding the turn itself.
		val start = turn.startMs - 180_000.0
		val end = turn.endMs() + 180_000.0

		val diffs = ArrayList<Double>()
		for (point in this.biasPoints) {
			if (point.tMs < start || point.tMs > end) { continue }
			if (point.tMs >= turn.startMs && point.tMs <= turn.endMs()) { continue }
			diffs.add(point.huRate - point.gpsRate)
		}
		// Fewer than three diffs drops the turn, and so does a median bias whose size is over 0.5.
		if (diffs.size < 3) { return }

		val delta = MedianTracker.median(diffs)
		if (kotlin.math.abs(delta) > 0.5) { return }

		val ang = turn.angleDeg
		val gpsYaw = turn.yawDeg
		// huYaw is the median bias rate multiplied by the turn's duration, so ratio below is
		// gpsYaw with that bias removed.
		val huYaw = delta * turn.durationS
		val right = ang > 0.0
		val sample = TurnSample(end, ang, gpsYaw, huYaw, right)

		val yawCalibrator = YawCalibrator
		val scale = yawCalibrator.currentScale()
		val estimator = yawCalibrator.estimator
		val ratio = gpsYaw - huYaw
		// A corrected yaw of 1 or less returns before the division. Otherwise, for example, ang
		// 90, ratio 45 and scale 2 give 90 / 22.5 = 4.0, which is queued and then pruned at the
		// padded end time.
		val entry = if (kotlin.math.abs(ratio) <= 1.0) null else Entry(end, ang / (ratio / scale), right).also { entry ->
			estimator.queue.addLast(entry)
			estimator.prune(end)
		}
		if (entry == null) { return }

		yawCalibrator.persistWindow()
		val yawDecision = estimator.evaluate(scale, yawCalibrator.profileScale())
		val decision = yawDecision.kind

		yawCalibrator.lastDecision = yawDecision
		Logger.log("YawCalib: поворот %.0f° → %.4f, окно %d, %s", ang, entry.absScale, yawDecision.n, decision)
		// A STEP decision is reported again only when its target moved by at least 0.5% of the scale.
		val target = yawDecision.target
		val scaleChanged = target != null && (yawCalibrator.pendingScale.isNaN() || kotlin.math.abs(target - yawCalibrator.pendingScale) >= scale * 0.005)
		// Reads as "kind changed, or (STEP and scaleChanged)". For example, with scale 1.0,
		// pendingScale 1.010 and target 1.013, the gap of 0.003 is under 0.005, so a repeated STEP
		// emits nothing.
		if (decision != yawCalibrator.pendingKind || decision == CalibStep.STEP && scaleChanged) {
			yawCalibrator.pendingKind = decision
			if (target != null) { yawCalibrator.pendingScale = target }
			DrEventLog.emitWithCap(SystemClock.elapsedRealtime(), "yaw_calib", YawCalibrator.decisionToPairs(yawDecision, scale))
		}
	}

	fun detectTurns() {
		val size = this.samples.size
		// Index 0 keeps deltas and step at 0 because it has no previous row. Every row needs a
		// non-null huDyawDeg and bearingDeg, or the !! throws.
		val deltas = DoubleArray(size); val yaws = DoubleArray(size) { 0.0 }; val step = DoubleArray(size) { 0.0 }

		for (i in 0 until size) {
			val du = this.samples[i].huDyawDeg!!
			yaws[i] = du
			if (i > 0) {
				val sample = this.samples[i]!!
				val sample2 = sample.bearingDeg!!
				val sample3 = this.samples[i - 1]; val sample4 = sample3.bearingDeg!!
				var b = sample2 - sample4
				// Wraps the bearing change into -180..180, so a change from 350° to 10° counts as
				// +20°, not -340°.
				while (b > 180.0) { b -= 360.0 }
				while (b < -180.0) { b += 360.0 }
				deltas[i] = b; step[i] = (this.samples[i].tMs - this.samples[i - 1].tMs) / 1000.0
			}
		}

		val isTurn = BooleanArray(size)
		for (i in 1 until size) {
			// Averages the bearing rate over rows i-1 to i+1, clipped to 1 and size, and counts
			// any step under 0.5 s as 0.5 s. For example, deltas of 2, 3 and 4 at 1 s steps
			// average 3°/s, which is over 1.5 and marks a turn.
			val d = Math.max(1, i - 1); val e = Math.min(size, i + 2); var f = 0.0; var s = 0
			for (j in d until e) { s++; f += kotlin.math.abs(deltas[j]) / Math.max(step[j], 0.5) }
			val average = f / s.toDouble(); isTurn[i] = average > 1.5
		}

		var i = 1
		while (i < size) {
			if (!isTurn[i]) { i++; continue }
			var t = i
			while (t < size && isTurn[t]) { t++ }
			// Pads the run by 3 rows on each side. Duration is measured from row s-1, while the
			// turn's start time comes from row s.
			val s = Math.max(1, i - 3); val e = Math.min(size, t + 3)

			val duration = (this.samples[e - 1].tMs - this.samples[s - 1].tMs) / 1000.0
			var ang = 0.0; var gs = 0.0; var mu = Double.POSITIVE_INFINITY; var pk = 0.0

			for (j in s until e) {
				ang += deltas[j]; gs += yaws[j]
				val speed = this.samples[j].speedMs!!; mu = Math.min(mu, speed); pk = Math.max(pk, kotlin.math.abs(yaws[j]) / Math.max(step[j], 0.5))
			}
			val turn = TimedSample(this.samples[s]!!.tMs, ang, gs, duration, mu, pk)

			val getCalibState = YawCalibrator.calibState
			if (getCalibState.phase == CalibPhase.PENDING) {
				// Only turns with |ang| ≥ 20, minimum speed > 3, peak rate < 50, |gs| ≥ 5 and
				// duration ≥ 5 s are counted for the sign.
				val v = kotlin.math.abs(ang) >= 20.0 && mu > 3.0 && pk < 50.0 && kotlin.math.abs(gs) >= 5.0 && duration >= 5.0
				if (v) {
					getCalibState.turnCount++
					val product = ang * gs
					if (product < 0.0) { getCalibState.invertedCount++ } else if (product > 0.0) { getCalibState.consistentCount++ }

					// After 5 counted turns, a verdict needs 4 of one sign: 4 opposite-sign turns
					// give INVERTED, while 3 and 2 give AMBIGUOUS. A zero product counts toward
					// neither. Leaving PENDING stops the counting, and the label is logged and
					// saved to preferences.
					if (getCalibState.turnCount >= 5) {
						val status = if (getCalibState.invertedCount >= 4) { CalibPhase.INVERTED } else if (getCalibState.consistentCount >= 4) { CalibPhase.CONSISTENT } else { CalibPhase.AMBIGUOUS }
						getCalibState.phase = status; YawCalibrator.statusLabel = status.name.lowercase()

						DrEventLog.emitWithCap(SystemClock.elapsedRealtime(), "yaw_sign", listOf("verdict" to YawCalibrator.statusLabel, "turns" to getCalibState.turnCount, "invert" to YawCalibrator.appContext?.let { ctx -> CheryVdbGearReader.loadEffectiveConfig(ctx).gyroInvert }))
						YawCalibrator.appContext?.let { ctx -> ctx.getSharedPreferences(PrefsNames.defaultName(ctx), 0).edit().putString("yawcal1_sign", YawCalibrator.statusLabel).apply() }
					}
				}
			}

			var keep = false
			// A turn is kept only if its minimum speed is over 5, or over 4 with |ang| ≥ 60. It
			// must then also have |ang| ≥ 30, peak < 50, 8 ≤ duration < 60 s and |gs| > 1.
			if (mu > 5.0 || mu > 4.0 && kotlin.math.abs(ang) >= 60.0) { keep = true }
			if (keep) { if (kotlin.math.abs(ang) < 30.0 || pk >= 50.0 || duration < 8.0 || duration >= 60.0 || kotlin.math.abs(gs) <= 1.0) { keep = false } }
			if (keep) { this.pending.add(turn) }

			// Scanning resumes after the padded run, so its trailing padding rows do not start a
			// new turn.
			i = e
		}

		// Runs of 10 samples without turning give the average rates used as bias points.
		i = 1
		while (true) {
			val end = i + 10
			if (end > size) break

			var all = true
			for (inner in i until end) { if (isTurn[inner] || kotlin.math.abs(deltas[inner]) >= 1.0) { all = false; break } }
			// A failed window slides forward by one row, while a good window is used once and then
			// skipped whole.
			if (!all) { i++; continue }

			var dt = 0.0; var gpsDyaw = 0.0; var huDyaw = 0.0
			for (inner in i until end) { dt += step[inner]; gpsDyaw += yaws[inner]; huDyaw += deltas[inner] }
			// dt > 0 guards the division. The point stores the summed yaws, then the summed
			// bearing deltas, each divided by dt.
			if (dt > 0.0) { this.biasPoints.add(StraightSample(this.samples[i]!!.tMs, gpsDyaw / dt, huDyaw / dt)) }

			i = end
		}
	}

	fun trimWindow() {
		// The cutoff is 180 s before the earliest of timeMs, the first sample and any turn
		// start.
		val first = this.samples.firstOrNull(); val min = Math.min(this.timeMs, first?.tMs ?: this.timeMs)
		var oldest = min; for (turn in this.pending) { oldest = Math.min(oldest, turn.startMs) }

		val cutoff = oldest - 180_000.0
		var idx = 0
		// Only a leading run of old points is removed, so this depends on biasPoints being in time
		// order. The 180 s margin matches onTurn's search window.
		while (idx < this.biasPoints.size) { if (this.biasPoints[idx].tMs < cutoff) { idx++ } else { break } }
		if (idx > 0) { this.biasPoints.subList(0, idx).clear() }
	}

}
