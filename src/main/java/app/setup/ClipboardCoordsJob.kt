package app.setup

import android.widget.Toast
import app.log.Logger
import app.strings.StringDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.velneno.hwgps.FindMeActivity

// Получает строку по запросу в фоновом диспетчере и показывает найденные в ней координаты.
class ClipboardCoordsJob(
    private val activity: FindMeActivity,
    private val query: String
) {

    suspend fun run() {
        try {
            // Any exception from fetching or parsing the clip lands in the catch block, which logs
            // it, shows a toast and closes the activity.
            val clip: String? = withContext(Dispatchers.IO, ReadClipboardBlock(query, null))
            val coords = clip?.let { activity.parseLatLngFromUri(it) }
            // A null clip and an unparseable clip end the same way: a short toast, then the
            // activity finishes. Only a parsed pair is shown.
            if (coords != null) {
                activity.showLocation(coords.first, coords.second)
            } else {
                Toast.makeText(
                    activity,
                    StringDecoder.decode(-8854704921106725827L),
                    Toast.LENGTH_SHORT
                ).show()
                activity.finish()
            }
        } catch (e: Exception) {
            Logger.i(e, StringDecoder.decode(-8854705092905417667L))
            Toast.makeText(
                activity,
                app.debuglog.Utils.appendDecodedAndError(-8854705268999076803L, StringBuilder(), e),
                Toast.LENGTH_SHORT
            ).show()
            activity.finish()
        }
    }
}
