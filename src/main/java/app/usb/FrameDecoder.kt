/*
 * Reassembles frames from a byte stream that may split them across feed calls. A frame is a 0xAA
 * sync byte, a type byte, a little-endian 16-bit length, the payload and a one-byte XOR checksum.
 * Parsing state lives in fields between calls, so one instance must get the stream's bytes in
 * order. Frames whose checksum matches reach the handler, and all other frames are dropped
 * silently.
 */
package app.usb

import app.device.DeviceMessageHandler

/**
 * Streaming decoder for the device's framed protocol.
 */
internal class FrameDecoder {

    private var state = DecoderState.WAIT_SYNC
    private val header = ByteArray(3) // type, len lo, len hi
    private var headerPos = 0
    private var type = 0
    private var length = 0
    private var payload = ByteArray(0)
    private var payloadPos = 0

    fun feed(data: ByteArray, size: Int, handler: DeviceMessageHandler) {
        var i = 0
        while (i < size) {
            val b = data[i]
            when (state) {
                DecoderState.WAIT_SYNC -> {
                    if (b == 0xAA.toByte()) {
                        state = DecoderState.HEADER
                        headerPos = 0
                    }
                }

                DecoderState.HEADER -> {
                    header[headerPos++] = b
                    if (headerPos == 3) {
                        type = header[0].toInt() and 0xFF
                        // Little-endian: the length bytes 0x10 then 0x01 give 0x0110 = 272.
                        length = (header[1].toInt() and 0xFF) or
                                ((header[2].toInt() and 0xFF) shl 8)
                        // A length over 4096 abandons the frame without skipping its payload, so
                        // those bytes are rescanned for a sync byte.
                        if (length > MAX_PAYLOAD) {
                            state = DecoderState.WAIT_SYNC
                        } else {
                            payload = ByteArray(length)
                            payloadPos = 0
                            // With a zero length, the byte right after the header is the checksum.
                            state = if (length == 0) DecoderState.CHECKSUM
                            else DecoderState.PAYLOAD
                        }
                    }
                }

                DecoderState.PAYLOAD -> {
                    payload[payloadPos++] = b
                    if (payloadPos == length) state = DecoderState.CHECKSUM
                }

                DecoderState.CHECKSUM -> {
                    // Example: type 0x01, length 2 and payload 0x10 0x20 give
                    // 0x01^0x02^0x00^0x10^0x20 = 0x33.
                    var sum = (type
                            xor (length and 0xFF)
                            xor ((length shr 8) and 0xFF))
                    for (x in payload) sum = sum xor (x.toInt() and 0xFF)
                    // The handler gets its own copy of the payload, and a mismatched frame is
                    // dropped without notice.
                    if (b == sum.toByte()) handler(type, payload.copyOf())
                    state = DecoderState.WAIT_SYNC // back to waiting for the sync byte
                }
            }
            i++
        }
    }

    private companion object {
        const val MAX_PAYLOAD = 4096
    }
}
