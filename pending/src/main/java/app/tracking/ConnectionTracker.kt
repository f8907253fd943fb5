package app.tracking

import org.json.JSONObject

/** Outcome of the last request to the local routing service (HW Fusion). */
enum class ConnectionRow { OK, NO_RESPONSE, KEY_REJECTED }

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
