package app.usb

/** Where FrameDecoder is inside a frame: 0xAA | type len16 | payload | XOR. */
internal enum class DecoderState {
    WAIT_SYNC,
    HEADER,
    PAYLOAD,
    CHECKSUM
}
