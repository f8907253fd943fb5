package app.tracking

import org.velneno.hwgps.model.Version

/** Result of the last update check for the app or the firmware. */
sealed class UpdateResult

object IdleResult : UpdateResult()

object CheckingState : UpdateResult()

object UpToDateState : UpdateResult()

/** The firmware version could not be known (no module info). */
object UnknownResult : UpdateResult()

data class UpdateAvailable(val installed: Version, val available: Version) : UpdateResult()

data class ErrorState(val reason: ErrorReason) : UpdateResult()

enum class Category { APP, FIRMWARE }

/** Why a check failed; StatusUtils.describeUpdateError labels them in this order. */
enum class ErrorReason { NETWORK, SERVER, PARSE, CONTEXT_UNAVAILABLE, UNKNOWN }
