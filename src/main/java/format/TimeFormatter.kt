package format

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats a wall-clock time in ms as local "HH:mm:ss"; [kind] is the merged-lambda number callers pass. */
class TimeFormatter(private val kind: Int) : (Long) -> String {
    override fun invoke(timeMs: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(timeMs))
}
