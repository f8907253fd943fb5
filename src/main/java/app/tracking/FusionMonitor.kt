/*
 * Drives health probing of the local routing endpoint and feeds the outcomes into FusionGate.
 * start stores the context, scope and mode, resets the gate and launches a single
 * FusionMonitorLoop; tick decides on each call whether a fallback recheck or a liveness probe is
 * due and reports the result through onTrigger or emitCycle. checkNow, schedulePacketRecheck and
 * scheduleLocalRecheck probe outside that schedule, the last two only once start has stored
 * appContext and scope. When updateMode sees the mode change, it resets the gate and the
 * timestamps tick uses to judge when a probe is due.
 */
package app.tracking

import android.content.Context
import app.device.FusionCallbacks
import app.log.Logger
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

object FusionMonitor {
    /**
     * Shared client with 2-second connect, read and write timeouts.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(2000, TimeUnit.MILLISECONDS)
        .readTimeout(2000, TimeUnit.MILLISECONDS)
        .writeTimeout(2000, TimeUnit.MILLISECONDS)
        .build()

    private var monitorJob: Job? = null
    /**
     * Last mode seen; null before start, so the first change found by updateMode is not logged.
     */
    @Volatile private var mode: String? = null
    @Volatile private var scope: CoroutineScope? = null
    @Volatile var appContext: Context? = null
    /**
     * Time of the last local recheck; tick counts it as a check, and scheduleLocalRecheck uses it
     * for its 30-second throttle.
     */
    @Volatile private var lastLocalCheckMillis: Long = 0L

    @Synchronized
    fun start(context: Context, scope: CoroutineScope) {
        val appContext = context.applicationContext
        val currentMode = OsrmSettings.getMode(appContext)
        FusionGate.reset(isLocalHu = currentMode == "local_hu")
        FusionGate.listener = FusionCallbacks(appContext, 2)
        mode = currentMode
        this.appContext = appContext
        this.scope = scope
        // A repeated start still resets the gate and replaces context and scope, but does not
        // launch a second loop while the first is active.
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch(Dispatchers.Default) {
            FusionMonitorLoop(appContext).run()
        }
    }

    suspend fun runProbe(context: Context, endpoint: EndpointConfig): Probe =
        withContext(Dispatchers.Default) {
            ProbeLambda(context, endpoint).invoke()
        }

    internal suspend fun tick(context: Context) {
        updateMode(context)
        val now = System.currentTimeMillis()

        val endpoint = OsrmSettings.resolveSettings(context)
        val endpointConfigured = endpoint != null
        val isLocalHu = OsrmSettings.isNonStandard(context)

        // Phase read outside the lock, while the retry timing below is read from a snapshot taken
        // under FusionGate's lock.
        val fallbackState: FallbackPhase = FusionGate.getState()
        val needsRetry: Boolean
        synchronized(FusionGate) {
            val retrySnapshot = FusionGate.state
            needsRetry =
                if (retrySnapshot.state == FallbackPhase.RECHECK) {
                    // Wait before the next recheck: a quick first retry, then the backoff table, else the long interval
                    val backoffMs =
                        if (retrySnapshot.backoffActive && !retrySnapshot.quickRetryDone) 10_000L
                        else if (retrySnapshot.backoffActive) RetryState.BACKOFF_DELAYS_MS[retrySnapshot.backoffIndex]
                        else 300_000L
                    (now - retrySnapshot.checkedAt) >= backoffMs
                } else {
                    false
                }
        }

        val status: FusionStatusCode =
            when {
                // Only local_hu mode with a resolved endpoint is probed; every other case yields
                // NONE.
                !isLocalHu || !endpointConfigured -> FusionStatusCode.NONE
                fallbackState == FallbackPhase.RECHECK ->
                    if (needsRetry) FusionStatusCode.RECHECK else FusionStatusCode.NONE
                fallbackState == FallbackPhase.UNTIL_RESTART -> FusionStatusCode.NONE
                else -> {
                    // Latest check of any kind: with the gate armed, a check 12,000 ms ago is past
                    // the 10,000 ms interval and starts a liveness probe, while unarmed it must
                    // wait until 30,000 ms.
                    val lastAnyCheck = max(
                        max(ConnectionTracker.primaryState?.atMs ?: 0L, ConnectionTracker.secondaryState?.atMs ?: 0L),
                        lastLocalCheckMillis
                    )
                    val interval = if (!FusionGate.isArmed()) 30_000L else 10_000L
                    if (now - lastAnyCheck >= interval) FusionStatusCode.LIVENESS else FusionStatusCode.NONE
                }
            }

        if (status == FusionStatusCode.NONE) return

        // Not null here, because a missing endpoint already produced NONE and an early return.
        val probeEndpoint = endpoint!!
        when (status) {
            FusionStatusCode.RECHECK -> {
                val result = runProbe(context, probeEndpoint)
                Logger.instance.e("FusionMonitor: fallback recheck -> %s", result.result.label)
                // Recheck outcomes go through onTrigger as timer events; liveness outcomes go
                // through emitCycle, with the probe's reason attached on failure.
                FusionGate.onTrigger(
                    result.result == FusionStatus.OK,
                    ServerEvent.TIMER
                )
            }
            FusionStatusCode.LIVENESS -> {
                val result = runProbe(context, probeEndpoint)
                FusionGate.emitCycle(if (result.result == FusionStatus.OK) GateResult.SUCCESS else FailResult(result.reason))
            }
            else -> Unit
        }
    }


