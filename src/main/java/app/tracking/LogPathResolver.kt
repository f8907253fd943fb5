package app.tracking

import app.sources.Window2
import java.io.File

/**
 * The DR log's time window and file: named from the device clock until the time is confirmed.
 * SyncCompletionHandler clears both once it is, so the next log starts a window with real time.
 */
object LogPathResolver {
    /** The window the current log belongs to: when it started (startMs, sinceMs) and its statistics. */
    @JvmField val window = Window2()

    @JvmField @Volatile var drLogFile: File? = null
}
