/*
 * Downloads a named asset into a cache file and passes its bytes to SaveIfEnabled on the main
 * thread. The URL comes from AddressResolver, and PendingUiStep(2) runs on the main thread before
 * the copy starts. A zero-byte result counts as a failure. Every exception is logged; when
 * owner.s() is true it is also reported with a hint signal and a long toast ending in the
 * exception message.
 */
package app.settings

import android.widget.Toast
import app.hints.HintController
import app.log.Logger
import app.strings.StringDecoder
import app.tracking.AddressResolver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfigFileLoader(
    private val owner: SettingsFragment,
    private val assetName: String
) {
    suspend fun run() {
        try {
            val resolvedUrl = AddressResolver.buildUrl(
                owner.N(),
                assetName
            )
            withContext(Dispatchers.Main) {
                PendingUiStep(2).run()
            }
            // The file name is fixed, so each run writes to the same cache file.
            val destFile = File(owner.M().getCacheDir(), StringDecoder.decode(-8855056421230230467L))
            val timeoutLogger = ProbeFailureLogger(3)
            SettingsFragment.copyToFile(resolvedUrl, destFile, timeoutLogger)
            val bytes = destFile.readBytes()
            // Throwing on an empty download routes it through the same catch path as a failed
            // copy, so nothing is saved.
            if (bytes.size == 0) {
                throw IllegalStateException(StringDecoder.decode(-8855056507129576387L))
            }
            withContext(Dispatchers.Main) {
                SaveIfEnabled(owner, bytes).run()
            }
        } catch (e: Exception) {
            Logger.instance.error(e, StringDecoder.decode(-8855056588733955011L))
            withContext(Dispatchers.Main) {
                if (owner.s()) {
                    try {
                        // Any error from the hint signal is swallowed so that the toast below is
                        // still shown.
                        HintController.signal(150L)
                    } catch (ignored: Throwable) {
                    }
                    Toast.makeText(owner.N(), StringDecoder.decode(-8854664041608002499L) + e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
