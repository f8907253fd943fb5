/*
 * Downloads the app update found by FirmwareUpdater's app check into the cache directory, then has
 * the fragment share the cached file. Each stage is reported as an event under the APP category.
 * Any exception in the sequence becomes an ErrorEvent and a toast, so callers see no exception.
 */
package app.settings

import app.tracking.AddressResolver
import model.Category
import app.tracking.DownloadingState
import model.ErrorEvent
import app.tracking.FirmwareUpdater
import app.tracking.PreparingEvent
import model.StartEvent
import app.tracking.UpdateAvailable
import app.strings.StringDecoder
import java.io.File
import kotlinx.coroutines.CoroutineScope

class FirmwareDownloadLambda(val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Returns silently unless the app check found an update with a target version.
            val firmwareUpdateResult = FirmwareUpdater.getState().appCheck as? UpdateAvailable ?: return
            // An update result without a target returns here before any event is dispatched.
            val targetVersion = firmwareUpdateResult.available ?: return
            val firmwareType = Category.APP
            // Events are sent in order: PreparingEvent, DownloadingState, StartEvent. A failure sends
            // ErrorEvent and shows a long toast instead.
            FirmwareUpdater.dispatchEvent(firmwareType, PreparingEvent)
            // The download address is derived from the target's filename and the fragment's
            // context.
            val url = AddressResolver.buildUrl(this.fragment.requireContext(), targetVersion.filename)
            FirmwareUpdater.dispatchEvent(firmwareType, DownloadingState(null))
            // Receives download progress from copyToFile.
            val downloadProgressListener = DispatchFunction(4)
            // The file name is fixed, so every run targets the same path in cacheDir.
            val backgroundDispatcherJob = File(this.fragment.M().cacheDir, StringDecoder.decode(-8855094513295178691L))
            SettingsFragment.copyToFile(url, backgroundDispatcherJob, downloadProgressListener)
            // Reached only if copyToFile returned without throwing.
            FirmwareUpdater.dispatchEvent(firmwareType, StartEvent)
            val context = this.fragment.N()
            this.fragment.shareCacheFile(context, StringDecoder.decode(-8855094912727137219L))
        } catch (e: Exception) {
            e.printStackTrace()
            // e.message may be null and is passed through unchanged.
            FirmwareUpdater.dispatchEvent(Category.APP, ErrorEvent(e.message))
            // The toast text is a decoded prefix with the exception appended.
            android.widget.Toast.makeText(this.fragment.requireContext(), app.debuglog.Utils.appendDecodedAndError(-8854968236961708995L, StringBuilder(), e), android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
