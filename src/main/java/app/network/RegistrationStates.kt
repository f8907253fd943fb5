package app.network

// registerDevice's answers (ResolveAddressJob shows them through RegistrationResultTask).

/** Registered; [needsVerify] when the server created the device just now (201). */
data class FlaggedMessageState(val message: String, val needsVerify: Boolean)

/** The server had the device already (409). */
data class AdditionalMessageState(val message: String)

/** Refused or failed: the HTTP [code], 0 when no answer came. */
data class CodeMessageState(val message: String, val code: Int)
