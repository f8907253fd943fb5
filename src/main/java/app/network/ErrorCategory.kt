package app.network

/** Kind of a register_start failure, as the QR step shows it. */
enum class ErrorCategory { NO_INTERNET, SERVER_UNAVAILABLE, APPLICATION }
