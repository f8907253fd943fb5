package app.compat

import app.usb.DeviceSession
import app.usb.ExpiryCalculator
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The link a TimeSyncClient sends its time over: [target] is the session, [kind] 7 a
 * BluetoothGpsConnection, any other kind a UsbSerialMonitor.
 */
class CompatHelper(@JvmField val target: Any, @JvmField val kind: Int) {

    fun isConnected(): Boolean = (target as DeviceSession).isConnected()

    companion object {
        /** The TIME payload over BLE: the epoch seconds [timeSource] gives, as a 4-byte LE int. */
        @JvmStatic
        fun buildTimePayload(timeSource: Function0<*>): ByteArray = intBytes((timeSource() as Number).toLong())

        /** The TIME payload over USB: the same 4-byte LE epoch seconds. */
        @JvmStatic
        fun buildSerialTimePayload(timeSource: Function0<*>): ByteArray = intBytes((timeSource() as Number).toLong())

        @JvmStatic
        fun toIntBytes(calculator: ExpiryCalculator): ByteArray = intBytes((calculator.invoke() as Number).toLong())

        private fun intBytes(value: Long): ByteArray =
            ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.toInt()).array()
    }
}
