package app.settings

import model.Category
import app.tracking.DownloadingState
import app.tracking.FirmwareUpdater

/** Progress of the app download (kind 4), handed to the update manager as a download event. */
class DispatchFunction(private val kind: Int) : (Int?) -> Unit {
    override fun invoke(percent: Int?) {
        FirmwareUpdater.dispatchEvent(Category.APP, DownloadingState(percent))
    }
}
