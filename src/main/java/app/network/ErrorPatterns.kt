package app.network

/**
 * Parts of the message of a failed server call, "HTTP <code> <body>" (SettingsFragment.registerStart,
 * DeviceHelper.handleDeviceResponse). The body's error code is read from a JSON field "code" or
 * "error"; the server's real error format is not in the tree.
 */
object ErrorPatterns {
    /** Group 1: the HTTP status code. */
    val httpStatusPattern = Regex("HTTP (\\d{3})")

    /** The whole message: group 1 "HTTP <code>", group 2 the body. */
    val responsePattern = Regex("(HTTP \\d{3})\\s*(.*)", RegexOption.DOT_MATCHES_ALL)

    /** Group 1: an error code such as RATE_LIMITED in the body. */
    val errorCodePattern = Regex("\"(?:code|error)\"\\s*:\\s*\"([A-Z_]+)\"")
}
