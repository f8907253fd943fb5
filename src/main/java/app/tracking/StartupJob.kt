/*
 * Runs startup by passing the version, device configuration, power-save exemption flag and
 * reporter to the firmware updater, which downloads and installs.
 */
package app.tracking

import android.content.Context
import app.device.model.DeviceConfiguration
import app.settings.SettingsActionHandler
import org.velneno.hwgps.model.Version

suspend fun runStartupJob(context: Context, version: Version, config: DeviceConfiguration, powerSaveExemptSynced: Boolean, reporter: SettingsActionHandler) {
    FirmwareUpdater.downloadAndInstall(context, version, config, powerSaveExemptSynced, reporter)
}
