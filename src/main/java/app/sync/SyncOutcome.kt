package app.sync

import app.device.AssistData

/**
 * What SyncEngine.runSync got: the assist data (null when none), whether a source gave a definite
 * answer (report), and the id of that source.
 */
internal class SyncOutcome(
    val assist: AssistData?,
    val report: Boolean,
    val source: String?,
)
