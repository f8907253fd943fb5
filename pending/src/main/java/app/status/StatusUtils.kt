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
import link.ConnectionState
import app.device.model.ConnectionState2
import app.device.model.DeviceConfiguration
import app.device.model.ErrorStatus
import app.device.model.IdleStatus
import link.NeverChecked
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
import model.DialogCoroutine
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
import app.tracking.Token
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

abstract class StatusUtils {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(marker: Int)

    // Picks the font closest to the requested weight (regular 400 / bold 700) and italic flag.
    open fun findBestFont(fonts: Array<N.l_2>, style: Int): N.l_2? {
        j1.e_2(1)
        // Bit 1 of style selects weight 700 over 400, and bit 2 selects italic.
        val weight = if ((style and 1) == 0) 400 else 700
        val italic = (style and 2) != 0
        var best: N.l_2? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // The weight distance is doubled and an italic mismatch adds 1, so weight dominates.
            // For a 700 italic request, a 700 upright font scores 1 while a 400 italic font scores
            // 600.
            val score = abs(font.c - weight) * 2 + (if (font.d == italic) 0 else 1)
            // The strict comparison keeps the first font on ties. An empty array returns null.
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    open fun createFromFontInfoWithFallback(context: Context, fonts: List<*>, style: Int): Typeface? {
        // This base version always throws, so only an override may return a typeface.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    open fun createFromInputStream(context: Context, inputStream: InputStream): Typeface? {
        val file = createTempFontFile(context) ?: return null
        // The temp file is deleted on every path, including success. Null is returned when no temp
        // file can be made, the copy fails, or Typeface throws a RuntimeException.
        try {
            if (!copyStreamToFile(file, inputStream)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            file.delete()
        }
    }

    open fun createFromResourcesFontFile(
        context: Context,
        resources: Resources,
        id: Int,
        path: String,
        style: Int,
    ): Typeface? {
        val file = createTempFontFile(context) ?: return null
        try {
            if (!copyResourceToFile(file, resources, id)) {
                return null
            }
            return Typeface.createFromFile(file.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            file.delete()
        }
    }

    abstract fun createFromFontFamily(context: Context, entry: H.f_2, resources: Resources, style: Int): Typeface?

    abstract fun createFromFontInfo(context: Context, fonts: Array<N.l_2>, style: Int): Typeface?

    companion object {

        @JvmField
        var setLayoutDirectionMethod: Method? = null

        @JvmField
        var setLayoutDirectionLookedUp: Boolean = false

        @JvmField
        var getLayoutDirectionMethod: Method? = null

        @JvmField
        var getLayoutDirectionLookedUp: Boolean = false

        @JvmField
        @Volatile
        var sharedInstance: DialogCoroutine? = null

        @JvmField
        @Volatile
        var initialized: Boolean = false

        // This is how many candidate names createTempFontFile tries before giving up.
        private const val TEMP_FILE_RETRY_COUNT = 100

        @JvmStatic
        fun removeDebugOnlyPreferences(group: PreferenceGroup) {
            // Removals are collected first and applied after the loop, because removing while
            // indexing would shift positions and skip preferences. A matching group is removed
            // whole without recursing into it.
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

        @JvmStatic
        fun updatesStatus(snapshot: UpdatesSnapshot): DiagnosticsValue {
            val appCheck = snapshot.appCheck
            val firmwareCheck = snapshot.firmwareCheck
            val appOffer = appCheck as? UpdateAvailable
            val firmwareOffer = firmwareCheck as? UpdateAvailable
            if (isActiveTransfer(snapshot.appPhase) || isActiveTransfer(snapshot.firmwarePhase) ||
                appCheck == CheckingState || firmwareCheck == CheckingState
            ) {
                return DiagnosticsValue("Проверка...", Tone.SECONDARY)
            }
            if (appOffer != null && firmwareOffer != null) {
                return DiagnosticsValue("SW + FW доступны", Tone.PRIMARY)
            }
            if (appOffer != null) {
                // When the offer carries no installed version, the snapshot's installed version is
                // used. If both are missing the label drops the "from" part, for example "SW →
                // 1.3".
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
                // A firmware UnknownResult counts as up to date. Any other combination with no
                // errors, such as IdleResult, shows a dash.
                if (appCheck == UpToDateState && (firmwareCheck == UpToDateState || firmwareCheck == UnknownResult)) {
                    return DiagnosticsValue("Нет обновлений", Tone.DEFAULT)
                }
                return DiagnosticsValue("—", Tone.DEFAULT)
            }
            val appError = appCheck as? ErrorState
            // The app error's reason is preferred when both checks failed. The reason is only
            // logged, and the label stays generic.
            val reason = if (appError != null) appError.reason else (firmwareCheck as? ErrorState)?.reason
            Logger.log("diag: updates check failed: $reason")
            return DiagnosticsValue("Не проверены", Tone.DEFAULT)
        }

        @JvmStatic
        fun syncStatus(state: StatusUtils, updates: UpdatesSnapshot, bound: Boolean?): DiagnosticsValue {
            @Suppress("UNCHECKED_CAST")
            val formatTime = TimeFormatter(16) as (Long) -> String
            val base = when (state) {
                NeverChecked -> DiagnosticsValue("Не проверялся", Tone.DEFAULT)
                is ErrorStatus -> DiagnosticsValue("Проверка...", Tone.SECONDARY)
                is TimedStatus -> if (bound == false) {
                    DiagnosticsValue("Не привязан", Tone.ERROR)
                } else {
                    DiagnosticsValue("OK " + formatTime(state.checkedAt), Tone.DEFAULT)
                }
                is IdleStatus -> DiagnosticsValue("Нет сети " + formatTime(state.failedAt), Tone.ERROR)
                is TimedFlagStatus -> {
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
                // With no successful check recorded, any network error is kept.
                if (updates.lastErrorReason != ErrorReason.NETWORK ||
                    lastCheckedAt != null && lastErrorAt <= lastCheckedAt
                ) {
                    lastErrorAt = null
                }
            }
            if (state is TimedFlagStatus) {
                // A network failure, whether on fallback or disconnected, reads as OK when an
                // update check succeeded after it and no newer network error remains.
                if (state.reason == SyncReason.NETWORK && (state.fallback || !state.connected) &&
                    lastCheckedAt != null && lastCheckedAt > state.failedAt && lastErrorAt == null
                ) {
                    return DiagnosticsValue("OK " + formatTime(lastCheckedAt), Tone.DEFAULT)
                }
            } else if (state is TimedStatus && bound != false && lastErrorAt != null && lastErrorAt > state.checkedAt) {
                return DiagnosticsValue("Нет связи " + formatTime(lastErrorAt), Tone.SECONDARY)
            }
            return base
        }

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
            return if (explicitRequest) -1 else 0
        }

        @JvmStatic
        fun parseFusedSnapshot(json: String): PhoneEvidence? {
            val trimmed = json.trim()
            if (trimmed.isEmpty()) return null
            return runCatching { parseSnapshot(JSONObject(trimmed)) }.getOrNull()
        }

        @JvmStatic
        fun parseSnapshot(json: JSONObject): PhoneEvidence {
            // A missing or JSON-null "fused" gives null. A present value that is not an object
            // gives an unavailable fix instead.
            val fused = if (json.has("fused") && json.opt("fused") != null && json.opt("fused") != JSONObject.NULL) {
                parseLocation(json.optJSONObject("fused"))
            } else {
                null
            }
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
            // Missing top-level fields default to version 0, available false and an empty status.
            // gps and network are always non-null and are marked unavailable when absent.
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
                        // Non-object entries are skipped and unavailable fixes are dropped. A
                        // missing array gives null, while an array with no usable fixes gives an
                        // empty list.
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
            if (json == null) return ProviderFix(available = false)
            // Unless "available" is explicitly true, every other field is ignored.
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
                        // sourceHints is never an empty list. It is null when the array is empty
                        // or every entry reads as an empty string.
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
                        const = s.optStringOrNull("const"),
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
            var total = 0
            for (c in codewords) total += c

            val size = codewords.size
            var points = 0
            var sourcesVisited = 0
            // The last element's width follows from the total and the earlier widths, so only the
            // first size-1 positions add to the rank.
            for (r in 0 until size - 1) {
                val bit = 1 shl r
                // The current position's bit stays set while its candidate width is 1. It is
                // cleared afterwards, but it survives when the element's own width is 1, so
                // sourcesVisited is non-zero once a width-1 element has been seen.
                sourcesVisited = sourcesVisited or bit
                var codewordsVisited = 1
                // Each smaller width this element could have taken adds every completion that
                // ranks before the actual sequence.
                while (codewordsVisited < codewords[r]) {
                    val remaining = total - codewordsVisited
                    val left = size - r
                    // This counts the ways to split the remaining width among the left-1 elements
                    // still to place, each of width at least 1.
                    var newPoints = binomial(remaining - 1, left - 2)
                    // This branch is skipped once a width-1 element appears earlier or in the
                    // current candidate, because the sequences it removes are those with no
                    // width-1 element at all.
                    if (all && sourcesVisited == 0 && remaining - (left - 1) >= left - 1) {
                        newPoints -= binomial(remaining - left, left - 2)
                    }
                    // This removes completions in which some later element would be wider than
                    // numECBlocks.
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
                // After the loop codewordsVisited equals this element's width, which is taken off
                // the total still to distribute.
                total -= codewordsVisited
            }
            return points
        }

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
            EmptyTrigger, NoOpEvent, is ErrorEvent -> false
            Token, is DownloadingState, is FirmwareRequest, StartEvent, WaitingState -> true
            else -> throw NoWhenBranchMatchedException()
        }

        @JvmStatic
        fun checkStateKnown(result: UpdateResult) {
            when (result) {
                IdleResult, CheckingState, UpToDateState, is UpdateAvailable, UnknownResult, is ErrorState -> Unit
                else -> throw NoWhenBranchMatchedException()
            }
        }

        @JvmStatic
        fun isActiveTransfer(phase: Event): Boolean = when (phase) {
            Token, is DownloadingState, is FirmwareRequest, StartEvent, WaitingState -> true
            EmptyTrigger, NoOpEvent, is ErrorEvent -> false
            else -> throw NoWhenBranchMatchedException()
        }

        @JvmStatic
        fun isTimeoutMessage(message: String?): Boolean =
            message != null &&
                (message.contains("timeout") || message.contains("timed out") || message.contains("time out"))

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
            current == NoOpEvent      -> { checkStateKnown(targetState); if (attempts < maxAttempts) NoOpEvent
                                           else EmptyTrigger }
            current is ErrorEvent     -> { checkStateKnown(targetState); EmptyTrigger }
            else -> current
        }

        // These helpers return null only for a missing key or JSON null. A present value that
        // cannot be coerced comes back as that opt method's default, not as null.
        @JvmStatic
        fun JSONObject.optBooleanOrNull(key: String): Boolean? {
            if (has(key)) {
                val value = opt(key)
                if (value != null && value != JSONObject.NULL) return optBoolean(key)
            }
            return null
        }

        @JvmStatic
        fun JSONObject.optDoubleOrNull(key: String): Double? {
            if (has(key)) {
                val value = opt(key)
                if (value != null && value != JSONObject.NULL) return optDouble(key)
            }
            return null
        }

        @JvmStatic
        fun JSONObject.optLongOrNull(key: String): Long? {
            if (has(key)) {
                val value = opt(key)
                if (value != null && value != JSONObject.NULL) return optLong(key)
            }
            return null
        }

        @JvmStatic
        fun JSONObject.optStringOrNull(key: String): String? {
            if (has(key)) {
                val value = opt(key)
                if (value != null && value != JSONObject.NULL) return optString(key)
            }
            return null
        }

        @JvmStatic
        fun configurationKey(config: DeviceConfiguration?): String? {
            if (config == null) return null
            return StringBuilder().append(config.name).append(':')
                .append(config.firmwareVersion?.code).append(':')
                .append(config.mode).append(':')
                .append(config.options).append(':')
                .append(config.profile).toString()
        }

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
                val target = when (category) {
                    Category.APP -> "приложения"
                    Category.FIRMWARE -> "прошивки"
                }
                val title = "Обновление $target не завершилось"
                val subtitle = version?.version?.let { "Время ожидания истекло для версии $it" }
                    ?: "Время ожидания истекло"
                return CardUpdatePresentation(title, subtitle, NoProgress, true)
            }
            // The "still available" note is added only when the version is known.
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

        @JvmStatic
        fun mapBtState(btState: ConnectionState2, gpsLive: Boolean): ConnectionState =
            when (btState.ordinal) {
                0 -> ConnectionState.CONNECTING
                1 -> if (gpsLive) ConnectionState.LIVE else ConnectionState.CONFIGURING
                2 -> if (gpsLive) ConnectionState.LIVE else ConnectionState.STALE
                3 -> ConnectionState.DISCONNECTED
                else -> throw NoWhenBranchMatchedException()
            }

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
                        // The !! cannot fail here, because array classes always have a component
                        // type.
                        val valueType = value.javaClass.componentType!!
                        when {
                            // String arrays must be tested before CharSequence arrays, and both
                            // before Serializable, since String is both a CharSequence and
                            // Serializable.
                            Parcelable::class.java.isAssignableFrom(valueType) ->
                                @Suppress("UNCHECKED_CAST")
                                bundle.putParcelableArray(key, value as Array<Parcelable?>)

                            String::class.java.isAssignableFrom(valueType) ->
                                @Suppress("UNCHECKED_CAST")
                                bundle.putStringArray(key, value as Array<String?>)

                            CharSequence::class.java.isAssignableFrom(valueType) ->
                                @Suppress("UNCHECKED_CAST")
                                bundle.putCharSequenceArray(key, value as Array<CharSequence?>)

                            // Arrays of any other Serializable component are stored whole as a
                            // Serializable. Arrays of plain Any fall through and throw.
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

        @JvmStatic
        fun roundToInt(value: Float): Int =
            (value + if (value < 0f) -0.5f else 0.5f).toInt()

        @JvmStatic
        fun percentOf(value: Long, max: Long): Int? =
            if (max <= 0L) null
            else (value.coerceAtLeast(0L) * 100L / max).coerceIn(0L, 100L).toInt()

        // Samples the source matrix through the perspective transform, row by row.
        @JvmStatic
        @Throws(z1.i::class)
        fun rasterizeWithMatrix(
            source: F1.b_2,
            outputWidth: Int,
            outputHeight: Int,
            transform: F1.g_2,
        ): F1.b_2 {
            // Non-positive output sizes are rejected before any allocation.
            if (outputWidth <= 0 || outputHeight <= 0) {
                throw z1.i.h
            }
            val outputBuffer = F1.b_2(outputWidth, outputHeight)
            // Holds x,y pairs for every pixel of a single output row, interleaved.
            val arraySize = outputWidth * 2
            val points = FloatArray(arraySize)
            for (y in 0 until outputHeight) {
                val yCoord = y + 0.5f
                for (x in 0 until arraySize step 2) {
                    // Samples are taken at pixel centres, so column 3 becomes x = 3.5.
                    points[x] = x / 2 + 0.5f
                    points[x + 1] = yCoord
                }
                for (i in 0 until arraySize - 1 step 2) {
                    val px = points[i]
                    val py = points[i + 1]
                    // Each centre is divided by this denominator, which makes the mapping
                    // projective rather than affine.
                    val denominator = transform.f * py + transform.c * px + transform.i
                    points[i] = (transform.d * py + transform.a * px + transform.g) / denominator
                    points[i + 1] = (py * transform.e + px * transform.b + transform.h) / denominator
                }

                // Pull points lying just outside the image back onto its border, from both ends.
                val width = source.c
                val height = source.g
                var nudged = true
                var offset = 0
                // The scan stops at the first point that needed no nudge, so only the leading and
                // trailing runs of the row are checked here. Interior points rely on the
                // out-of-bounds catch below.
                while (offset < arraySize - 1 && nudged) {
                    val px = points[offset].toInt()
                    val py = points[offset + 1].toInt()
                    // A point more than one pixel outside the source fails the whole
                    // rasterization.
                    if (px < -1 || px > width || py < -1 || py > height) {
                        throw z1.i.h
                    }
                    nudged = false
                    if (px == -1) {
                        points[offset] = 0f
                        nudged = true
                    } else if (px == width) {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (py == -1) {
                        points[offset + 1] = 0f
                        nudged = true
                    } else if (py == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset += 2
                }
                nudged = true
                offset = arraySize - 2
                // This pass repeats the check from the right-hand end of the row.
                while (offset >= 0 && nudged) {
                    val px = points[offset].toInt()
                    val py = points[offset + 1].toInt()
                    if (px < -1 || px > width || py < -1 || py > height) {
                        throw z1.i.h
                    }
                    nudged = false
                    if (px == -1) {
                        points[offset] = 0f
                        nudged = true
                    } else if (px == width) {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (py == -1) {
                        points[offset + 1] = 0f
                        nudged = true
                    } else if (py == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset -= 2
                }

                // An index out of range in the source is reported as the same z1.i.h as the other
                // sampling failures.
                for (i in 0 until arraySize step 2) {
                    try {
                        if (source.b(points[i].toInt(), points[i + 1].toInt())) {
                            outputBuffer.f(i / 2, y)
                        }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        throw z1.i.h
                    }
                }
            }
            return outputBuffer
        }

        @JvmStatic
        fun nodesMatch(first: Array<I.e_2>?, second: Array<I.e_2>?): Boolean {
            if (first == null || second == null) return false
            if (first.size != second.size) return false
            for (i in first.indices) {
                val node = first[i]
                val other = second[i]
                if (node.a_3 != other.a_3 || node.b.size != other.b.size) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun setLayoutDirection2(drawable: Drawable, layoutDirection: Int): Boolean {
            return if (Build.VERSION.SDK_INT >= 23) {
                G.a_2.n(drawable, layoutDirection)
            } else {
                // The lookup runs once, whether or not the method is found. After a failed invoke
                // the method is dropped, so later calls return false without retrying.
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

        // Returns 0 when granted, -1 when the permission is denied, -2 when its app op is not allowed.
        @JvmStatic
        fun checkPermission(context: Context, permission: String): Int {
            val myPid = Process.myPid()
            val myUid = Process.myUid()
            var packageName: String? = context.packageName
            // -1 is PackageManager.PERMISSION_DENIED.
            if (context.checkPermission(permission, myPid, myUid) == -1) {
                return -1
            }
            val sdk = Build.VERSION.SDK_INT
            // Below API 23 no op is looked up, so only the manifest check applies.
            val op = if (sdk >= 23) F.b_2.c(permission) else null
            if (op != null) {
                if (packageName == null) {
                    val packages = context.packageManager.getPackagesForUid(myUid)
                    if (packages == null || packages.isEmpty()) {
                        return -1
                    }
                    // The first package of this uid is used when the context reports no package
                    // name.
                    packageName = packages[0]
                }
                val currentUid = Process.myUid()
                val currentPackage = context.packageName
                val mode = if (currentUid == myUid && currentPackage == packageName && sdk >= 29) {
                    val manager = F.i.b(context)
                    val callingUid = Binder.getCallingUid()
                    // A missing manager counts as mode 1, which makes the result -2.
                    val callingMode = manager?.checkOpNoThrow(op, callingUid, packageName) ?: 1
                    if (callingMode == 0) {
                        manager?.checkOpNoThrow(op, myUid, F.i.a(context)) ?: 1
                    } else {
                        callingMode
                    }
                } else if (sdk >= 23) {
                    F.b_2.b(F.b_2.a(context) as AppOpsManager, op, packageName)
                } else {
                    1
                }
                if (mode != 0) {
                    return -2
                }
            }
            return 0
        }

        @JvmStatic
        fun setTintCompat(drawable: Drawable, tint: Int) {
            drawable.setTint(tint)
        }

        @JvmStatic
        fun clampFloat(value: Float, min: Float, max: Float): Float =
            if (value < min) min else if (value > max) max else value

        @JvmStatic
        fun shouldRefresh(state: StatusUtils, now: Long, cacheWindow: Long): Boolean = when (state) {
            NeverChecked -> true
            is ErrorStatus -> false
            is TimedStatus -> false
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
            NeverChecked, is ErrorStatus -> false
            is TimedStatus -> false
            else -> throw NoWhenBranchMatchedException()
        }

        @JvmStatic
        fun clearColorFilterRecursive(drawable: Drawable) {
            if (Build.VERSION.SDK_INT >= 23) {
                drawable.clearColorFilter()
                return
            }
            drawable.clearColorFilter()
            if (drawable is InsetDrawable) {
                clearColorFilterRecursive(drawable.drawable!!)
                return
            }
            if (drawable is J.c_2) {
                clearColorFilterRecursive((drawable as J.d_2).k)
                return
            }
            if (drawable is DrawableContainer) {
                val state = drawable.constantState as DrawableContainer.DrawableContainerState?
                if (state != null) {
                    val count = state.childCount
                    for (i in 0 until count) {
                        val child = state.getChild(i) ?: continue
                        clearColorFilterRecursive(child)
                    }
                }
            }
        }

        // Whether a failed install of this category should be reported on the card.
        @JvmStatic
        fun canRetry(h: UpdatesSnapshot, category: Category): Boolean = when (category) {
            Category.APP -> h.appCheck is UpdateAvailable || h.firmwareCheck !is UpdateAvailable
            Category.FIRMWARE -> h.firmwareCheck is UpdateAvailable || h.appCheck !is UpdateAvailable
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // Only IOException is swallowed.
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

        @JvmStatic
        fun describeUpdateError(reason: ErrorReason): String = when (reason.ordinal) {
            0 -> "нет соединения с сервером обновлений"
            1 -> "сервер обновлений вернул ошибку"
            2 -> "не удалось разобрать ответ сервера"
            3 -> "недоступен контекст устройства"
            4 -> "неизвестная ошибка"
            else -> throw NoWhenBranchMatchedException()
        }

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

        @JvmStatic
        fun buildUpdateModel(h: UpdatesSnapshot): UpdateCardModel {
            val appCheck = h.appCheck
            val firmwarePhase = h.firmwarePhase
            val appPhase = h.appPhase
            val firmwareCheck = h.firmwareCheck
            // The version appears in subtitles only while the app check holds an offer. Otherwise
            // those subtitles are null.
            val appInstallingVersion = if (appCheck is UpdateAvailable) appCheck.available.version else null

            // App update in progress
            var hero: CardUpdatePresentation? = when (appPhase) {
                EmptyTrigger, NoOpEvent, is ErrorEvent -> null
                Token -> CardUpdatePresentation(
                    "Подготавливаем обновление приложения",
                    appInstallingVersion?.let { "Готовим версию $it к установке" },
                    IndeterminateProgress,
                    false,
                )
                is DownloadingState -> {
                    // A null percent switches the card to indeterminate progress.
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
                val fwInstallingVersion = if (firmwareCheck is UpdateAvailable) firmwareCheck.available.version else null
                hero = when (firmwarePhase) {
                    EmptyTrigger, NoOpEvent, is ErrorEvent -> null
                    Token -> CardUpdatePresentation(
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
                // A failed install is shown only when canRetry allows it. Otherwise the cascade
                // moves on to the firmware failure or to the check errors.
                if (appFailed != null && canRetry(h, Category.APP)) {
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

            // This is reached, for example, when both checks are IdleResult and no phase is
            // active.
            val presentation = hero
                ?: CardUpdatePresentation("Сервер обновлений недоступен", null, NoProgress, false)

            // Failure headlines set retry, which turns the button into "Повторить".
            val buttonLabel = if (presentation.retry) "Повторить" else "Проверить сейчас"
            val busy: Boolean
            // The card is busy while either phase is mid-transfer or either check is running.
            // Otherwise both check results are validated by checkStateKnown.
            if (!isTerminalPhase(appPhase) && !isTerminalPhase(firmwarePhase) &&
                appCheck != CheckingState && firmwareCheck != CheckingState
            ) {
                checkStateKnown(appCheck)
                checkStateKnown(firmwareCheck)
                busy = false
            } else {
                busy = true
            }
            val actions = mutableSetOf(UpdateAction.CHECK_NOW)
            // Install actions are offered only when neither side has a transfer running. CHECK_NOW
            // is always present.
            if (!isTerminalPhase(appPhase) && !isTerminalPhase(firmwarePhase)) {
                if (appCheck is UpdateAvailable) actions.add(UpdateAction.INSTALL_APP)
                if (firmwareCheck is UpdateAvailable) actions.add(UpdateAction.INSTALL_FIRMWARE)
            }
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

        @JvmStatic
        fun wrapDrawable(drawable: Drawable): Drawable {
            if (Build.VERSION.SDK_INT >= 23 || drawable is J.b_2) {
                return drawable
            }
            val wrapper = J.d_2()
            wrapper.i = wrapper.b()
            wrapper.d(drawable)
            J.d_2.a()
            return wrapper
        }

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

        @JvmStatic
        fun joinPositiveKeys(map: Map<CellTypeKey, Int?>): String {
            // Keys are listed in enum declaration order, and null or non-positive counts are
            // omitted. For example, {X=2, Y=0} gives "X=2".
            val parts = CellTypeKey.values().filter { (map[it] ?: 0) > 0 }
            return parts.joinToString(", ") { "$it=${map[it] ?: 0}" }
        }

        @JvmStatic
        fun parsePathNodes(pathData: String): Array<I.e_2> {
            val nodes = ArrayList<I.e_2>()
            // The first character is taken to be a command, so the scan for the next command
            // starts at index 1.
            var end = 1
            var start = 0
            while (end < pathData.length) {
                // Advance to the next command letter; 'e'/'E' belong to exponents.
                while (end < pathData.length) {
                    val c = pathData[end]
                    // A negative or zero product means c lies in 'A'..'Z' or in 'a'..'z'.
                    if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) && c != 'e' && c != 'E') {
                        break
                    }
                    end++
                }
                val segment = pathData.substring(start, end).trim { it <= ' ' }
                if (segment.isNotEmpty()) {
                    // z/Z closes the path and carries no numbers.
                    val values = if (segment[0] != 'z' && segment[0] != 'Z') {
                        try {
                            // The segment length is an upper bound on how many numbers it can
                            // hold, and the array is trimmed to count at the end.
                            val results = FloatArray(segment.length)
                            val totalLength = segment.length
                            // Index 0 is the command letter.
                            var startPosition = 1
                            var count = 0
                            while (startPosition < totalLength) {
                                var currentIndex = startPosition
                                var isPrevExponential = false
                                var secondDot = false
                                var foundSeparator = false
                                var endWithNegOrDot = false
                                while (currentIndex < segment.length) {
                                    when (segment[currentIndex]) {
                                        ' ' -> {
                                            isPrevExponential = false
                                            foundSeparator = true
                                        }
                                        'E', 'e' -> isPrevExponential = true
                                        ',' -> {
                                            isPrevExponential = false
                                            foundSeparator = true
                                        }
                                        '-' -> {
                                            // A '-' starts a new number unless it opens the
                                            // current one or follows an exponent marker. So "1-2"
                                            // is two numbers and "1e-2" is one.
                                            if (currentIndex != startPosition && !isPrevExponential) {
                                                foundSeparator = true
                                                endWithNegOrDot = true
                                            }
                                            isPrevExponential = false
                                        }
                                        '.' -> {
                                            // A second '.' starts a new number, so "0.5.5" reads
                                            // as 0.5 and .5.
                                            if (!secondDot) {
                                                secondDot = true
                                            } else {
                                                foundSeparator = true
                                                endWithNegOrDot = true
                                            }
                                            isPrevExponential = false
                                        }
                                        else -> isPrevExponential = false
                                    }
                                    if (foundSeparator) break
                                    currentIndex++
                                }
                                if (startPosition < currentIndex) {
                                    results[count] = segment.substring(startPosition, currentIndex).toFloat()
                                    count++
                                }
                                // When a number ends at '-' or '.', that character is the first
                                // one of the next number, so it is not skipped.
                                startPosition = if (endWithNegOrDot) currentIndex else currentIndex + 1
                            }
                            copyFloatArray(results, count)
                        } catch (e: NumberFormatException) {
                            // Malformed numbers are rethrown with the offending segment in the
                            // message.
                            throw RuntimeException("error in parsing \"$segment\"", e)
                        }
                    } else {
                        FloatArray(0)
                    }
                    nodes.add(I.e_2(segment[0], values))
                }
                start = end
                end++
            }
            // A one-letter command at the very end, such as a trailing "z", is not reached by the
            // loop and is added here.
            if (end - start == 1 && start < pathData.length) {
                nodes.add(I.e_2(pathData[start], FloatArray(0)))
            }
            return nodes.toTypedArray()
        }

        @JvmStatic
        fun parsePath(pathData: String): Path {
            val path = Path()
            val nodes = parsePathNodes(pathData)
            try {
                I.e_2.b(nodes, path)
                return path
            } catch (e: RuntimeException) {
                throw RuntimeException("Error in parsing $pathData", e)
            }
        }

        @JvmStatic
        fun copyPathNodes(source: Array<I.e_2>): Array<I.e_2> =
            Array(source.size) { I.e_2(source[it]) }

        @JvmStatic
        fun distanceFloat(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            val dx = (x1 - x2).toDouble()
            val dy = (y1 - y2).toDouble()
            return sqrt(dy * dy + dx * dx).toFloat()
        }

        @JvmStatic
        fun distanceInt(x1: Int, y1: Int, x2: Int, y2: Int): Float {
            val dx = (x1 - x2).toDouble()
            val dy = (y1 - y2).toDouble()
            return sqrt(dy * dy + dx * dx).toFloat()
        }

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

        @JvmStatic
        fun getParcelableCompat(key: String, bundle: Bundle): Any? {
            return if (Build.VERSION.SDK_INT >= 34) {
                M.a_2.b(key, bundle)
            } else {
                // Below API 34, a stored value that is not a d.a_2 gives null.
                val parcelable = bundle.getParcelable<Parcelable>(key)
                if (d.a_2::class.java.isInstance(parcelable)) parcelable else null
            }
        }

        @JvmStatic
        fun getLayoutDirection2(drawable: Drawable): Int {
            return if (Build.VERSION.SDK_INT >= 23) {
                G.a_2.c(drawable)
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
                // 0 is the left-to-right direction, returned whenever the value cannot be read.
                0
            }
        }

        @JvmStatic
        fun describeNeighbor(entry: NetworkEntry?, fallbackZeros: Boolean, ip: String?): Pair<String, String?> {
            if (ip != null && !ip.startsWith("127.")) {
                if (!fallbackZeros) return "na" to "-"
                if (entry == null) return "none" to "-"
                return (entry.flags + "/" + entry.mac) to entry.device
            }
            return "-" to "-"
        }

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
