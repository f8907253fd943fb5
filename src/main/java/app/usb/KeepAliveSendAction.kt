/*
 * While the connection stays up, writes the car's speed once a second as a 4-byte little-endian
 * integer to the spare characteristic of the OTA service. The write is skipped while
 * CarInterfaceDetector.available is false. Failed writes are logged and the loop continues.
 */
package app.usb

import android.bluetooth.BluetoothGattCharacteristic
import app.ble.GattClient
import app.buffer.CarInterfaceDetector
import app.buffer.CarSensorHub
import app.log.Logger
import app.strings.StringDecoder.decode as XorBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class KeepAliveSendAction(
    private val owner: BluetoothGpsConnection,
    private val channel: GattClient,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Logger.info(XorBytes(-8854402276236213187L))
        while (true) {
            // This is the only exit, so a disconnect is seen up to one second late.
            if (!owner.connected) break
            if (CarInterfaceDetector.available) {
                // Scales the speed by 1000 and truncates it, so 12.5f becomes 12500.
                val speedMmPs = (CarSensorHub.speed * 1000f).toLong()
                // Negative values are clamped to 0, and 12500 encodes as the bytes D4 30 00 00.
                val payload =
                    ByteBuffer
                        .allocate(4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(speedMmPs.coerceAtLeast(0L).toInt())
                        .array()
                try {
                    channel.writeCharacteristic(
                        owner.OTA_SERVICE_UUID,
                        owner.SPARE_CHAR_UUID,
                        payload,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    )
                } catch (e: Exception) {
                    Logger.error(XorBytes(-8854402409380199363L) + e.message)
                }
            }
            delay(1000L)
        }
        Logger.info(XorBytes(-8854402533934250947L))
    }
}
