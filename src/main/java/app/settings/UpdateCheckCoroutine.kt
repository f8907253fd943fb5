/*
 * Asks the update API whether newer firmware exists for the device and updates the preference
 * button to match. It builds a request from the fragment's last firmware info and the app's
 * version code, then compares the remote and current firmware codes in the response. A newer
 * remote version starts a download and sets autoUpdate; otherwise the button is reset. Any error
 * clears autoUpdate, and the finally block runs one last UI update on the main thread.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.velneno.hwgps.fragments.button.CustomButtonPreference
import org.velneno.hwgps.model.DeviceHttpRequest
import app.network.ApiProvider
import app.setup.DeviceHelper
import app.tracking.AddressResolver
import app.strings.StringDecoder

internal suspend fun updateCheck(host: FirmwareSettingsFragment, preference: CustomButtonPreference) {
    try {
        // If the package info cannot be read, the version code is sent as null rather than failing
        // the check.
        val versionCode = try {
            host.requireContext().packageManager.getPackageInfo(host.requireContext().packageName, 0).versionCode
        } catch (_: Exception) {
            null
        }
        val serial = host.lastFirmwareInfo?.serialNumber
        val updateRequest = DeviceHttpRequest(
            StringDecoder.decode(-8854986928659381187L),
            serial,
            host.lastFirmwareInfo?.fwVersion?.code,
            versionCode,
            host.lastFirmwareInfo?.reboots,
            host.lastFirmwareInfo?.subscriptionEndDate,
            host.lastFirmwareInfo?.mgaDate,
            listOf(StringDecoder.decode(-8854986932954348483L))
        )
        val response = ApiProvider.api.checkForUpdate(updateRequest)
        val deviceData = DeviceHelper.handleDeviceResponse(response, serial)
        val remote = deviceData.fwVersion
        val current = host.lastFirmwareInfo?.fwVersion

        // If either version is unknown, nothing changes here. With a current code of 5, a remote
        // code of 5 resets the button and a remote code of 6 starts a download.
        if (remote != null && current != null) {
            if (remote.code <= current.code) {
                withContext(Dispatchers.Main) { PreferenceResetCoroutine(preference).invoke() }
            } else {
                val file = AddressResolver.buildUrl(host.requireContext(), remote.filename)
                host.resumeDownload(file)
                host.autoUpdate = true
                withContext(Dispatchers.Main) { PreferenceVersionUpdater(preference, remote).invoke() }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        host.autoUpdate = false
        withContext(Dispatchers.Main) { with(ButtonPreferenceLambda(preference)) { invoke() } }
    } finally {
        withContext(Dispatchers.Main) { with(PreferenceStateLambda(host, preference)) { invoke() } }
    }
}
