/*
 * Turns each fetched evidence snapshot into a PhoneSlice and publishes what it finds on flows.
 * poll passes the stored cursor to a fetch function, then runs buildSlice under the poller's lock.
 * buildSlice maps the fetch status into statusFlow. On OK with evidence it also updates the cursor
 * and device info, emits each GPS, network and fused fix not already emitted, and emits the slice.
 * Dedupe state per observation kind lasts across polls. The two fetchers, the two predicates and
 * delayMs are not called inside this class.
 */
package app.phone

import app.common.RequestSigningParams
import app.compass.PhoneEvidenceSnapshot
import app.sync.CompatUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.EnumMap

class PhonePoller(
    val fetchBackground: FetchBackgroundSuspend,
    val fetchUrgent: FetchUrgentSuspend,
    val backgroundGate: () -> Boolean,
    val isMoving: () -> Boolean
) {
    private val source = ObservationSource.FUSION
    /**
     * Monotonic milliseconds from System.nanoTime, unaffected by wall-clock changes; nowUnixMs
     * gives wall time for the same slice.
     */
    private val huElapsedMs: () -> Long = { System.nanoTime() / 1_000_000 }
    private val nowUnixMs: () -> Long = { System.currentTimeMillis() }
    internal val delayMs = DelayMsSuspend()
    @Volatile
    private var lastElapsedMs = 0L
    var fetchJob: Job? = null

    /**
     * Replay 0 with 64 extra slots: tryEmit never suspends, so an observation is not delivered
     * when a slow collector's buffer is full, and it is discarded when nobody collects.
     */
    private val slicesFlow: MutableSharedFlow<PhoneObservation> = MutableSharedFlow(0, 64)
    private val slicesStore: MutableSharedFlow<PhoneSlice> = MutableSharedFlow(0, 8)
    private val statusStore: MutableStateFlow<SourceInfo?> = MutableStateFlow(null)
    val statusFlow: MutableStateFlow<PhoneStatus> = MutableStateFlow(PhoneStatus.OFF)
    val slicesFlowView: SharedFlow<PhoneObservation> = slicesFlow.asSharedFlow()
    val slicesStoreView: SharedFlow<PhoneSlice> = slicesStore.asSharedFlow()
    val statusFlowView: StateFlow<SourceInfo?> = statusStore.asStateFlow()
    val statusStoreView: StateFlow<PhoneStatus> = statusFlow.asStateFlow()
    /**
     * Keeps the last captured time and last lat/lon per kind across polls, so fixes already
     * emitted are dropped.
     */
    private val dedupeState = RequestSigningParams()

    fun buildSlice(snapshot: PhoneEvidenceSnapshot): PhoneSlice {
        val statusFlow = when (snapshot.status) {
            app.compass.PhoneFetchStatus.OFF -> PhoneStatus.OFF
            app.compass.PhoneFetchStatus.BACKOFF -> PhoneStatus.BACKOFF
            app.compass.PhoneFetchStatus.OK -> PhoneStatus.OK
            app.compass.PhoneFetchStatus.HTTP_ERR -> PhoneStatus.HTTP_ERR
            app.compass.PhoneFetchStatus.NOT_PAIRED -> PhoneStatus.NOT_PAIRED
            app.compass.PhoneFetchStatus.PARSE_ERR -> PhoneStatus.PARSE_ERR
            app.compass.PhoneFetchStatus.NET_ERR -> PhoneStatus.NET_ERR
        }
        this.statusFlow.value = statusFlow
        val huElapsedMs = this.huElapsedMs()
        val nowUnixMs = this.nowUnixMs()
        val evidence = snapshot.evidence
        // Any non-OK status, or OK without evidence, falls through to the bare slice at the end.
        // That slice carries the error message, emits nothing and leaves the cursor and device
        // info unchanged.
        if (statusFlow == PhoneStatus.OK && evidence != null) {
            val cursor = evidence.cursor
            if (cursor != null) {
                lastElapsedMs = cursor.toLong()
            }
            val device = evidence.device
            if (device != null) {
                statusStore.value = SourceInfo(
                    source = source,
                    app = device.app,
                    model = device.model,
                    sdk = device.sdk,
                    gnssHw = device.gnssHw,
                    l5 = device.l5,
                    agc = device.agc,
                    fused = device.fused
                )
            }
            // The current GPS fix comes first, then the history; only available fixes with a
            // position become observations.
            val gpsFixes = listOf(evidence.gps) + (evidence.gpsHistory ?: emptyList())
            val locationInfos = gpsFixes.filter { gpsFix ->
                gpsFix.available && gpsFix.hasPosition()
            }.map { gpsFix ->
                CompatUtils.buildLocationInfo(ObservationKind.GPS, gpsFix, huElapsedMs)
            }
            // Within this poll, GPS observations that share a capture time, or lack one and share
            // lat/lon, keep only the first; Long and Pair keys go into one set.
            val seen = HashSet<Any>()
            val validInfos = locationInfos.filter { locationInfo ->
                val capturedAt = locationInfo.capturedAtUnixMs
                val key = capturedAt ?: Pair(locationInfo.lat, locationInfo.lon)
                seen.add(key)
            }
            val gpsHistoryInfos = validInfos.sortedWith(SortedRecordComparator(nullsLast(naturalOrder<Long>()), 0))
            val networkInfo = evidence.network
                .takeIf { it.available && it.hasPosition() }
                ?.let { fix -> CompatUtils.buildLocationInfo(ObservationKind.NETWORK, fix, huElapsedMs) }
            val fusedInfo = evidence.fused
                ?.takeIf { it.available && it.hasPosition() }
                ?.let { fix -> CompatUtils.buildLocationInfo(ObservationKind.FUSED, fix, huElapsedMs) }
            val allInfos = gpsHistoryInfos + listOfNotNull(networkInfo, fusedInfo)
            // Across polls, per kind: with no capture time, a fix is new only if its lat/lon
            // differs from the last kept. With a capture time, e.g. last 100000: 100500 and 30000
            // pass, while 100000 and 50000 are dropped. An accepted fix replaces both stored
            // values.
            val deduped = allInfos.filter { info ->
                val capturedAt = info.capturedAtUnixMs
                val kind = info.kind
                val ll = Pair(info.lat, info.lon)
                val isNew: Boolean
                if (capturedAt == null) {
                    val prevLl = dedupeState.lastLatLon[kind]
                    isNew = prevLl != ll
                } else {
                    val prevTime = dedupeState.lastCapturedAt[kind]
                    // New if later than the last fix, or more than a minute earlier than it
                    isNew = prevTime == null || capturedAt > prevTime || capturedAt < prevTime - 60000L
                }
                if (isNew) {
                    if (capturedAt != null) {
                        dedupeState.lastCapturedAt[kind] = capturedAt
                    }
                    dedupeState.lastLatLon[kind] = ll
                    true
                } else {
                    false
                }
            }
            for (info in deduped) {
                slicesFlow.tryEmit(info)
            }
            // Holds the latest fix per kind whenever it is available, even without a position, and
            // skips history and dedupe.
            val current = EnumMap<ObservationKind, PhoneObservation>(ObservationKind::class.java)
            evidence.gps.takeIf { it.available }?.let { fix ->
                current[ObservationKind.GPS] = CompatUtils.buildLocationInfo(ObservationKind.GPS, fix, huElapsedMs)
            }
            evidence.network.takeIf { it.available }?.let { fix ->
                current[ObservationKind.NETWORK] = CompatUtils.buildLocationInfo(ObservationKind.NETWORK, fix, huElapsedMs)
            }
            evidence.fused?.takeIf { it.available }?.let { fix ->
                current[ObservationKind.FUSED] = CompatUtils.buildLocationInfo(ObservationKind.FUSED, fix, huElapsedMs)
            }
            val slice = PhoneSlice(
                source = source,
                status = statusFlow,
                receivedAtUnixMs = nowUnixMs,
                receivedAtHuElapsedMs = huElapsedMs,
                current = current,
                sourceAvailable = evidence.available,
                sourceState = evidence.status,
                capturedAtUnixMs = evidence.capturedAtUnixMs,
                ageMs = evidence.ageMs,
                protocolVersion = evidence.version,
                phoneNowUnixMs = evidence.phoneNowUnixMs
            )
            // Same non-suspending emit as the observations, with 8 buffered slots.
            slicesStore.tryEmit(slice)
            return slice
        }
        return PhoneSlice(
            source = source,
            status = statusFlow,
            receivedAtUnixMs = nowUnixMs,
            receivedAtHuElapsedMs = huElapsedMs,
            detail = snapshot.errorMessage
        )
    }

    /**
     * The fetch runs outside the lock so it can suspend, and overlapping polls read the same
     * cursor. buildSlice then runs under this poller's monitor, so their dedupe and cursor updates
     * do not interleave.
     */
    internal suspend fun poll(block: suspend (Long) -> PhoneEvidenceSnapshot): PhoneSlice {
        val snapshot = block(lastElapsedMs)
        return synchronized(this) {
            buildSlice(snapshot)
        }
    }
}
