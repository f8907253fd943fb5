/*
 * Collects phone location observations and turns them into one CSV row per nextLogTime call. The
 * recorder callbacks queue up to three observations of each kind and keep the latest phone time
 * pair and status. Building a row drains the oldest entry of each kind and adds the battery
 * columns. It then adds the GPS and network ages and the network repeat index. The object's
 * monitor guards the shared state.
 */
package app.phone

import android.os.SystemClock
import java.util.ArrayDeque
import java.util.EnumMap
import java.util.Locale

object FusionLogger : ObservationRecorder {

	/**
	 * Each kind gets its queue up front, so getValue never throws for a known kind.
	 */
	private val queues = EnumMap<ObservationKind, ArrayDeque<QueuedObservation>>(ObservationKind::class.java)
		.also { m -> ObservationKind.values().forEach { m[it] = ArrayDeque() } }
	private var lastFix: Pair<Double?, Double?>? = null
	/**
	 * Counts consecutive network observations at the same non-null position, and becomes the
	 * queued entry's index.
	 */
	private var fixRepeatCount = 0
	private var pendingPair: Pair<Long, Long>? = null // (phoneNowUnixMs, receivedAtElapsedMs)
	private var fusionStatus: ObservationSource? = null
	private var lastState: PhoneStatus = PhoneStatus.OFF
	/**
	 * Last status written to a row. A status is only emitted when lastState differs from it.
	 */
	private var lastReported: PhoneStatus = lastState

	@Volatile
	private var lastDeviceLine: String? = null

	@Volatile
	var deviceInfoSink: ((String) -> Unit)? = null

	override fun logDeviceInfo(info: SourceInfo?) {
		if (info == null) return
		val line = "# PH_DEVICE=model=${info.model.csvSafe()},sdk=${info.sdk ?: ""},fusion=${info.app.csvSafe()}," +
			"gnss=${info.gnssHw.csvSafe()},l5=${info.l5.flagOf()},agc=${info.agc.flagOf()},fused=${info.fused.flagOf()}"
		// Identical device info is sent to the sink only once in a row.
		if (line == lastDeviceLine) return
		lastDeviceLine = line
		deviceInfoSink?.invoke(line)
	}

	@Synchronized
	fun resetLastState() {
		// After this, the next row reports lastState again unless it is OFF.
		lastReported = PhoneStatus.OFF
	}

	@Synchronized
	override fun setLastState(state: PhoneStatus) {
		lastState = state
	}

	@Synchronized
	override fun addObservation(observation: PhoneObservation) {
		val q = queues.getValue(observation.kind)
		val idx = if (observation.kind == ObservationKind.NETWORK) {
			val (lat, lon) = lastFix ?: (null to null)
			// For example, three network fixes at the same lat/lon get indexes 0, 1 and 2. A moved
			// or null position resets the count to 0.
			fixRepeatCount = if (lat == observation.lat && lon == observation.lon && lat != null && lon != null) fixRepeatCount + 1 else 0
			lastFix = observation.lat to observation.lon
			fixRepeatCount
		} else 0
		q.addLast(QueuedObservation(observation, idx))
		// Keeps only the newest three per kind, dropping the oldest when rows are produced more
		// slowly than observations arrive.
		while (q.size > 3) q.removeFirst()
		fusionStatus = ObservationSource.FUSION
	}

	@Synchronized
	override fun onSlice(slice: PhoneSlice) {
		if (slice.status != PhoneStatus.OK) return
		fusionStatus = slice.source
		// Only OK slices that carry a phone time replace the pair used by the next row.
		slice.phoneNowUnixMs?.let { pendingPair = it.toLong() to slice.receivedAtHuElapsedMs }
	}

	fun nextLogTime(): String {
		val nowMs = SystemClock.elapsedRealtime()
		val ages = StringBuilder(24)
		// Only the row assembly holds the lock, and the battery columns are read outside it.
		val row = synchronized(this) { appendLogLine(ages, nowMs) }
		return "$row,${BatteryMonitor.logColumns(nowMs)},$ages"
	}

