package app.device.protocol

/**
 * Type byte (byte 1) of a device data packet, see CompatUtils.parsePacket. The receiver's real
 * codes are not in the code; these are numbered in the order parsePacket handles them.
 */
enum class MessageType(val code: Byte) {
    UNKNOWN(0),
    PVT(1),
    SAT(2),
    RF(3),
    SPECTRUM(4),
    OTP(5),
    TIME(6),
    IMU(7),
}
