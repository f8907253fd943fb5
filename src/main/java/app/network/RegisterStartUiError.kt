package app.network

/** A register_start failure: its [kind] and the text shown to the user. */
data class RegisterStartUiError(val kind: ErrorCategory, val message: String)
