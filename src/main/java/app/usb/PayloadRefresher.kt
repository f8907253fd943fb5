package app.usb

import app.compat.CompatHelper

/** Rebuilds a BLE time payload when the command is sent, so the time is current. */
internal class PayloadRefresher(private val timeSource: Function0<*>) : () -> ByteArray {
    override fun invoke(): ByteArray = CompatHelper.buildTimePayload(timeSource)
}

/** Rebuilds a USB time payload when the command is sent. */
internal class SerialPayloadRefresher(private val timeSource: Function0<*>) : () -> ByteArray {
    override fun invoke(): ByteArray = CompatHelper.buildSerialTimePayload(timeSource)
}
