/*
 * Resets posted progress to 0 and re-enables the download control.
 */
package app.settings

import app.device.model.IntValue

fun cancel(fragment: FirmwareSettingsFragment) {
        fragment.viewModel.liveData.postValue(IntValue(0))
        fragment.setDownloadEnabled(true)
        return
    }
