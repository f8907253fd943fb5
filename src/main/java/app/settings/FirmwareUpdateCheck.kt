package app.settings

import app.log.Logger
import app.network.ApiProvider
import app.setup.DeviceHelper
import app.strings.StringDecoder.decode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.velneno.hwgps.model.DeviceHttpRequest

/**
 * Asks the server for an update and hands the reported firmware version,
 * or the error, to the fragment on the main dispatcher.
 */
class FirmwareUpdateCheck
    ( private val owner: SettingsFragment
        ) {

    suspend fun check() {
        try {
            var versionCode: Int? = null
            try {
                val pInfo = owner.N().packageManager.getPackageInfo(owner.N().packageName, 0)
                versionCode = pInfo.versionCode
            } catch (_: Exception) {}
            val request = DeviceHttpRequest(
                decode(-8855062232320981955L),
                null,
                null,
                versionCode,
                null,
                null,
                null,
                listOf(decode(-8855062202256210883L))
            )
            val response = ApiProvider.api.checkForUpdate(request)
            val info = DeviceHelper.handleDeviceResponse(response, request.serial)
            // Success and failure both reach the fragment on the main dispatcher.
            withContext(Dispatchers.Main) {
                with(app.settings.ConfigSendLambda(owner, info.fwVersion)) { invoke() }
            }
        } catch (e: Exception) {
            Logger.instance.logError(e, decode(-8855062236615949251L))
            withContext(Dispatchers.Main) { with(app.settings.ErrorToastLambda(owner, e)) { invoke() } }
        }
    }
}
