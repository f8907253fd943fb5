/*
 * Rereads the device's identity and configuration characteristics until two things hold: the
 * serial number is non-blank and the connection is configured. It also stops if the connection
 * drops or the scope is cancelled. Each round bumps a counter, copies it into retryAttempts, logs
 * it, and on some rounds adds an event to DrEventLog.
 */
package app.usb

import android.os.SystemClock
import app.ble.GattClient
import app.tracking.DrEventLog
import app.log.Logger
import app.strings.StringDecoder.decode as XorBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class PollLoopAction(
    private val owner: BluetoothGpsConnection,
    private val channel: GattClient,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        var configReadAttempts = 0
        // The first wait is always 5 s, because the counter is still 0 at this point.
        if (!scope.isActive) return
        // Poll every 5 s for the first 12 attempts, then every 30 s
        delay(if (configReadAttempts < 12) 5_000L else 30_000L)
        while (true) {
            val currentDeviceId = owner.deviceInfo.serialNumber
            val newIdReceived =
                currentDeviceId != null && currentDeviceId.isNotBlank()
            if (!owner.connected || (owner.configured && newIdReceived)) break
            configReadAttempts++
            owner.retryAttempts = configReadAttempts
            // A read is sent only for what is still missing: the identity read while the serial is
            // null or blank, and the config read while the connection is unconfigured.
            if (!newIdReceived) {
                channel.readCharacteristic(
                    owner.SERVICE_UUID,
                    owner.READ_CHAR_UUID_1,
                )
            }
            if (!owner.configured) {
                channel.readCharacteristic(
                    owner.SERVICE_UUID,
                    owner.CONFIG_CHAR_UUID,
                )
            }

            Logger.error(XorBytes(-8854393437193518019L) + configReadAttempts)

            // An event is logged on rounds 1, 10, 20, 30 and so on. Its last field is whole
            // seconds since lastActivityTime, so 4,500 ms gives 4.
            if (configReadAttempts == 1 || configReadAttempts % 10 == 0) {
                DrEventLog.emitWithCap(
                    SystemClock.elapsedRealtime(),
                    XorBytes(-8854393608992209859L),
                    listOf(
                        XorBytes(-8854393682006653891L) to XorBytes(
                            -8854393694891555779L,
                        ),
                        XorBytes(
                            -8854393712071424963L,
                        ) to XorBytes(-8854393737841228739L),
                        XorBytes(-8854393763611032515L) to configReadAttempts,
                        XorBytes(
                            -8854393772200967107L,
                        ) to (
                            (
                                SystemClock.elapsedRealtime() - owner.lastActivityTime
                            ) / 1000
                        ),
                    ),
                )
            }
            if (!scope.isActive) break
            // Rounds 1 to 11 are followed by 5 s waits, and round 12 onward by 30 s waits.
            delay(if (configReadAttempts < 12) 5_000L else 30_000L)
        }
    }
}
