/*
 * Turns update, sync and connection state objects into user-facing text, diagnostics values and an
 * update card model, and parses phone location JSON into PhoneEvidence. It also builds Bundles,
 * reads ARP rows, picks a camera, and wraps Android drawable, font-file and file-mapping calls.
 * buildUpdateModel is the largest path: it tries the app phase, the firmware phase, running
 * checks, failures, offers and up-to-date states in that order, calling canRetry,
 * buildFailureMessage, describeUpdateError, isTerminalPhase and checkStateKnown along the way.
 * JSON flows from parseFusedSnapshot to parseSnapshot to parseLocation, reading every field
 * through the opt…OrNull extensions, and neighbor lookup flows from lookupMacAddress to
 * findArpEntry to describeNeighbor. The only mutable shared state is the four layout-direction
 * reflection cache fields, which setLayoutDirection2 and getLayoutDirection2 write.
 */
package app.status

import android.app.AppOpsManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.InsetDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.os.Process
import android.os.StrictMode
import android.util.Log
import android.util.Size
import android.util.SizeF
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import app.setup.DeviceHelper
import app.settings.DiagnosticsValue
import app.compass.PhoneDevice
import app.compass.PhoneEvidence
import app.compass.PhoneGpsSky
import app.compass.ProviderFix
import format.TimeFormatter
import app.device.model.ConnectionState
import app.device.model.ConnectionState2
import app.device.model.DeviceConfiguration
import app.device.model.SyncedStatus
import app.device.model.IdleStatus
import app.device.model.NeverChecked
import app.device.model.SyncReason
import app.device.model.TimedFlagStatus
import app.device.model.TimedStatus
import app.log.Logger
import app.tracking.CardUpdatePresentation
import model.Category
import model.CellTypeKey
import app.tracking.CheckingState
import model.DeviceNotRegistered
import model.DiagnosticsNotAllowed
import app.tracking.DownloadingState
import model.EmptyTrigger
import model.ErrorEvent
import model.ErrorReason
import app.tracking.ErrorState
import model.Event
import model.FileNotFound
import app.tracking.FirmwareRequest
import model.IdleResult
import model.IndeterminateProgress
import app.tracking.NetworkEntry
import model.NoInternet
import model.NoModuleSerial
import model.NoOpEvent
import model.NoProgress
import model.PercentProgress
import model.SendFailed
import model.ServerErrorResult
import model.StartEvent
import app.tracking.PreparingEvent
import app.tracking.Tone
import model.UnknownResult
import app.tracking.UpToDateState
import model.UpdateAction
import app.tracking.UpdateAvailable
import app.tracking.UpdateCardModel
import model.UpdateResult
import app.tracking.UpdatesSnapshot
import model.UploadResult
import app.tracking.WaitingState
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import kotlin.NoWhenBranchMatchedException
import kotlin.math.abs
import kotlin.math.sqrt
import org.velneno.hwgps.model.Version
import org.json.JSONObject

/**
 * Besides holding the helpers, this type is the parameter type of syncStatus, shouldRefresh and
 * isStale. Their when expressions accept NeverChecked, TimedStatus, SyncedStatus, TimedFlagStatus
 * and IdleStatus and throw NoWhenBranchMatchedException for any other subtype.
 */
abstract class StatusUtils {

    constructor(marker: Int)

