package app.timing

import app.ble.GattClient
import app.log.Logger

/**
 * Posted when a BLE connect starts: if it runs, the connection was not made in time, so the
 * attempt is cancelled and reported as failed (status 62, failed to establish). [kind] and
 * [owner] tell the posting session apart; the session removes the task once it is connected.
 */
class ConnectTimeoutTask(val kind: Int, val gatt: GattClient, val owner: Any?) : Runnable {
    override fun run() {
        Logger.instance.warn("BLE connect to %s timed out", gatt.device.address)
        gatt.failConnect(62)
    }
}
