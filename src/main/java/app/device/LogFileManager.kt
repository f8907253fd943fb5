/*
 * Keeps an app-private log directory within a 50 MiB total. Construction creates the directory,
 * loads each log file's owner into the caches and trims once. The owner comes from a sidecar
 * "<name>.owner" file, and both found owners and missing ones are cached. Pinned paths are never
 * deleted. Deferred paths are skipped only by trimming, until release removes them from the set
 * and trims again. The public methods are @Synchronized on the instance.
 */
package app.device

import app.buffer.LogFormatter
import app.buffer.ProviderFactory
import java.io.File
import java.io.IOException

/**
 * Owns the app-private log directory, the recorded owner of each log file and
 * the pin/defer bookkeeping used when trimming the directory to its size quota.
 */
class LogFileManager(
    val directory: File,
    currentOwner: ProviderFactory,
    val canRecord: LogFormatter
) {

    /**
     * Holds absolute paths, and deleteFile refuses these paths.
     */
    val pinnedFiles = mutableSetOf<String>()

    /**
     * Holds absolute paths that trimming skips. deleteFile still deletes them.
     */
    final val deferredFiles = mutableSetOf<String>()
    val ownerCache = mutableMapOf<String, String>()
    /**
     * Remembers files with no owner. Only deleteFile clears an entry.
     */
    val unownedFiles = mutableSetOf<String>()

    init {
        directory.mkdirs()
        // listFiles returns null for an unreadable directory, and then the warm-up is skipped.
        directory.listFiles()?.filter { isLogFile(it) }?.forEach { readOwner(it) }
        trimToQuota()
    }

    @Synchronized
    fun trimToQuota() {
        val files = directory.listFiles()?.filter { isLogFile(it) }
            ?: return
        // Files are deleted in SampleComparator(0) order until the total is at or below the quota.
        // For example, 60 MiB total with two 6 MiB unprotected files first: 54 MiB, then 48 MiB,
        // then stop. A failed delete leaves the total unchanged.
        var total = files.sumOf { it.length() }
        for (file in files.sortedWith(SampleComparator(0))) {
            // Quota for all log files together: 50 MiB.
            if (total <= 52428800L) break
            if (file.absolutePath in pinnedFiles || file.absolutePath in deferredFiles) continue
            val size = file.length()
            if (deleteFile(file)) {
                total -= size
            }
        }
    }

    @Synchronized
    fun release(file: File) {
        deferredFiles.remove(file.absolutePath)
        trimToQuota()
    }

    @Synchronized
    fun deleteFile(file: File): Boolean {
        if (file.absolutePath in pinnedFiles) return false
        // A file that is already gone counts as deleted. The sidecar's own delete result is
        // ignored.
        if (file.exists() && !file.delete()) return false
        ownerFileFor(file).delete()
        ownerCache.remove(file.absolutePath)
        unownedFiles.remove(file.absolutePath)
        return true
    }

    @Synchronized
    fun readOwner(file: File): String? {
        ownerCache[file.absolutePath]?.let { return it }
        if (file.absolutePath in unownedFiles) return null

        val owner = try {
            // A missing, blank or unreadable sidecar gives null, which is then cached in
            // unownedFiles.
            ownerFileFor(file).takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }
        } catch (_: IOException) {
            null
        }

        if (owner != null) {
            ownerCache[file.absolutePath] = owner
        } else {
            unownedFiles += file.absolutePath
        }
        return owner
    }

    companion object {
    /**
     * For example, "dr_run.csv" matches and "trust_log_a.log" does not. Sidecar files never match
     * because their extension is "owner".
     */
    fun isLogFile(file: File): Boolean = file.extension in listOf("txt", "csv") &&
        (file.name.contains("trust_log_") || file.name.contains("dr_"))

    fun ownerFileFor(file: File): File = File(file.parentFile, "${file.name}.owner")
    }
}
