/*
 * Holds saved state for a suspended FirmwareUpdater.sendDeviceRequest call. invokeSuspend stores
 * the resumed result and sets the sign bit of flags. It then re-enters sendDeviceRequest with a
 * null context and request, passing itself.
 */
package app.tracking

import android.content.Context
import org.velneno.hwgps.model.DeviceHttpRequest

class DeviceRequestContinuation(
    val owner: FirmwareUpdater
) {
    var context: Context? = null
    var request: DeviceHttpRequest? = null
    var savedCount = 0
    var result: Any? = null
    var flags = 0
    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.flags = this.flags or Int.MIN_VALUE
        return FirmwareUpdater.sendDeviceRequest(owner, null, null, this)
    }
}