    companion object {

        // Number of distinct temp-file names createTempFontFile tries before it gives up and
        // returns null.
        private const val TEMP_FILE_RETRY_COUNT = 100

        // Reflection cache for setLayoutDirection2: the method stays null after a failed lookup,
        // and once the flag is set the lookup is never repeated, so a failed lookup lasts for the
        // life of the process.
        @JvmField
        var setLayoutDirectionMethod: Method? = null

        @JvmField
        var setLayoutDirectionLookedUp: Boolean = false

        // Same caching scheme, used by getLayoutDirection2.
        @JvmField
        var getLayoutDirectionMethod: Method? = null

        @JvmField
        var getLayoutDirectionLookedUp: Boolean = false

        // Removes every preference whose key starts with debugOnly_, at any depth. Matches are
        // collected first and removed after the loop, because removing inside the index loop would
        // shift later indexes and skip entries. A group whose own key matches is removed whole
        // without being searched, and a null key never matches.
        @JvmStatic
        fun removeDebugOnlyPreferences(group: PreferenceGroup) {
            val toRemove = ArrayList<Preference>()
            val count = group.preferenceCount
            for (i in 0 until count) {
                val pref = group.getPreference(i)
                val key = pref.key
                if (key != null && key.startsWith("debugOnly_")) {
                    toRemove.add(pref)
                } else if (pref is PreferenceGroup) {
                    removeDebugOnlyPreferences(pref)
                }
            }
            for (pref in toRemove) {
                group.removePreference(pref)
            }
        }

        // Reduces an updates snapshot to one diagnostics value, testing in this order: an active
        // transfer or running check, both offers, an app offer, a firmware offer, no errors, and
        // finally errors.
        @JvmStatic
        fun updatesStatus(snapshot: UpdatesSnapshot): DiagnosticsValue {
            val appCheck = snapshot.appCheck
            val firmwareCheck = snapshot.firmwareCheck
            val appOffer = appCheck as? UpdateAvailable
            val firmwareOffer = firmwareCheck as? UpdateAvailable
            // Activity outranks everything else, so an available update is not reported while
            // either side is transferring or checking.
            if (isActiveTransfer(snapshot.appPhase) || isActiveTransfer(snapshot.firmwarePhase) ||
                appCheck == CheckingState || firmwareCheck == CheckingState
            ) {
                return DiagnosticsValue("Проверка...", Tone.SECONDARY)
            }
            if (appOffer != null && firmwareOffer != null) {
                return DiagnosticsValue("SW + FW доступны", Tone.PRIMARY)
            }
            if (appOffer != null) {
                // The offer's installed version is preferred, with the snapshot's installed
                // version as fallback. When both are null the text leaves out the source, giving
                // "SW → 1.3" instead of "SW 1.2 → 1.3".
                val fromVersion = appOffer.installed.version ?: snapshot.installedVersion?.version
                val toVersion = appOffer.available.version
                val text = fromVersion?.let { "SW $it → $toVersion" } ?: "SW → $toVersion"
                return DiagnosticsValue(text, Tone.PRIMARY)
            }
            if (firmwareOffer != null) {
                val fromCode = firmwareOffer.installed.code
                val toCode = firmwareOffer.available.code
                return DiagnosticsValue("FW $fromCode → $toCode", Tone.PRIMARY)
            }
            if (appCheck !is ErrorState && firmwareCheck !is ErrorState) {
                // Reports no updates only when the app is up to date and the firmware is up to
                // date or unknown. Any other error-free mix, such as an idle check, shows a dash.
                if (appCheck == UpToDateState && (firmwareCheck == UpToDateState || firmwareCheck == UnknownResult)) {
                    return DiagnosticsValue("Нет обновлений", Tone.DEFAULT)
                }
                return DiagnosticsValue("—", Tone.DEFAULT)
            }
            val appError = appCheck as? ErrorState
            // The app error's reason is logged when there is one, otherwise the firmware's; the
            // displayed text is the same either way.
            val reason = if (appError != null) appError.reason else (firmwareCheck as? ErrorState)?.reason
            Logger.log("diag: updates check failed: $reason")
            return DiagnosticsValue("Не проверены", Tone.DEFAULT)
        }

        // Builds a base value from the sync state, then replaces it with information from the
        // updates snapshot when that information is newer than the sync state's own timestamp.
        @JvmStatic
        fun syncStatus(state: StatusUtils, updates: UpdatesSnapshot, bound: Boolean?): DiagnosticsValue {
            @Suppress("UNCHECKED_CAST")
            val formatTime = TimeFormatter(16) as (Long) -> String
            val base = when (state) {
                NeverChecked -> DiagnosticsValue("Не проверялся", Tone.DEFAULT)
                is TimedStatus -> DiagnosticsValue("Проверка...", Tone.SECONDARY)
                is SyncedStatus -> if (bound == false) {
                    // Only an explicit false counts as unbound; a null bound is shown like a bound
                    // device.
                    DiagnosticsValue("Не привязан", Tone.ERROR)
                } else {
                    DiagnosticsValue("OK " + formatTime(state.checkedAt), Tone.DEFAULT)
                }
                is IdleStatus -> DiagnosticsValue("Нет сети " + formatTime(state.failedAt), Tone.ERROR)
                is TimedFlagStatus -> {
                    // Within a timed failure, the fallback flag wins over the reason. A network
                    // failure while disconnected is secondary, while a connected network failure
                    // and every other reason are errors.
                    val failedAt = state.failedAt
                    if (state.fallback) {
                        DiagnosticsValue("Резерв " + formatTime(failedAt), Tone.SECONDARY)
                    } else if (state.reason == SyncReason.NETWORK && !state.connected) {
                        DiagnosticsValue("Нет связи " + formatTime(failedAt), Tone.SECONDARY)
                    } else if (state.reason == SyncReason.NETWORK) {
                        DiagnosticsValue("Нет данных " + formatTime(failedAt), Tone.ERROR)
                    } else {
                        DiagnosticsValue("Ошибка " + formatTime(failedAt), Tone.ERROR)
                    }
                }
                else -> throw NoWhenBranchMatchedException()
            }
            val lastCheckedAt = updates.lastCheckedAt
            var lastErrorAt = updates.lastErrorAt
            // Only a network error newer than the last successful check counts.
            if (lastErrorAt != null) {
                // Example: lastErrorAt 500 with lastCheckedAt 700 is dropped, since a later check
                // succeeded; an error whose reason is not NETWORK is dropped whatever its time.
                if (updates.lastErrorReason != ErrorReason.NETWORK ||
                    lastCheckedAt != null && lastErrorAt <= lastCheckedAt
                ) {
                    lastErrorAt = null
                }
            }
            if (state is TimedFlagStatus) {
                // A network failure shown as fallback or disconnected becomes OK when a later
                // updates check succeeded and no fresh network error remains. For example,
                // failedAt 1000, lastCheckedAt 2000 and no error give OK with the time of 2000.
                if (state.reason == SyncReason.NETWORK && (state.fallback || !state.connected) &&
                    lastCheckedAt != null && lastCheckedAt > state.failedAt && lastErrorAt == null
                ) {
                    return DiagnosticsValue("OK " + formatTime(lastCheckedAt), Tone.DEFAULT)
                }
            } else if (state is SyncedStatus && bound != false && lastErrorAt != null && lastErrorAt > state.checkedAt) {
                return DiagnosticsValue("Нет связи " + formatTime(lastErrorAt), Tone.SECONDARY)
            }
            return base
        }

        // Returns the index of the camera to open, or -1 when there are no cameras or the explicit
        // id is out of range.
        @JvmStatic
        fun findCameraId(requestedId: Int): Int {
            val numberOfCameras = Camera.getNumberOfCameras()
            if (numberOfCameras == 0) {
                Log.w("a.a", "No cameras!")
                return -1
            }
            var cameraId = requestedId
            val explicitRequest = cameraId >= 0
            if (!explicitRequest) {
                // Without an explicit id, take the first back-facing camera.
                cameraId = 0
                // Example: with two cameras that both face front and requestedId -1, this loop
                // ends with cameraId 2, and the fallback below then returns 0, the first camera.
                while (cameraId < numberOfCameras) {
                    val info = Camera.CameraInfo()
                    Camera.getCameraInfo(cameraId, info)
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break
                    }
                    cameraId++
                }
            }
            if (cameraId < numberOfCameras) {
                return cameraId
            }
            // An explicit id at or beyond the camera count fails with -1, while a search that
            // found no back camera falls back to camera 0.
            return if (explicitRequest) -1 else 0
        }

        // Blank input gives null, and so does any exception while building or parsing the JSON,
        // because runCatching swallows it.
        @JvmStatic
        fun parseFusedSnapshot(json: String): PhoneEvidence? {
            val trimmed = json.trim()
            if (trimmed.isEmpty()) return null
            return runCatching { parseSnapshot(JSONObject(trimmed)) }.getOrNull()
        }

