package app.tracking

import java.io.File

/**
 * The DR log's time window and file: named from the device clock until the time is confirmed.
 * SyncCompletionHandler clears both once it is, so the next log starts a window with real time.
 */
object LogPathResolver {
    /** The window the current log belongs to, and when it started. */
    class Window {
        @JvmField @Volatile var current: Any? = null
        @JvmField @Volatile var startedAt = 0L

        /** Starts a new window from now. */
        fun refresh() {
            startedAt = System.currentTimeMillis()
        }
    }

    @JvmField val window = Window()

    @JvmField @Volatile var drLogFile: File? = null
}
