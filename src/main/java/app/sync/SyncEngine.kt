/*
 * Tries assist-data sources in list order and stops at the first that gives data or a definite
 * answer, reporting each attempt through onResult. For each source it reads the manifest, builds a
 * plan of which files to fetch, downloads them and logs an entry. Failures are turned into a tag
 * and either mark the run settled or let the loop move on. The returned settled flag tells the
 * caller whether some source answered or failed in a way that retrying will not fix.
 */
package app.sync

import app.device.AssistData
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException

object SyncEngine {

    /**
     * Skip reasons that, when every planned file is missing, send the loop on to the next source
     * instead of stopping.
     */
    private val ignoredStates = setOf("eph_stale", "eph_missing", "off_missing")

    internal suspend fun runSync(
        sources: List<AssistSource>,
        force: Boolean,
        tag: String?,
        now: Instant,
        today: LocalDate,
        nowMs: () -> Long,
        onResult: (AssistLogEntry) -> Unit,
    ): SyncOutcome {
        // Set once a source gave a definite answer or failed in a way that retrying will not fix.
        var settled = false
        // An empty list returns no data with settled still false.
        for (source in sources) {
            val start = nowMs()
            val labels = mutableListOf<String>()
            var manifestAge: Long? = null
            try {
                val manifest = source.prepare()
                // The manifest age is stored before the plan is built, so a later failure still
                // logs how old the manifest was.
                manifestAge = PlanUtils.ageMinutes(manifest, now)
                val bucket = PlanUtils.buildPlan(manifest, force, tag, now, today)
                // A label is added only when the plan names the file and the source returns bytes;
                // if the online and almanac files arrive but the offline one is null, the labels
                // are eph and alm.
                val onlineBytes = bucket.online?.let { file ->
                    source.file(file)?.also { labels += "eph" }
                }
                val offlineBytes = bucket.offline?.let { file ->
                    source.file(file)?.also { labels += "off" }
                }
                val almanacBytes = bucket.almanac?.let { file ->
                    source.file(file)?.also { labels += "alm" }
                }
                val allMissing = onlineBytes == null && offlineBytes == null && almanacBytes == null
                val data = AssistData(onlineBytes, offlineBytes, almanacBytes)
                // This is set before the missing-file check, so a source that falls through by
                // continue still counts as settled.
                settled = true
                onResult(
                    AssistLogEntry(
                        source.id, nowMs() - start,
                        if (allMissing) "none" else "ok",
                        labels, bucket.skipped, manifestAge, null,
                    )
                )
                if (!allMissing) return SyncOutcome(data, true, source.id)
                // All files missing. Ignored states: skip to fallback source.
                // Other states: stop.
                if (bucket.skipped.any { it in ignoredStates }) continue
                return SyncOutcome(null, true, source.id)
            } catch (failure: Exception) {
                // Coroutine cancellation is rethrown so it is not logged and treated as one source
                // failing; a source's own timeout counts as a source failure.
                if (failure is CancellationException &&
                    (failure !is TimeoutCancellationException || !currentCoroutineContext().isActive)) throw failure
                // The first matching branch wins, so a DiskAssistFailure is tagged integrity even
                // if it also matches a later branch.
                val tagText = when (failure) {
                    is DiskAssistFailure -> "integrity"
                    is TimeoutCancellationException -> "timeout"
                    is IOException -> "io:${failure.javaClass.simpleName.ifEmpty { "IOException" }}"
                    else -> "err:${failure.javaClass.simpleName.ifEmpty { "Exception" }}"
                }
                onResult(
                    AssistLogEntry(
                        source.id, nowMs() - start, tagText,
                        emptyList(), emptyList(), manifestAge,
                        source.describe(),
                    )
                )
                // The loop still moves on after this, so a later source can return data.
                if (failure is NonRetryableFailure || failure is DiskAssistFailure || !PlanUtils.isRetryable(failure)) {
                    settled = true
                }
                // Per-source failure: move to the next source.
            }
        }
        // Reached when no source returned; settled stays false only if every source failed
        // retryably.
        return SyncOutcome(null, settled, null)
    }

}
