package app.setup

/**
 * Width and signedness of a little-endian integer field in a device frame, read by
 * [DeviceHelper.bytesToLong]. The *_INT and *_SHORT names are the same widths as *_32 and *_16.
 */
enum class ByteOrder2(val size: Int, val signed: Boolean) {
    UNSIGNED_16(2, false),
    SIGNED_16(2, true),
    UNSIGNED_32(4, false),
    SIGNED_32(4, true),
    UNSIGNED_SHORT(2, false),
    UNSIGNED_INT(4, false),
    SIGNED_INT(4, true)
}