        @JvmStatic
        fun parseSnapshot(json: JSONObject): PhoneEvidence {
            // fused stays null when the key is absent or JSON null, whereas gps and network always
            // get a ProviderFix, an unavailable one when the key is missing.
            val fused = if (json.has("fused") && json.opt("fused") != null && json.opt("fused") != JSONObject.NULL) {
                parseLocation(json.optJSONObject("fused"))
            } else {
                null
            }
            // device is null when its key is missing or not an object. Each inner field is null
            // when absent, and sdk is read as a long and narrowed with toInt.
            val device = json.optJSONObject("device")?.let { d ->
                PhoneDevice(
                    model = d.optStringOrNull("model"),
                    sdk = d.optLongOrNull("sdk")?.toInt(),
                    app = d.optStringOrNull("app"),
                    gnssHw = d.optStringOrNull("gnssHw"),
                    l5 = d.optBooleanOrNull("l5"),
                    agc = d.optBooleanOrNull("agc"),
                    fused = d.optBooleanOrNull("fused"),
                )
            }
            // Defaults apply when keys are missing: version 0, available false and an empty status
            // string.
            return PhoneEvidence(
                version = json.optInt("version", 0),
                available = json.optBoolean("available", false),
                capturedAtUnixMs = json.optLongOrNull("capturedAtUnixMs"),
                ageMs = json.optLongOrNull("ageMs"),
                status = json.optString("status", ""),
                gps = parseLocation(json.optJSONObject("gps")),
                network = parseLocation(json.optJSONObject("network")),
                fused = fused,
                phoneNowUnixMs = json.optLongOrNull("phoneNowUnixMs"),
                device = device,
                gpsHistory = json.optJSONArray("gpsHistory")?.let { array ->
                    buildList {
                        // Entries that are not objects are skipped and unavailable fixes are
                        // filtered out afterwards, so the list can come back empty. It is null
                        // only when gpsHistory is missing or not an array.
                        for (i in 0 until array.length()) {
                            array.optJSONObject(i)?.let { add(parseLocation(it)) }
                        }
                    }.filter { it.available }
                },
                cursor = json.optLongOrNull("cursor"),
            )
        }

        @JvmStatic
        fun parseLocation(json: JSONObject?): ProviderFix {
            // A missing object and an object without available true both produce a fix with only
            // available = false, leaving every other field at ProviderFix's defaults.
            if (json == null) return ProviderFix(available = false)
            if (!json.optBoolean("available", false)) return ProviderFix(available = false)
            return ProviderFix(
                available = true,
                lat = json.optDoubleOrNull("lat"),
                lon = json.optDoubleOrNull("lon"),
                horizontalAccuracyM = json.optDoubleOrNull("horizontalAccuracyM"),
                capturedAtUnixMs = json.optLongOrNull("capturedAtUnixMs"),
                ageMs = json.optLongOrNull("ageMs"),
                isMock = json.optBooleanOrNull("isMock"),
                hasSpeed = json.optBooleanOrNull("hasSpeed"),
                speedMps = json.optDoubleOrNull("speedMps"),
                speedAccuracyMps = json.optDoubleOrNull("speedAccuracyMps"),
                hasBearing = json.optBooleanOrNull("hasBearing"),
                bearingDeg = json.optDoubleOrNull("bearingDeg"),
                bearingAccuracyDeg = json.optDoubleOrNull("bearingAccuracyDeg"),
                sourceHints = json.optJSONArray("sourceHints")?.let { array ->
                    if (array.length() == 0) {
                        // An empty array becomes null rather than an empty list. In a non-empty
                        // array, empty strings are dropped, and if none remain the result is also
                        // null.
                        null
                    } else {
                        mutableListOf<String>().apply {
                            for (i in 0 until array.length()) {
                                array.optString(i).takeIf { it.isNotEmpty() }?.let { add(it) }
                            }
                        }.takeIf { it.isNotEmpty() }
                    }
                },
                sky = json.optJSONObject("sky")?.let { s ->
                    PhoneGpsSky(
                        used = s.optLongOrNull("used")?.toInt(),
                        visible = s.optLongOrNull("visible")?.toInt(),
                        constellations = s.optStringOrNull("const"),
                        l5Used = s.optLongOrNull("l5Used")?.toInt(),
                        cn0MeanL1 = s.optDoubleOrNull("cn0MeanL1"),
                        cn0SdL1 = s.optDoubleOrNull("cn0SdL1"),
                        agcDb = s.optDoubleOrNull("agcDb"),
                    )
                },
            )
        }

        // Combinatorial value of a sequence of element widths.
        @JvmStatic
        fun countPaths(codewords: IntArray, numECBlocks: Int, all: Boolean): Int {
            // For each position r except the last, and each width w below codewords[r], adds the
            // number of ways the rest of the total can be split among the later positions,
            // computed with binomial, minus the splits in which a later position exceeds
            // numECBlocks. Example: widths [2, 1] with numECBlocks 10. Only w = 1 is below 2,
            // remaining is 2, and binomial(1, 0) = 1, so the result is 1.
            var total = 0
            for (c in codewords) total += c

            val size = codewords.size
            var points = 0
            var sourcesVisited = 0
            for (r in 0 until size - 1) {
                val bit = 1 shl r
                sourcesVisited = sourcesVisited or bit
                var codewordsVisited = 1
                while (codewordsVisited < codewords[r]) {
                    val remaining = total - codewordsVisited
                    val left = size - r
                    var newPoints = binomial(remaining - 1, left - 2)
                    if (all && sourcesVisited == 0 && remaining - (left - 1) >= left - 1) {
                        newPoints -= binomial(remaining - left, left - 2)
                    }
                    // With more than one later position, over-limit splits are summed for each
                    // width k above numECBlocks and multiplied by the number of later positions.
                    // With exactly one later position, its single split is over the limit only
                    // when remaining itself exceeds numECBlocks.
                    if (left - 1 > 1) {
                        var n = 0
                        var k = remaining - (left - 2)
                        while (k > numECBlocks) {
                            n += binomial(remaining - k - 1, left - 3)
                            k--
                        }
                        newPoints -= (size - 1 - r) * n
                    } else if (remaining > numECBlocks) {
                        --newPoints
                    }
                    points += newPoints
                    ++codewordsVisited
                    sourcesVisited = sourcesVisited and bit.inv()
                }
                // codewordsVisited now equals codewords[r], so the total shrinks by that
                // position's width before the next position.
                total -= codewordsVisited
            }
            return points
        }

        // Computes C(n, k) by multiplying n, n − 1, … down to just above the larger of k and n −
        // k. Each step also divides by the next of 1, 2, … up to the smaller, so every
        // intermediate stays an exact integer. C(5, 2): 5 / 1 = 5, then 5 · 4 / 2 = 10, and the
        // loop stops at 3. For k = n nothing runs and the result is 1.
        @JvmStatic
        fun binomial(n: Int, k: Int): Int {
            var minDenom = n - k
            var maxDenom = k
            if (minDenom > maxDenom) {
                minDenom = k
                maxDenom = n - k
            }
            var bc = 1
            var denom = 1
            var y = n
            while (y > maxDenom) {
                bc *= y
                if (denom <= minDenom) {
                    bc /= denom
                    ++denom
                }
                --y
            }
            while (denom <= minDenom) {
                bc /= denom
                ++denom
            }
            return bc
        }

