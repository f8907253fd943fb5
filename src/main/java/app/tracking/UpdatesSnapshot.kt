package app.tracking

import org.velneno.hwgps.model.Version

/** The update state handed to SampleListener: both checks, both phases and their times. */
data class UpdatesSnapshot(
    val appCheck: UpdateResult,
    val firmwareCheck: UpdateResult,
    val appPhase: Event,
    val firmwarePhase: Event,
    val installedVersion: Version? = null,
    val lastAttemptAt: Long? = null,
    val lastCheckedAt: Long? = null,
    val lastErrorAt: Long? = null,
    val lastErrorReason: ErrorReason? = null
)
