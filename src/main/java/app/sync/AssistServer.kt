package app.sync

import android.content.Context
import android.os.SystemClock
import app.tracking.AppContextHolder
import app.tracking.LocationTracker
import app.usb.AssistTrace
import app.setup.DeviceHelper
import app.usb.CheckForUpdateAction
import org.velneno.hwgps.model.DeviceHttpRequest
import org.velneno.hwgps.model.DeviceHttpResponse
import org.velneno.hwgps.service.MainService
import retrofit2.Response
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// Posts the device state to the server, or fetches assist data from the configured fallback
// sources and logs what it got.
internal object AssistServer {
    val sourceUrls = listOf("yos" to "https://storage.example/assist/assist")
    /**
     * One extra name follows the URL sources, because listSources adds one extra source after
     * them.
     */
    val sourceNames: List<String> = sourceUrls.map { (name, _) -> name } + "ydisk"

    // Each source's base URL is a setting ("assist_url_<name>") whose default is the URL above.
    fun fallbackSources(context: Context): List<AssistSource> = sourceUrls.map { (name, url) ->
        BaseUrlSource(name, DeviceHelper.getPrefString(context, "assist_url_$name", null)?.takeIf { it.isNotBlank() } ?: url)
    } + YandexSource()

    /** Posts the device state to the server's v1/device; the reply carries time, subscription and assist data. */
    suspend fun post(context: Context, request: DeviceHttpRequest): Response<DeviceHttpResponse> =
        CheckForUpdateAction(request)()

    // Times the reserve and logs the result to the SYNC console.
    suspend fun fetchFallback(
        deleteFiles: Boolean,
        sourceSettings: String?,
        assistTrace: AssistTrace,
        sources: List<AssistSource>,
    ): ReserveResult {
        val startedAt = SystemClock.elapsedRealtime()
        // This is read once before the sync, and every source event is traced with this value; it
        // is null without a MainService instance.
        val settings = MainService.instance?.sourceType

        // Current instant and UTC date of this reserve.
        val result = SyncEngine.runSync(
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

/** A fallback source's address from the settings, else its default. */
internal fun assistSetting(key: String, default: String): String {
    val context = AppContextHolder.context ?: return default
    return DeviceHelper.getPrefString(context, key, null)?.takeIf { it.isNotBlank() } ?: default
}