        // Returns a newly created empty file in the cache directory, named
        // .font<pid>-<tid>-<counter>, trying counters 0 to 99. createNewFile refuses names that
        // already exist, so a leftover file from the same thread is skipped. Returns null when
        // there is no cache directory or every name fails; the caller must delete the file.
        @JvmStatic
        fun createTempFontFile(context: Context): File? {
            val cacheDir = context.cacheDir ?: return null
            val prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
            for (counter in 0 until TEMP_FILE_RETRY_COUNT) {
                val file = File(cacheDir, prefix + counter)
                try {
                    if (file.createNewFile()) return file
                } catch (ignored: IOException) {
                    // try the next name
                }
            }
            return null
        }

        // Maps the ordinal of DeviceHelper.getExpiryStatus's result: 1 and 2 are transient, 0 and
        // 3 are not, and any other ordinal throws. Reordering that enum's constants changes the
        // answer.
        @JvmStatic
        fun isTransientError(message: String): Boolean =
            when (DeviceHelper.getExpiryStatus(message).ordinal) {
                0 -> false
                1, 2 -> true
                3 -> false
                else -> throw NoWhenBranchMatchedException()
            }

        // True while a phase is preparing, downloading, transferring, installing or awaiting confirmation.
        @JvmStatic
        fun isTerminalPhase(phase: Event): Boolean = when (phase) {
            // Any Event that is not one of the listed objects or types throws
            // NoWhenBranchMatchedException.
            EmptyTrigger, NoOpEvent, is ErrorEvent -> false
            PreparingEvent, is DownloadingState, is FirmwareRequest, StartEvent, WaitingState -> true
            else -> throw NoWhenBranchMatchedException()
        }

        // Returns nothing; it only asserts that result is one of the six known kinds and throws
        // NoWhenBranchMatchedException otherwise.
        @JvmStatic
        fun checkStateKnown(result: UpdateResult) {
            when (result) {
                IdleResult, CheckingState, UpToDateState, is UpdateAvailable, UnknownResult, is ErrorState -> Unit
                else -> throw NoWhenBranchMatchedException()
            }
        }

        // True for the five in-progress phases and false for the idle, no-op and error phases.
        // updatesStatus uses it to decide whether to show the checking value.
        @JvmStatic
        fun isActiveTransfer(phase: Event): Boolean = when (phase) {
            PreparingEvent, is DownloadingState, is FirmwareRequest, StartEvent, WaitingState -> true
            EmptyTrigger, NoOpEvent, is ErrorEvent -> false
            else -> throw NoWhenBranchMatchedException()
        }

        // The match is case-sensitive, so "timed out" matches but "Timeout" does not, and null is
        // never a timeout.
        @JvmStatic
        fun isTimeoutMessage(message: String?): Boolean =
            message != null &&
                (message.contains("timeout") || message.contains("timed out") || message.contains("time out"))

