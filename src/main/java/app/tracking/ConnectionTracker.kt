package app.tracking

import app.status.StatusUtils
import org.json.JSONObject

/** Outcome of the last request to the local routing service (HW Fusion). */
enum class ConnectionRow { OK, NO_RESPONSE, KEY_REJECTED }

/** Verdict on the head-unit link (local_hu mode). */
enum class HuLinkState { UNKNOWN, LINKED, NEEDS_HU_MODE, NOT_ANSWERING }

/** Phone link verdicts beside LinkedState, LostState and SearchingState: no pair key (the first-commit OffState), key refused. */
typealias NoKeyState = OffState

object RejectedState : StatusUtils(0)

/**
 * Link state of the local routing service as its v1 requests see it: the phone link (primary)
 * and, in local_hu mode, the head-unit link (secondary), each with the time of its last answer.
 */
object ConnectionTracker {
    class LinkSample(val row: ConnectionRow, val atMs: Long)

    @Volatile var primaryState: LinkSample? = null
    @Volatile var secondaryState: LinkSample? = null
    /** When the current row of each link began. */
    @Volatile var primarySinceMs: Long = 0L
    @Volatile var secondarySinceMs: Long = 0L
    @Volatile var lastSuccessTime: Long = 0L
    /** Last time HW Fusion refused the key (it then expects the head-unit mode). */
    @Volatile var lastHuTime: Long = 0L

    /** OSRM-style paths of the local service: /match|nearest|route/v1/... */
    fun isV1Route(segments: List<String>): Boolean =
        segments.size >= 2 && segments[1] == "v1" && segments[0] in setOf("match", "nearest", "route")

    /** A 400 whose JSON code says the key was refused. */
    fun isInvalidKeyResponse(code: Int, body: String): Boolean {
        if (code != 400) return false
        val errorCode = runCatching { JSONObject(body).optString("code") }.getOrNull() ?: return false
        return errorCode.equals("InvalidKey", ignoreCase = true)
    }

    /**
     * The phone link: NoKeyState without a pair key, RejectedState when HW Fusion refused it,
     * SearchingState before any answer, LinkedState while the last answer is under 30 s old, else
     * LostState.
     */
    fun getLinkStatus(nowMs: Long, hasKey: Boolean): StatusUtils {
        if (!hasKey) return OffState.INSTANCE
        val state = primaryState ?: return SearchingState(if (primarySinceMs == 0L) 0L else nowMs - primarySinceMs)
        if (state.row == ConnectionRow.KEY_REJECTED) return RejectedState
        val age = nowMs - lastSuccessTime
        return if (state.row == ConnectionRow.OK && age < LINK_TIMEOUT_MS) LinkedState(age) else LostState(age)
    }

    /** The head-unit link, by the same rules. */
    fun getHuLinkState(nowMs: Long): HuLinkState {
        val state = secondaryState ?: return HuLinkState.UNKNOWN
        return when {
            state.row == ConnectionRow.KEY_REJECTED -> HuLinkState.NEEDS_HU_MODE
            state.row == ConnectionRow.OK && nowMs - state.atMs < LINK_TIMEOUT_MS -> HuLinkState.LINKED
            else -> HuLinkState.NOT_ANSWERING
        }
    }

    private const val LINK_TIMEOUT_MS = 30_000L

    @Synchronized
    fun setStatus(row: ConnectionRow) {
        val now = System.currentTimeMillis()
        val ctx = FusionMonitor.appContext
        val hu = ctx != null && OsrmSettings.isLocalHu(ctx)
        val previous = if (hu) secondaryState else primaryState
        val sample = LinkSample(row, now)
        if (hu) {
            if (previous?.row != row) secondarySinceMs = now
            secondaryState = sample
        } else {
            if (previous?.row != row) primarySinceMs = now
            primaryState = sample
        }
        when (row) {
            ConnectionRow.OK -> lastSuccessTime = now
            ConnectionRow.KEY_REJECTED -> lastHuTime = now
            ConnectionRow.NO_RESPONSE -> Unit
        }
    }
}
