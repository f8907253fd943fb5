package app.usb

/** How one time probe ended: a sane time, no answer, or an answer outside the sane range. */
enum class QueryStatus {
    OK,
    NO_ANSWER,
    INSANE
}
