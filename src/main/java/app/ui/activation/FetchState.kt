package app.ui.activation

/** Progress of fetching the registration QR code. */
enum class FetchState {
    NO_INTERNET,
    CHECKING_INTERNET,
    FETCHING,
}
