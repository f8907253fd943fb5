package app.tracking

import org.velneno.hwgps.model.Version

/**
 * Result of the last update check for the app or the firmware. StatusUtils and the settings name
 * the kinds by their aliases: model.IdleResult, model.UnknownResult, CheckingState, UpToDateState,
 * UpdateAvailable, ErrorState.
 */
sealed class UpdateResult {
    object Idle : UpdateResult()

    /** The firmware version could not be known (no module info). */
    object Unknown : UpdateResult()

    object Checking : UpdateResult()

    object UpToDate : UpdateResult()

    data class Available(val installed: Version, val available: Version) : UpdateResult() {
        /** The version on offer. */
        val version: Version get() = available

        /** FirmwareDownloadLambda's name of [available]. */
        val targetVersion: Version get() = available
    }

    data class Error(val reason: ErrorReason) : UpdateResult()
}
