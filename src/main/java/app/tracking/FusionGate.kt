package app.tracking

import app.log.Logger

/** Routing source of the fallback gate: FUSION uses HW Fusion, the others the standard server. */
enum class FallbackPhase(val label: String) {
    FUSION("fusion"),
    /** Fallen back to the server; HW Fusion is probed again on the RetryState schedule. */
    RECHECK("recheck"),
    /** Fallen back until restart: HW Fusion refused the key. */
    UNTIL_RESTART("until_restart")
}

/** What made the gate hear about a probe; label is the log value. */
enum class ServerEvent(val label: String) { TIMER("timer"), MANUAL("manual"), PACKET("packet") }

/** A start or end of falling back from HW Fusion (StartedState / EndedState), for the event log. */
sealed class MmEvent

/** Outcome of one routing cycle or liveness probe, as FusionGate.emitCycle takes it. */
abstract class M3Result

sealed class GateResult : M3Result() {
    object SUCCESS : GateResult() { override fun toString(): String = "Success" }
    object STALE : GateResult() { override fun toString(): String = "Stale" }
}

/** A cycle whose request failed for the given reason. */
data class GateBlackout(val reason: String) : M3Result()

/**
 * Snapshot of the gate; checkedAt is when HW Fusion was last probed while falling back. The first
 * recheck comes after 10 s, then BACKOFF_DELAYS_MS in turn, then every 5 min.
 */
data class RetryState(
    val state: FallbackPhase,
    val backoffActive: Boolean,
    val quickRetryDone: Boolean,
    val backoffIndex: Int,
    val checkedAt: Long
) {
    companion object {
        val BACKOFF_DELAYS_MS = longArrayOf(30_000L, 60_000L, 120_000L)
    }
}

/**
 * Decides whether routing goes to HW Fusion or falls back to the standard server. Three failed
 * cycles in a row fall back; a probe that finds HW Fusion alive returns to it.
 */
object FusionGate {
    /** Gets every MmEvent (FusionCallbacks kind 2 logs them). */
    @Volatile var listener: ((Any?) -> Any?)? = null
    @Volatile var state: RetryState = RetryState(FallbackPhase.FUSION, false, false, 0, 0L)
        private set
    private var failures = 0
    private var armed = false
    // The running fallback: rechecks made and failed server requests seen since it started.
    private var fallbackStart = 0L
    private var checks = 0
    private var serverFails = 0

    @Synchronized
    fun reset(isLocalHu: Boolean) {
        state = RetryState(FallbackPhase.FUSION, false, false, 0, 0L)
        failures = 0
        checks = 0
        serverFails = 0
        // On the head unit HW Fusion is expected to run, so it is watched closely from the start.
        armed = isLocalHu
    }

    fun getState(): FallbackPhase = state.state

    fun isArmed(): Boolean = armed

    fun isNotFusion(): Boolean = state.state != FallbackPhase.FUSION

    fun emitCycle(result: M3Result) {
        val event = synchronized(this) {
            if (state.state != FallbackPhase.FUSION) return
            when (result) {
                is FailResult, is GateBlackout -> {
                    failures++
                    if (failures < 3) return
                    val why = if (result is FailResult) result.reason else (result as GateBlackout).reason
                    val next = if (why == "invalid_key") FallbackPhase.UNTIL_RESTART else FallbackPhase.RECHECK
                    fallbackStart = System.currentTimeMillis()
                    state = RetryState(next, true, false, 0, fallbackStart)
                    val started = StartedState(why, failures, armed, 10_000L)
                    failures = 0
                    checks = 0
                    serverFails = 0
                    started
                }
                else -> {
                    failures = 0
                    armed = true
                    null
                }
            }
        } ?: return
        notify(event)
    }

    /** A probe result while falling back: alive returns to HW Fusion, else the next delay is due. */
    fun onTrigger(alive: Boolean, event: ServerEvent) {
        val ended = synchronized(this) {
            val current = state
            if (current.state != FallbackPhase.RECHECK) return
            val now = System.currentTimeMillis()
            checks++
            if (alive) {
                state = RetryState(FallbackPhase.FUSION, false, false, 0, now)
                failures = 0
                armed = true
                EndedState("alive", event == ServerEvent.MANUAL, now - fallbackStart, event, checks, serverFails)
            } else {
                state = when {
                    !current.backoffActive -> current.copy(checkedAt = now)
                    !current.quickRetryDone -> current.copy(quickRetryDone = true, checkedAt = now)
                    current.backoffIndex + 1 < RetryState.BACKOFF_DELAYS_MS.size ->
                        current.copy(backoffIndex = current.backoffIndex + 1, checkedAt = now)
                    else -> current.copy(backoffActive = false, checkedAt = now)
                }
                null
            }
        } ?: return
        notify(ended)
    }

    /**
     * Whether a request on the standard server should start a recheck of HW Fusion now: at once
     * when that request failed too, else after the quick-retry delay.
     */
    @Synchronized
    fun tryRecheck(pktOk: Boolean): Boolean {
        val current = state
        if (current.state != FallbackPhase.RECHECK) return false
        if (!pktOk) serverFails++
        return !pktOk || System.currentTimeMillis() - current.checkedAt >= 10_000L
    }

    private fun notify(event: MmEvent) {
        try {
            listener?.invoke(event)
        } catch (e: Exception) {
            Logger.warn(e, "FusionGate: listener failed")
        }
    }
}
