package app.tracking

import org.velneno.hwgps.model.Version

/**
 * The update state FirmwareUpdater keeps and hands to SampleListener: both checks, both phases and
 * their times. StatusUtils reads the same fields as appCheck, firmwareCheck, appPhase,
 * firmwarePhase, lastAttemptAt and lastCheckedAt.
 */
data class UpdatesSnapshot(
    val appVersionResult: UpdateResult,
    val deviceVersionResult: UpdateResult,
    val appExecutionState: Event,
    val deviceExecutionState: Event,
    val installedVersion: Version? = null,
    val lastAttemptTimestamp: Long? = null,
    val lastCheckTimestamp: Long? = null,
    val lastErrorAt: Long? = null,
    val lastErrorReason: ErrorReason? = null
) {
    val appCheck: UpdateResult get() = appVersionResult
    val firmwareCheck: UpdateResult get() = deviceVersionResult
    val appPhase: Event get() = appExecutionState
    val firmwarePhase: Event get() = deviceExecutionState
    val lastAttemptAt: Long? get() = lastAttemptTimestamp
    val lastCheckedAt: Long? get() = lastCheckTimestamp

    /** The app check (FirmwareDownloadLambda). */
    val status: UpdateResult get() = appVersionResult
}

/** FirmwareUpdater's listeners: SampleListener, with onReleaseNotes. */
typealias Listener = SampleListener
