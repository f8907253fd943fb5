package app.settings

import org.velneno.hwgps.model.DeviceHttpResponse

/** Result from a device HTTP request */
data class DeviceHttpResult(val response: DeviceHttpResponse) : BluetoothActorException
