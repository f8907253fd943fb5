package app.settings

import org.velneno.hwgps.model.Subscription

/** What SettingsFragment.checkRegistration found; RegistrationCheckJob maps it to the card state. */
sealed class RegistrationResult

/** Registered and the server holds a subscription: it is synced to the module. */
class UploadResult(val subscription: Subscription) : RegistrationResult()

/** Registered without a subscription: the module only restarts. */
object DeltaTableEntry : RegistrationResult()

/** The server did not confirm (an HTTP error or not registered yet): keep waiting. */
class HttpErrorResult(val code: Int) : RegistrationResult()

/** No internet. */
object ProgressState : RegistrationResult()

/** The internet check has not finished yet. */
object StatsState : RegistrationResult()

/** The check failed with [message]. */
class DebugLog(val message: String) : RegistrationResult()
