/*
 * Keeps one lazily created log store and runs every operation on it under the store's own monitor,
 * so writes, unpinning, owner-wide deletion and send reservations never interleave. Until
 * initialize() runs, each call does nothing or returns false or null. A written file stays pinned,
 * which blocks sending and owner deletion, until removeFile() unpins it.
 */
package app.device

import android.content.Context
import app.buffer.ProviderFactory
import app.buffer.LogFormatter
import kotlinx.coroutines.coroutineScope
import java.io.File

object DiagLogs {

    @JvmStatic
    val instance: DiagLogs get() = this

    // Log file store; created by the first initialize() call.
    @JvmField
    @Volatile
    var store: LogFileManager? = null

    @Synchronized
    fun initialize(context: Context) {
        // Repeated calls keep the first store, and @Synchronized makes this check and the creation
        // below one atomic step.
        if (store != null) return
        val dir = File(context.filesDir, "dr_logs")
        store = LogFileManager(dir, ProviderFactory(1), LogFormatter(10))
    }

    @JvmStatic
    fun writeLog(file: File, content: String?): Boolean {
        val s = store ?: return false
        synchronized(s) {
            if (content == null || file.exists()) return false
            if (s.pinnedFiles.contains(file.absolutePath)) return false
            if (!s.canRecord(content)) return false
            // Content goes to the owner file derived from file, not to file itself, while the
            // existence check above is on file.
            val target = LogFileManager.ownerFileFor(file)
            target.writeText(content)
            s.ownerCache[file.absolutePath] = content
            s.unownedFiles.remove(file.absolutePath)
            s.pinnedFiles.add(file.absolutePath)
            return true
        }
    }

    @JvmStatic
    fun removeFile(file: File?) {
        val s = store ?: return
        synchronized(s) {
            if (file != null) s.pinnedFiles.remove(file.absolutePath)
            // Quota trimming runs even when file is null.
            s.trimToQuota()
        }
    }

    @JvmStatic
    fun deleteOwnedLogs(owner: String) {
        val s = store ?: return
        synchronized(s) {
            // When listFiles() returns null, for example for an unreadable directory, nothing is
            // deleted.
            val files = s.directory.listFiles() ?: return@synchronized
            val eligible = files.filter {
                LogFileManager.isLogFile(it) &&
                        s.readOwner(it) == owner &&
                        !s.pinnedFiles.contains(it.absolutePath)
            }
            for (f in eligible) s.deleteFile(f)
        }
    }

    // Reserves [file] while [block] runs with the file's owner and
    // releases it afterwards, also when [block] fails.
    suspend fun <R> sendLog(
        file: File,
        block: suspend (String) -> R
    ): R? {
        // A null result means the file was missing, pinned, already deferred or had no owner, but
        // null also comes back when block itself returns null.
        val s = store ?: return null
        // The lock covers only the checks and the deferred mark, so block runs outside it and
        // other store calls are not held up meanwhile.
        val owner = synchronized(s) {
            if (!file.exists() ||
                s.pinnedFiles.contains(file.absolutePath) ||
                s.deferredFiles.contains(file.absolutePath)
            ) return@synchronized null
            val owner = s.readOwner(file) ?: return@synchronized null
            s.deferredFiles.add(file.absolutePath)
            owner
        } ?: return null
        return try {
            val queue = DiagnosticsManager.operationQueue
            coroutineScope { queue.runOrthogonalOperation(owner) { block(owner) } }
        } finally {
            s.release(file)
        }
    }
}
