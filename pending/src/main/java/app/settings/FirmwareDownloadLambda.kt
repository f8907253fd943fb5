package app.settings

import app.tracking.AddressResolver
import app.core.AvailableResult
import app.core.Category
import app.core.ErrorEvent
import app.tracking.FirmwareUpdater
import app.tracking.LogDoneEvent
import app.tracking.LogTimeEvent
import app.core.StartEvent
import app.strings.StringDecoder
import java.io.File
import kotlinx.coroutines.CoroutineScope

class FirmwareDownloadLambda(val fragment: SettingsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Returns silently unless the status is an AvailableResult with a target version.
            val firmwareUpdateResult = FirmwareUpdater.getState().status as? AvailableResult ?: return
            val targetVersion = firmwareUpdateResult.targetVersion ?: return
            val firmwareType = Category.APP
            // Events are sent in order: LogTimeEvent, StartEvent, LogDoneEvent. A failure sends
            // ErrorEvent and shows a long toast instead.
            FirmwareUpdater.dispatchEvent(firmwareType, LogTimeEvent)
            val url = AddressResolver.buildUrl(this.fragment.requireContext(), targetVersion.filename)
            FirmwareUpdater.dispatchEvent(firmwareType, StartEvent(null))
            val downloadProgressListener = DispatchFunction(4)
            // The download goes into a fixed-named file in cacheDir, and that cached file is then
            // shared.
            val backgroundDispatcherJob = File(this.fragment.requireActivity().cacheDir, StringDecoder.decode(-8855094513295178691L))
            SettingsFragment.copyToFile(url, backgroundDispatcherJob, downloadProgressListener)
            FirmwareUpdater.dispatchEvent(firmwareType, LogDoneEvent)
            val context = this.fragment.requireContext()
            this.fragment.shareCacheFile(context, StringDecoder.decode(-8855094912727137219L))
        } catch (e: Exception) {
            e.printStackTrace()
            FirmwareUpdater.dispatchEvent(Category.APP, ErrorEvent(e.message))
            android.widget.Toast.makeText(this.fragment.requireContext(), app.debuglog.Utils.appendDecodedAndError(-8854968236961708995L, StringBuilder(), e), android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
