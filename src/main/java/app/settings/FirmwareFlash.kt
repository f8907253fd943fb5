package app.settings

import app.gnss.GnssViewModel
import app.tracking.AppContextHolder
import app.tracking.FirmwareDownloader
import app.tracking.FirmwareUpdater
import app.tracking.SampleListener
import app.tracking.UpdateAvailable
import app.tracking.UpdatesSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import model.Category
import model.EmptyTrigger
import model.ErrorEvent
import org.velneno.hwgps.model.Version
import java.io.File

/**
 * The firmware flash the status page follows (SummaryFragment.observeState): Ready once the update
 * check offers a firmware, FlashNeeded when [startDownload] has fetched it (FirmwareDownloader), Done
 * when the module confirmed the new version.
 */
object FirmwareFlash : SampleListener {
    val uiState = MutableStateFlow<FlashUiState>(FlashUiState.Idle)

    @Volatile private var offered: Version? = null

    init {
        FirmwareUpdater.addListener(this)
    }

    override fun onSample(snapshot: UpdatesSnapshot) {
        val offer = (snapshot.firmwareCheck as? UpdateAvailable)?.available
        if (offer != null && uiState.value == FlashUiState.Idle) {
            offered = offer
            uiState.value = FlashUiState.Ready
        } else if (snapshot.firmwarePhase == EmptyTrigger && uiState.value is FlashUiState.FlashNeeded) {
            uiState.value = FlashUiState.Done(true, offered?.version.orEmpty())
        }
    }

    /** Downloads the offered firmware into the cache folder. */
    fun startDownload() {
        val version = offered ?: return
        val context = AppContextHolder.context ?: return
        FirmwareUpdater.ioScope.launch {
            val file = File(context.cacheDir, version.filename.substringAfterLast('/'))
            try {
                FirmwareDownloader(file, version.filename)()
                uiState.value = FlashUiState.FlashNeeded(version.version, file.length())
            } catch (e: Exception) {
                FirmwareUpdater.dispatchEvent(Category.FIRMWARE, ErrorEvent(e.message))
                uiState.value = FlashUiState.Idle
            }
        }
    }
}

/** The flash state, as the status page reads it from its view model. */
val GnssViewModel.uiState: StateFlow<FlashUiState> get() = FirmwareFlash.uiState

fun GnssViewModel.startDownload() = FirmwareFlash.startDownload()
