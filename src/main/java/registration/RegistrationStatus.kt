package registration

/** Whether the tracking server knows a serial (app.network.RegistrationCheck). */
sealed class RegistrationStatus

object Registered : RegistrationStatus()

object NotRegistered : RegistrationStatus()

/** The check itself failed; [message] says why. */
data class RegistrationFailed(val message: String) : RegistrationStatus()
