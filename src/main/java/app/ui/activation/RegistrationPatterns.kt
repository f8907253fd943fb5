package app.ui.activation

/**
 * Accepted forms of a registration serial and one-time code. The exact formats are not in the
 * code, so both accept one token of letters, digits, '-' and '_'.
 */
object RegistrationPatterns {
    val serialPattern = Regex("[A-Za-z0-9_-]+")
    val otpPattern = Regex("[A-Za-z0-9_-]+")
}