        // Maps the whole file read-only. Returns null when the resolver gives no descriptor or an
        // IOException occurs. The descriptor and stream are closed on the way out, and the mapping
        // stays valid afterwards because an established mapping does not depend on its channel.
        @JvmStatic
        fun mapFileToBuffer(context: Context, uri: Uri): MappedByteBuffer? {
            val resolver = context.contentResolver
            return try {
                val descriptor = resolver.openFileDescriptor(uri, "r", null) ?: return null
                descriptor.use { pfd ->
                    FileInputStream(pfd.fileDescriptor).use { inputStream ->
                        val channel: FileChannel = inputStream.channel
                        channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size())
                    }
                }
            } catch (e: IOException) {
                null
            }
        }

        // Chooses the label by ordinal, so the order of ConnectionState's constants decides the
        // text; an ordinal above 4 throws.
        @JvmStatic
        fun health(health: ConnectionState): String = when (health.ordinal) {
            0 -> "Off"
            1 -> "Link"
            2 -> "Config"
            3 -> "OK"
            4 -> "Нет данных"
            else -> throw NoWhenBranchMatchedException()
        }

        // A scheduled phase stays until its deadline passes; a failed phase resets to idle.
        @JvmStatic
        fun nextPhase(current: Event, targetState: UpdateResult, attempts: Long, maxAttempts: Long): Event = when {
            // NoOpEvent is kept while attempts is below maxAttempts and becomes EmptyTrigger once
            // the two are equal, for example 3 of 3. An ErrorEvent always becomes EmptyTrigger.
            // targetState is checked only in these two branches, and every other phase is returned
            // unchanged.
            current == NoOpEvent      -> { checkStateKnown(targetState); if (attempts < maxAttempts) NoOpEvent
                                           else EmptyTrigger }
            current is ErrorEvent     -> { checkStateKnown(targetState); EmptyTrigger }
            else -> current
        }

        // Unlike optBoolean, a missing key or JSON null gives null instead of false, so callers
        // can tell an absent value from false. A present value that is not a boolean still goes
        // through optBoolean's coercion.
        @JvmStatic
        fun JSONObject.optBooleanOrNull(key: String): Boolean? {
            if (has(key)) {
                val value = opt(key)
                if (value != null && value != JSONObject.NULL) return optBoolean(key)
            }
            return null
        }

        // A missing key or JSON null gives null; a present value that is not a number comes back
        // from optDouble as NaN, not null.
        @JvmStatic
        fun JSONObject.optDoubleOrNull(key: String): Double? {
            if (has(key)) {
                val value = opt(key)
                if (value != null && value != JSONObject.NULL) return optDouble(key)
            }
            return null
        }

        // A missing key or JSON null gives null; a present non-numeric value comes back from
        // optLong as 0.
        @JvmStatic
        fun JSONObject.optLongOrNull(key: String): Long? {
            if (has(key)) {
                val value = opt(key)
                if (value != null && value != JSONObject.NULL) return optLong(key)
            }
            return null
        }

        // A missing key or JSON null gives null; any other present value is turned into a string
        // by optString.
        @JvmStatic
        fun JSONObject.optStringOrNull(key: String): String? {
            if (has(key)) {
                val value = opt(key)
                if (value != null && value != JSONObject.NULL) return optString(key)
            }
            return null
        }

        // Joins five configuration fields with colons. A null field is written as the text null,
        // so a config with no firmware version gives serial:null:…, and configs whose five fields
        // print the same share one key.
        @JvmStatic
        fun configurationKey(config: DeviceConfiguration?): String? {
            if (config == null) return null
            return StringBuilder().append(config.serialNumber).append(':')
                .append(config.fwVersion?.code).append(':')
                .append(config.gnssMode).append(':')
                .append(config.cfgApply).append(':')
                .append(config.gnssMod).toString()
        }

        // Null and 127.x addresses give ("-", "-"). On SDK 29 and above the ARP table is not read
        // and the result is ("na", "-"). Below that, /proc/net/arp is read: a read failure also
        // gives ("na", "-"), no matching row gives ("none", "-"), and a match gives flags/mac
        // paired with the device.
        @JvmStatic
        fun lookupMacAddress(ip: String?): Pair<String, String?> {
            if (ip != null && !ip.startsWith("127.")) {
                if (Build.VERSION.SDK_INT >= 29) {
                    return describeNeighbor(null, false, ip)
                }
                return try {
                    val content = File("/proc/net/arp").readText()
                    describeNeighbor(findArpEntry(content, ip), true, ip)
                } catch (e: Exception) {
                    describeNeighbor(null, false, ip)
                }
            }
            return describeNeighbor(null, true, ip)
        }

        // Builds the card for a failed install, always with NoProgress and retry true. Timeouts
        // get their own titles, and firmware has a separate one about missing confirmation.
        // Otherwise the title names the target, and the subtitle adds the still-available version
        // when it is known.
        @JvmStatic
        fun buildFailureMessage(category: Category, version: Version?, message: String?): CardUpdatePresentation {
            val timeout = isTimeoutMessage(message)
            if (timeout) {
                if (category == Category.FIRMWARE) {
                    val subtitle = version?.version
                        ?.let { "Обновление не завершилось вовремя, версия $it все еще доступна" }
                        ?: "Обновление не завершилось вовремя"
                    return CardUpdatePresentation("Подтверждение прошивки не получено", subtitle, NoProgress, true)
                }
                // Only APP reaches this when, since FIRMWARE returned earlier, but both categories
                // are listed so the when stays exhaustive.
                val target = when (category) {
                    Category.APP -> "приложения"
                    Category.FIRMWARE -> "прошивки"
                }
                val title = "Обновление $target не завершилось"
                val subtitle = version?.version?.let { "Время ожидания истекло для версии $it" }
                    ?: "Время ожидания истекло"
                return CardUpdatePresentation(title, subtitle, NoProgress, true)
            }
            // Example: version 2.1 gives the suffix ", версия 2.1 все еще доступна"; a null
            // version or null version text leaves the suffix empty.
            val versionNote = version?.version?.let { ", версия $it все еще доступна" } ?: ""
            val target = when (category) {
                Category.APP -> "приложение"
                Category.FIRMWARE -> "прошивку"
            }
            return CardUpdatePresentation(
                "Не удалось обновить $target",
                "Ошибка во время обновления$versionNote",
                NoProgress,
                true,
            )
        }

        // Ordinals 1 and 2 become LIVE when GPS data is live; otherwise 1 stays configuring and 2
        // is stale. The result depends on the order of ConnectionState2's constants.
        @JvmStatic
        fun mapBtState(btState: ConnectionState2, gpsLive: Boolean): ConnectionState =
            when (btState.ordinal) {
                0 -> ConnectionState.CONNECTING
                1 -> if (gpsLive) ConnectionState.LIVE else ConnectionState.CONFIGURING
                2 -> if (gpsLive) ConnectionState.LIVE else ConnectionState.STALE
                3 -> ConnectionState.DISCONNECTED
                else -> throw NoWhenBranchMatchedException()
            }

        // Stores each pair under its key according to the value's runtime type, taking the first
        // matching branch, and throws IllegalArgumentException for unsupported types. A null value
        // is stored as a null String. Bundle is tested before CharSequence and Parcelable, so a
        // nested Bundle goes through putBundle, and a String goes through putCharSequence.
        @JvmStatic
        fun toBundle(vararg pairs: Pair<String, Any?>): Bundle {
            val bundle = Bundle(pairs.size)
            for ((key, value) in pairs) {
                when (value) {
                    null -> bundle.putString(key, null)
                    is Boolean -> bundle.putBoolean(key, value)
                    is Byte -> bundle.putByte(key, value)
                    is Char -> bundle.putChar(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Short -> bundle.putShort(key, value)
                    is Bundle -> bundle.putBundle(key, value)
                    is CharSequence -> bundle.putCharSequence(key, value)
                    is Parcelable -> bundle.putParcelable(key, value)

                    is BooleanArray -> bundle.putBooleanArray(key, value)
                    is ByteArray -> bundle.putByteArray(key, value)
                    is CharArray -> bundle.putCharArray(key, value)
                    is DoubleArray -> bundle.putDoubleArray(key, value)
                    is FloatArray -> bundle.putFloatArray(key, value)
                    is IntArray -> bundle.putIntArray(key, value)
                    is LongArray -> bundle.putLongArray(key, value)
                    is ShortArray -> bundle.putShortArray(key, value)

                    is Array<*> -> {
                        // For object arrays the element class decides the put method; the !!
                        // cannot fail because value is known to be an array.
                        val valueType = value.javaClass.componentType!!
                        when {
                            Parcelable::class.java.isAssignableFrom(valueType) ->
                                @Suppress("UNCHECKED_CAST")
                                bundle.putParcelableArray(key, value as Array<Parcelable?>)

                            // String is tested before CharSequence, so a String array is stored
                            // with putStringArray. An Array<Any> has an element class that matches
                            // none of the four tests, so it throws.
                            String::class.java.isAssignableFrom(valueType) ->
                                @Suppress("UNCHECKED_CAST")
                                bundle.putStringArray(key, value as Array<String?>)

                            CharSequence::class.java.isAssignableFrom(valueType) ->
                                @Suppress("UNCHECKED_CAST")
                                bundle.putCharSequenceArray(key, value as Array<CharSequence?>)

                            // Any other array whose element type is Serializable is stored whole,
                            // as one Serializable value.
                            Serializable::class.java.isAssignableFrom(valueType) ->
                                bundle.putSerializable(key, value)

                            else -> throw IllegalArgumentException(
                                "Illegal value array type ${valueType.canonicalName} for key \"$key\""
                            )
                        }
                    }

                    is Serializable -> bundle.putSerializable(key, value)
                    is IBinder -> bundle.putBinder(key, value)
                    is Size -> bundle.putSize(key, value)
                    is SizeF -> bundle.putSizeF(key, value)

                    else -> {
                        throw IllegalArgumentException("Illegal value type ${value::class.java.canonicalName} for key \"$key\"")
                    }
                }
            }
            return bundle
        }

        // Rounds half away from zero: 2.5 becomes 3, −2.5 becomes −3 and 2.4 becomes 2, because
        // toInt truncates toward zero after the 0.5 shift.
        @JvmStatic
        fun roundToInt(value: Float): Int =
            (value + if (value < 0f) -0.5f else 0.5f).toInt()

        // Null when max is zero or negative. Otherwise returns the percentage rounded down and
        // clamped to 0–100: value 1 of max 3 gives 33, value 150 of max 100 gives 100, and a
        // negative value gives 0.
        @JvmStatic
        fun percentOf(value: Long, max: Long): Int? =
            if (max <= 0L) null
            else (value.coerceAtLeast(0L) * 100L / max).coerceIn(0L, 100L).toInt()

        // Returns whether the direction was set. Below SDK 23 the hidden method is looked up by
        // reflection once. If invoking it ever throws, the cached method is dropped, and every
        // later call returns false without trying again.
        @JvmStatic
        fun setLayoutDirection2(drawable: Drawable, layoutDirection: Int): Boolean {
            return if (Build.VERSION.SDK_INT >= 23) {
                drawable.setLayoutDirection(layoutDirection)
            } else {
                if (!setLayoutDirectionLookedUp) {
                    try {
                        setLayoutDirectionMethod = Drawable::class.java.getDeclaredMethod(
                            "setLayoutDirection",
                            Integer.TYPE
                        )
                        setLayoutDirectionMethod!!.isAccessible = true
                    } catch (e: NoSuchMethodException) {
                        Log.i("DrawableCompat", "Failed to retrieve setLayoutDirection(int) method", e)
                    }
                    setLayoutDirectionLookedUp = true
                }
                val method = setLayoutDirectionMethod
                if (method != null) {
                    try {
                        method.invoke(drawable, layoutDirection)
                        return true
                    } catch (e: Exception) {
                        Log.i("DrawableCompat", "Failed to invoke setLayoutDirection(int) via reflection", e)
                        setLayoutDirectionMethod = null
                    }
                }
                false
            }
        }

        @JvmStatic
        fun setTintCompat(drawable: Drawable, tint: Int) {
            drawable.setTint(tint)
        }

        // A NaN value fails both comparisons and is returned unchanged as NaN.
        @JvmStatic
        fun clampFloat(value: Float, min: Float, max: Float): Float =
            if (value < min) min else if (value > max) max else value

        // NeverChecked and IdleStatus always refresh, while a running check and a synced state
        // never do. A timed failure refreshes at once for a network reason, and for other reasons
        // only once cacheWindow has passed: failedAt 4000, now 9000 and window 5000 give true.
        @JvmStatic
        fun shouldRefresh(state: StatusUtils, now: Long, cacheWindow: Long): Boolean = when (state) {
            NeverChecked -> true
            is TimedStatus -> false
            is SyncedStatus -> false
            is TimedFlagStatus ->
                state.reason == SyncReason.NETWORK ||
                    now - state.failedAt >= cacheWindow
            is IdleStatus -> true
            else -> throw NoWhenBranchMatchedException()
        }

        @JvmStatic
        fun clampInt(value: Int, min: Int, max: Int): Int =
            if (value < min) min else if (value > max) max else value

        // A failure becomes stale five minutes after it happened.
        @JvmStatic
        fun isStale(state: StatusUtils, now: Long): Boolean = when (state) {
            is TimedFlagStatus -> now - state.failedAt >= 300_000L
            is IdleStatus -> now - state.failedAt >= 300_000L
            // The two failure branches compare with >=, so a state exactly 300000 ms after
            // failedAt is already stale. The states handled here carry no failure time and are
            // never stale.
            NeverChecked, is TimedStatus -> false
            is SyncedStatus -> false
            else -> throw NoWhenBranchMatchedException()
        }

        // Whether a failed install of this category should be reported on the card.
        @JvmStatic
        fun canRetry(h: UpdatesSnapshot, category: Category): Boolean = when (category) {
            // APP is false only when firmware has an offer and the app does not, and FIRMWARE
            // mirrors this. So a failed install is hidden while only the other side has an update
            // on offer.
            Category.APP -> h.appCheck is UpdateAvailable || h.firmwareCheck !is UpdateAvailable
            Category.FIRMWARE -> h.firmwareCheck is UpdateAvailable || h.appCheck !is UpdateAvailable
        }

        // Only an IOException from close is swallowed; a null argument is ignored, and other
        // exceptions propagate.
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (ignored: IOException) {
                }
            }
        }

        @JvmStatic
        fun sumArray(codewords: IntArray): Int {
            var sum = 0
            for (c in codewords) sum += c
            return sum
        }

        // The text is chosen by ordinal, so it follows the declaration order of ErrorReason; an
        // ordinal above 4 throws.
        @JvmStatic
        fun describeUpdateError(reason: ErrorReason): String = when (reason.ordinal) {
            0 -> "нет соединения с сервером обновлений"
            1 -> "сервер обновлений вернул ошибку"
            2 -> "не удалось разобрать ответ сервера"
            3 -> "недоступен контекст устройства"
            4 -> "неизвестная ошибка"
            else -> throw NoWhenBranchMatchedException()
        }

        // Returns a new array of length newLength holding the first min(newLength, size) values. A
        // longer result is padded with zeros, a shorter one is truncated, and a negative length
        // throws IllegalArgumentException.
        @JvmStatic
        fun copyFloatArray(original: FloatArray, newLength: Int): FloatArray {
            if (newLength < 0) throw IllegalArgumentException()
            val length = original.size
            if (length < 0) throw ArrayIndexOutOfBoundsException()
            val result = FloatArray(newLength)
            val count = kotlin.math.min(newLength, length)
            System.arraycopy(original, 0, result, 0, count)
            return result
        }

        // Builds the update card from the first match among app phase, firmware phase, running
        // checks, failures, offers and all-current states. Each later stage runs only while hero
        // is still null, so an app transfer hides everything about firmware.
        @JvmStatic
        fun buildUpdateModel(h: UpdatesSnapshot): UpdateCardModel {
            val appCheck = h.appCheck
            val firmwarePhase = h.firmwarePhase
            val appPhase = h.appPhase
            val firmwareCheck = h.firmwareCheck
            // The version shown in app subtitles comes only from an app offer; without one the
            // subtitle is null.
            val appInstallingVersion = if (appCheck is UpdateAvailable) appCheck.available.version else null

            // App update in progress
            var hero: CardUpdatePresentation? = when (appPhase) {
                EmptyTrigger, NoOpEvent, is ErrorEvent -> null
                PreparingEvent -> CardUpdatePresentation(
                    "Подготавливаем обновление приложения",
                    appInstallingVersion?.let { "Готовим версию $it к установке" },
                    IndeterminateProgress,
                    false,
                )
                is DownloadingState -> {
                    // A null percent shows a preparing subtitle with indeterminate progress
                    // instead of a percentage.
                    val p = appPhase.percent
                    CardUpdatePresentation(
                        "Скачиваем обновление приложения",
                        if (p != null) "Загружено $p%" else "Подготавливаем загрузку",
                        if (p != null) PercentProgress(p) else IndeterminateProgress,
                        false,
                    )
                }
                is FirmwareRequest -> {
                    val p = appPhase.percent
                    CardUpdatePresentation(
                        "Отправляем пакет приложения",
                        if (p != null) "Передано $p%" else "Передаем данные",
                        if (p != null) PercentProgress(p) else IndeterminateProgress,
                        false,
                    )
                }
                StartEvent -> CardUpdatePresentation(
                    "Устанавливаем обновление приложения",
                    appInstallingVersion?.let { "Устанавливается версия $it" },
                    IndeterminateProgress,
                    false,
                )
                WaitingState -> CardUpdatePresentation(
                    "Ожидаем завершение обновления приложения",
                    appInstallingVersion?.let { "Ожидаем подтверждение версии $it" },
                    IndeterminateProgress,
                    false,
                )
                else -> throw NoWhenBranchMatchedException()
            }

            // Firmware update in progress
            if (hero == null) {
                // Same logic for firmware, reached only when the app phase produced no
                // presentation.
                val fwInstallingVersion = if (firmwareCheck is UpdateAvailable) firmwareCheck.available.version else null
                hero = when (firmwarePhase) {
                    EmptyTrigger, NoOpEvent, is ErrorEvent -> null
                    PreparingEvent -> CardUpdatePresentation(
                        "Подготавливаем обновление прошивки",
                        fwInstallingVersion?.let { "Готовим версию $it к отправке" },
                        IndeterminateProgress,
                        false,
                    )
                    is DownloadingState -> {
                        val p = firmwarePhase.percent
                        CardUpdatePresentation(
                            "Скачиваем обновление прошивки",
                            if (p != null) "Загружено $p%" else "Подготавливаем загрузку",
                            if (p != null) PercentProgress(p) else IndeterminateProgress,
                            false,
                        )
                    }
                    is FirmwareRequest -> {
                        val p = firmwarePhase.percent
                        CardUpdatePresentation(
                            "Отправляем прошивку на устройство",
                            if (p != null) "Передано $p%" else "Передаем данные в устройство",
                            if (p != null) PercentProgress(p) else IndeterminateProgress,
                            false,
                        )
                    }
                    StartEvent -> CardUpdatePresentation(
                        "Устанавливаем прошивку на устройство",
                        fwInstallingVersion?.let { "Устанавливается версия $it" },
                        IndeterminateProgress,
                        false,
                    )
                    WaitingState -> CardUpdatePresentation(
                        "Ожидаем подтверждение успешной прошивки",
                        fwInstallingVersion?.let { "Устройство должно перезагрузиться и подтвердить версию $it" },
                        IndeterminateProgress,
                        false,
                    )
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            // Update check running
            if (hero == null) {
                val appChecking = appCheck == CheckingState
                val fwChecking = firmwareCheck == CheckingState
                if (appChecking || fwChecking) {
                    val subtitle = if (appChecking && fwChecking) {
                        "Ищем новые версии приложения и прошивки"
                    } else if (appChecking) {
                        "Ищем новую версию приложения"
                    } else {
                        "Ищем новую версию прошивки"
                    }
                    hero = CardUpdatePresentation("Проверяем обновления …", subtitle, IndeterminateProgress, false)
                }
            }

            // Failed installs (app first), then failed checks
            if (hero == null) {
                val appFailed = appPhase as? ErrorEvent
                // A failed app install is shown only when canRetry allows it, that is, unless the
                // firmware alone has an offer. A failed firmware install then gets the same test,
                // and check errors are considered only after both.
                if (appFailed != null && canRetry(h, Category.APP)) {
                    // The offered version, if any, goes into the failure text, and the error
                    // message decides whether the timeout wording is used.
                    hero = buildFailureMessage(Category.APP, (appCheck as? UpdateAvailable)?.available, appFailed.message)
                } else {
                    val fwFailed = firmwarePhase as? ErrorEvent
                    if (fwFailed != null && canRetry(h, Category.FIRMWARE)) {
                        hero = buildFailureMessage(
                            Category.FIRMWARE,
                            (firmwareCheck as? UpdateAvailable)?.available,
                            fwFailed.message,
                        )
                    } else {
                        val appError = appCheck as? ErrorState
                        // Check errors are reported with the app first; a firmware check error is
                        // shown only when the app check did not fail.
                        if (appError != null) {
                            hero = CardUpdatePresentation(
                                "Не удалось проверить обновления приложения",
                                "Причина: " + describeUpdateError(appError.reason),
                                NoProgress,
                                true,
                            )
                        } else {
                            val fwError = firmwareCheck as? ErrorState
                            if (fwError != null) {
                                hero = CardUpdatePresentation(
                                    "Не удалось проверить обновления прошивки",
                                    "Причина: " + describeUpdateError(fwError.reason),
                                    NoProgress,
                                    true,
                                )
                            }
                        }
                    }
                }
            }

            // Available offers
            if (hero == null) {
                val appVer = (appCheck as? UpdateAvailable)?.available?.version
                val fwVer = (firmwareCheck as? UpdateAvailable)?.available?.version
                hero = when {
                    appVer != null && fwVer != null -> CardUpdatePresentation(
                        "Доступны обновления приложения и прошивки",
                        "Можно обновить приложение и прошивку",
                        NoProgress,
                        false,
                    )
                    appVer != null -> CardUpdatePresentation(
                        "Доступно обновление приложения",
                        "Новая версия приложения: $appVer",
                        NoProgress,
                        false,
                    )
                    fwVer != null -> CardUpdatePresentation(
                        "Доступно обновление прошивки",
                        "Новая версия прошивки: $fwVer",
                        NoProgress,
                        false,
                    )
                    else -> null
                }
            }

            // Everything current
            if (hero == null) {
                val appUpToDate = appCheck == UpToDateState
                // UnknownResult for firmware counts as current here, as it does in updatesStatus.
                val fwAllClear = firmwareCheck == UpToDateState || firmwareCheck == UnknownResult
                if (appUpToDate && fwAllClear) {
                    hero = CardUpdatePresentation(
                        "Все обновления актуальны",
                        "Новых версий не найдено",
                        NoProgress,
                        false,
                    )
                }
            }

            // Reached when nothing above matched, for example when both checks are still
            // IdleResult and no phase is running.
            val presentation = hero
                ?: CardUpdatePresentation("Сервер обновлений недоступен", null, NoProgress, false)

            // Retryable presentations, which come from failed installs and failed checks, relabel
            // the button.
            val buttonLabel = if (presentation.retry) "Повторить" else "Проверить сейчас"
            val busy: Boolean
            // busy is true while any phase is in progress or any check is running. Only when
            // neither holds are both check results validated by checkStateKnown.
            if (!isTerminalPhase(appPhase) && !isTerminalPhase(firmwarePhase) &&
                appCheck != CheckingState && firmwareCheck != CheckingState
            ) {
                checkStateKnown(appCheck)
                checkStateKnown(firmwareCheck)
                busy = false
            } else {
                busy = true
            }
            // Checking is always offered. Install actions are added only when no phase is in
            // progress and the matching side has an offer.
            val actions = mutableSetOf(UpdateAction.CHECK_NOW)
            if (!isTerminalPhase(appPhase) && !isTerminalPhase(firmwarePhase)) {
                if (appCheck is UpdateAvailable) actions.add(UpdateAction.INSTALL_APP)
                if (firmwareCheck is UpdateAvailable) actions.add(UpdateAction.INSTALL_FIRMWARE)
            }
            // Both flags are true when either side has an offer.
            val showInstalled = h.appCheck is UpdateAvailable || firmwareCheck is UpdateAvailable
            val showVsSeparator = h.appCheck is UpdateAvailable || firmwareCheck is UpdateAvailable
            return UpdateCardModel(
                presentation.title,
                presentation.subtitle,
                buttonLabel,
                busy,
                actions,
                presentation.progress,
                showInstalled,
                showVsSeparator,
            )
        }

        // Opens the raw resource, copies it with copyStreamToFile, and closes the stream even on
        // failure. A missing resource throws from openRawResource rather than returning false.
        @JvmStatic
        fun copyResourceToFile(file: File, resources: Resources, resId: Int): Boolean {
            var inputStream: InputStream? = null
            return try {
                inputStream = resources.openRawResource(resId)
                copyStreamToFile(file, inputStream)
            } finally {
                closeQuietly(inputStream)
            }
        }

        // Overwrites file with the stream's bytes, reading 1024 bytes at a time. StrictMode disk
        // writes are allowed for the duration, and the previous thread policy is restored in
        // finally. An IOException is logged and gives false. The input stream is left open for the
        // caller to close.
        @JvmStatic
        fun copyStreamToFile(file: File, inputStream: InputStream): Boolean {
            val threadPolicy = StrictMode.allowThreadDiskWrites()
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                while (true) {
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1) break
                    out.write(buffer, 0, bytesRead)
                }
                return true
            } catch (e: IOException) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
                return false
            } finally {
                closeQuietly(out)
                StrictMode.setThreadPolicy(threadPolicy)
            }
        }

        // Lists keys in CellTypeKey declaration order, skipping null and non-positive counts. A
        // map whose only positive count is 2 gives just that key as name=2, and a map with no
        // positive counts gives an empty string.
        @JvmStatic
        fun joinPositiveKeys(map: Map<CellTypeKey, Int?>): String {
            val parts = CellTypeKey.values().filter { (map[it] ?: 0) > 0 }
            return parts.joinToString(", ") { "$it=${map[it] ?: 0}" }
        }

        // Euclidean distance computed in Double and narrowed to Float on return.
        @JvmStatic
        fun distanceFloat(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            val dx = (x1 - x2).toDouble()
            val dy = (y1 - y2).toDouble()
            return sqrt(dy * dy + dx * dx).toFloat()
        }

        // The differences are taken in Int before conversion to Double; the distance is then
        // computed as in distanceFloat.
        @JvmStatic
        fun distanceInt(x1: Int, y1: Int, x2: Int, y2: Int): Float {
            val dx = (x1 - x2).toDouble()
            val dy = (y1 - y2).toDouble()
            return sqrt(dy * dy + dx * dx).toFloat()
        }

        // Text for each upload failure. ServerErrorResult appends its code, and any other
        // UploadResult throws.
        @JvmStatic
        fun describeError(reason: UploadResult): String = when (reason) {
            NoInternet -> "нет интернета"
            is ServerErrorResult -> "ошибка сервера " + reason.code
            DeviceNotRegistered -> "устройство не зарегистрировано"
            NoModuleSerial -> "нет серийника модуля"
            FileNotFound -> "файл не найден"
            DiagnosticsNotAllowed -> "диагностика не разрешена"
            SendFailed -> "ошибка отправки"
            else -> throw NoWhenBranchMatchedException()
        }

        // Below SDK 23, uses the same one-time reflection cache scheme as setLayoutDirection2, and
        // returns 0 when the method is unavailable or its call fails.
        @JvmStatic
        fun getLayoutDirection2(drawable: Drawable): Int {
            return if (Build.VERSION.SDK_INT >= 23) {
                drawable.layoutDirection
            } else {
                if (!getLayoutDirectionLookedUp) {
                    try {
                        getLayoutDirectionMethod = Drawable::class.java.getDeclaredMethod("getLayoutDirection")
                        getLayoutDirectionMethod!!.isAccessible = true
                    } catch (e: NoSuchMethodException) {
                        Log.i("DrawableCompat", "Failed to retrieve getLayoutDirection() method", e)
                    }
                    getLayoutDirectionLookedUp = true
                }
                val method = getLayoutDirectionMethod
                if (method != null) {
                    try {
                        return method.invoke(drawable) as Int
                    } catch (e: Exception) {
                        Log.i("DrawableCompat", "Failed to invoke getLayoutDirection() via reflection", e)
                        getLayoutDirectionMethod = null
                    }
                }
                0
            }
        }

        // Formats an ARP result. For a non-loopback address, fallbackZeros false gives ("na",
        // "-"), a missing entry gives ("none", "-"), and an entry gives flags/mac paired with its
        // device. A null or 127.x address gives ("-", "-") whatever the other arguments are.
        @JvmStatic
        fun describeNeighbor(entry: NetworkEntry?, fallbackZeros: Boolean, ip: String?): Pair<String, String?> {
            if (ip != null && !ip.startsWith("127.")) {
                if (!fallbackZeros) return "na" to "-"
                if (entry == null) return "none" to "-"
                return (entry.flags + "/" + entry.mac) to entry.device
            }
            return "-" to "-"
        }

        // Takes the first line that splits on whitespace into at least six fields and whose first
        // field equals ip exactly, so a shorter address never matches a longer one that begins
        // with it. Fields 2, 3 and 5 become the entry.
        @JvmStatic
        fun findArpEntry(text: String, ip: String): NetworkEntry? {
            val fields = text.lineSequence()
                .map { line -> line.trim().split(Regex("\\s+")) }
                .firstOrNull { it.size >= 6 && it[0] == ip }
                ?: return null
            return NetworkEntry(fields[2], fields[3], fields[5])
        }
    }
}