	private inline fun StringBuilder.append6(v: Double?) = append(v?.let { "%.6f".format(Locale.US, it) } ?: "")

	private inline fun StringBuilder.append1(v: Double?) = append(v?.let { "%.1f".format(Locale.US, it) } ?: "")

	private fun String?.csvSafe(): String = this?.replace(',', ';')?.replace('\n', ' ')?.trim() ?: ""

	private fun Boolean?.flagOf(): String = when (this) {
		true -> "1"
		false -> "0"
		null -> ""
	}

	// Writes the observation ages into [ages] and returns the rest of the row
	private fun appendLogLine(ages: StringBuilder, nowMs: Long): String {
		// pollFirst takes the oldest queued entry, so each row uses at most one observation per
		// kind.
		val network = queues.getValue(ObservationKind.NETWORK).pollFirst()
		val gps = queues.getValue(ObservationKind.GPS).pollFirst()?.o
		val n = network?.o
		val fused = queues.getValue(ObservationKind.FUSED).pollFirst()?.o

		ages.append(gps?.let {
			(nowMs - it.receivedAtHuElapsedMs).coerceAtLeast(0L)
		} ?: "")
		ages.append(',')
		ages.append(n?.let {
			(nowMs - it.receivedAtHuElapsedMs).coerceAtLeast(0L)
		} ?: "")
		ages.append(',')
		ages.append(network?.index ?: "")

		// Projects the phone clock to now: the pair (1_000_000, 5_000) at nowMs 5_300 gives
		// 1_000_300. The pair is then cleared, so it appears in one row only.
		val gpsEncMs = pendingPair?.let { (huUnixMs, elapsedMs) ->
			(nowMs - elapsedMs).coerceAtLeast(0L) + huUnixMs
		}
		pendingPair = null

		val status = lastState.takeIf { it != lastReported }?.also { lastReported = it }?.code ?: ""

		val hasObs = n != null || gps != null || fused != null
		val row = StringBuilder(160)
		row.append6(n?.lat).append(',').append6(n?.lon).append(',').append1(n?.accuracyM)
			.append(',').append(n?.elapsedToUnixMs(nowMs) ?: "").append(',').append(n?.netSource?.code ?: "")
			.append(',').append(n?.wifis ?: "").append(',').append(n?.cells ?: "")

		row.append(',').append6(gps?.lat).append(',').append6(gps?.lon).append(',').append1(gps?.accuracyM)
			.append(',').append(gps?.elapsedToUnixMs(nowMs) ?: "")
			.append(',').append(gps?.takeIf { it.hasSpeed != false }?.speedMps?.let { "%.2f".format(Locale.US, it) } ?: "")
			.append(',').append(gps?.takeIf { it.hasBearing != false }?.bearingDeg?.let { "%.1f".format(Locale.US, it) } ?: "")
			.append(',').append(gps?.isMock?.let { if (it) 1 else 0 } ?: "")
			.append(',').append(gps?.sky?.used ?: "")
			.append(',').append(gps?.sky?.visible ?: "")
			.append(',').append(gps?.sky?.constellations?.replace(',', ';') ?: "")
			.append(',').append(gps?.sky?.l5Used ?: "")
			.append(',').append(gps?.sky?.cn0MeanL1?.let { "%.1f".format(Locale.US, it) } ?: "")
			.append(',').append(gps?.sky?.cn0SdL1?.let { "%.1f".format(Locale.US, it) } ?: "")
			.append(',').append(gps?.sky?.agcDb?.let { "%.1f".format(Locale.US, it) } ?: "")

		row.append(',').append6(fused?.lat).append(',').append6(fused?.lon).append(',').append1(fused?.accuracyM)
			.append(',').append(fused?.elapsedToUnixMs(nowMs) ?: "")

		// Marked only when this row drained an observation and a fusion status has been set.
		row.append(',').append(if (hasObs && fusionStatus != null) "fusion" else "")
		row.append(',').append(gpsEncMs ?: "")
			.append(',').append(status)

		return row.toString()
	}

	@Synchronized
	fun hasQueuedObservations(): Boolean = queues.values.any { it.isNotEmpty() }
}
