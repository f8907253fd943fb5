/*
 * Logs a decoded message, then sends Unit on the service's command channel, which may suspend.
 */
package app.usb

import app.strings.StringDecoder
import app.log.Logger

class SignalSendCoroutine(val service: BluetoothGpsConnection) {
    suspend fun run() {
        Logger.instance.info(StringDecoder.decode(-8854394661259197379L))
        service.commandChannel.send(Unit)
    }
}
