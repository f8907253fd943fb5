package app.ui.activation

/** Registration data shown as a QR code: the module serial and its one-time code, valid ttlDays. */
data class PairingInfo(
    val ttlDays: Int,
    val serial: String,
    val otp: String,
)
