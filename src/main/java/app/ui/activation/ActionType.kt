package app.ui.activation

/** What the activation card's button does. */
enum class ActionType {
    FIND_MODULE,
    SHOW_QR,
    RETRY_REGISTRATION_CHECK,
    CANCEL,
    NONE,
}
