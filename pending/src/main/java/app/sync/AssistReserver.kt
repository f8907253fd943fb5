package app.sync

import android.content.Context
import android.os.SystemClock
import app.tracking.LocationTracker
import app.usb.AssistTrace
import org.velneno.hwgps.service.MainService
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// Fetches assist data from the configured sources and logs what it got.
internal object AssistReserver {
    val sourceUrls = listOf("yos" to "https://storage.example/assist/assist")
    /**
     * One extra name follows the URL sources, because listSources adds one extra source after
     * them.
     */
    val sourceNames: List<String> = sourceUrls.map { (name, _) -> name } + "ydisk"

    fun listSources(context: Context): List<AssistSource> = sourceUrls.map { (name, url) ->
        BaseUrlSource(name, url)
    } + YandexSource()

    // Times the reserve and logs the result to the SYNC console.
    suspend fun reserve(
        deleteFiles: Boolean,
        sourceSettings: String,
        assistTrace: AssistTrace,
        sources: List<AssistSource>,
    ): ReserveResult {
        val startedAt = SystemClock.elapsedRealtime()
        // This is read once before the sync, and every source event is traced with this value; it
        // is null without a MainService instance.
        val settings = MainService.instance?.settingsRepository?.selectedMode

        // Current instant and UTC date of this reserve.
        val result = AssistSync.runSync(
            sources,
            deleteFiles,
            sourceSettings,
            Instant.now(),
            LocalDate.now(ZoneOffset.UTC),
            SystemClock::elapsedRealtime,
            { event -> assistTrace.sourceEvent(event, settings) },
        )
        val reserveDuration = SystemClock.elapsedRealtime() - startedAt
        // A null source is logged as a failure whatever assist holds; otherwise parts reads like
        // "got=eph+alm", or "-" when empty.
        val text = if (result.source == null) {
            "assist reserve failed took=${reserveDuration}ms"
        } else {
            val parts = listOfNotNull(
                "eph".takeIf { result.assist?.ephemeris != null },
                "off".takeIf { result.assist?.offline != null },
                "alm".takeIf { result.assist?.almanac != null },
            ).joinToString("+").ifEmpty { "-" }
            "assist reserve took=${reserveDuration}ms got=$parts"
        }
        LocationTracker.instance.logMessage("SYNC", text)

        // The source is not carried into ReserveResult, only assist and report.
        return ReserveResult(result.assist, result.report)
    }
}
