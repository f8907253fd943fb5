package app.settings

import android.widget.Toast
import app.device.model.CommandType2
import app.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** VersionTask's other mode: downloads the firmware [filename] and sends it to the module (OTA). */
class FlashFileBlock(
    private val fragment: SettingsFragment,
    private val filename: String,
    unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val target = File(fragment.requireContext().cacheDir, File(filename).name)
            firmwareDownload(filename, target) { percent -> if (percent != null) Logger.d("firmware download $percent%") }
            val bytes = target.readBytes()
            withContext(Dispatchers.Main) {
                fragment.uploadFirmware(bytes, CommandType2.OTA_REQUEST, CommandType2.OTA_DONE)
            }
        } catch (e: Exception) {
            Logger.error(e, "firmware flash failed")
            withContext(Dispatchers.Main) {
                if (fragment.isAdded) Toast.makeText(fragment.requireContext(), e.message ?: e.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }
}