    /**
     * Returns null without probing when no endpoint resolves; the result changes gate state only
     * when FusionGate.isNotFusion() holds.
     */
    suspend fun checkNow(context: Context): FusionStatus? {
        val appContext = context.applicationContext
        updateMode(appContext)
        val endpoint = OsrmSettings.resolveSettings(appContext) ?: return null
        val result = runProbe(appContext, endpoint)
        Logger.instance.e("FusionMonitor: manual check -> %s (fallback=%s)", result.result.label, FusionGate.getState().label)
        if (FusionGate.isNotFusion()) {
            FusionGate.onTrigger(result.result == FusionStatus.OK, ServerEvent.MANUAL)
        }
        return result.result
    }

    /**
     * No-op before start; at most one packet recheck runs at a time, and FusionGate.tryRecheck
     * decides whether this packet result warrants one.
     */
    fun schedulePacketRecheck(pktOk: Boolean) {
        val ctx = appContext ?: return
        val sc = scope ?: return
        synchronized(this) {
            if (packetRecheckJob?.isActive == true) return

            if (FusionGate.tryRecheck(pktOk)) {
                packetRecheckJob = sc.launch(Dispatchers.Default) {
                    PacketRecheckJob(ctx).invoke()
                }
            }
        }
    }

    fun scheduleLocalRecheck() {
        val ctx = appContext ?: return
        val sc = scope ?: return
        // Only in "local" mode while the gate reports isNotFusion, and at most once per 30
        // seconds.
        if (OsrmSettings.getMode(ctx) != "local") return
        if (!FusionGate.isNotFusion()) return

        val now = System.currentTimeMillis()
        if (now - lastLocalCheckMillis < 30_000L) return
        synchronized(this) {
            val active = localRecheckJob
            if (active?.isActive == true) return
            // Timestamp is set before launch, so calls arriving during the probe are throttled.
            lastLocalCheckMillis = System.currentTimeMillis()
            localRecheckJob = sc.launch(Dispatchers.Default) {
                // Reuses PacketRecheckJob, so this probe is reported to FusionGate as a PACKET
                // event.
                PacketRecheckJob(ctx).invoke()
            }
        }
    }

    @Synchronized
    private fun updateMode(context: Context) {
        val appContext = context.applicationContext
        val currentMode = OsrmSettings.getMode(appContext)
        val previous = mode
        if (previous == currentMode) return
        mode = currentMode
        if (previous != null) {
            Logger.instance.e("FusionMonitor: mode %s -> %s", previous, currentMode)
        }
        FusionGate.reset(isLocalHu = currentMode == "local_hu")
        // Entering or leaving local_hu clears the connection states; with every timestamp at 0,
        // the next tick finds a liveness check due at once.
        if (previous == "local_hu" || currentMode == "local_hu") {
            ConnectionTracker.primaryState = null
            ConnectionTracker.secondaryState = null
            ConnectionTracker.primarySinceMs = 0L
            ConnectionTracker.secondarySinceMs = 0L
        }
        lastLocalCheckMillis = 0L
        ClockSource.invalidate(appContext, "mode")
    }

    @Volatile private var packetRecheckJob: Job? = null
    @Volatile private var localRecheckJob: Job? = null

    /** Result of one probe of the local routing service. */
    enum class FusionStatus(val label: String) { OK("ok"), ERROR("error"), NO_PHONE("no_phone"), NO_RESPONSE("no_response") }
}
