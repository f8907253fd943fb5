/*
 * Static helpers grouped in one companion: decoding device packets into fix and model objects,
 * focus-search geometry on rectangles, building diagnostic lines, converting phone observations,
 * classifying screen sizes, and small precondition checks. Several feed one another.
 * overlapsInBeam and distanceAlongDirection serve beats, and findIntParam serves
 * buildLocationInfo. getDeviceType picks the SettingsSpec in getScreenDimensions, and
 * buildGateState gathers a Gate that formatGateLine prints. The only mutable state is the
 * reflection cache that setWindowLayoutType uses below API 23. The packet and record parsers
 * return null on short or malformed input, while the direction helpers and typeIndex throw
 * IllegalArgumentException for values they do not handle.
 */
package app.sync

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.os.StatFs
import android.text.InputFilter
import android.text.method.TransformationMethod
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.CompoundButton
import android.widget.EdgeEffect
import android.widget.PopupWindow
import app.compass.ProviderFix
import app.device.model.BaseFix
import app.device.model.DeviceInfo
import app.device.model.DisplayConfig
import app.device.model.IntTriple
import app.device.model.MarkerStyle
import app.device.model.PagedList
import app.device.model.ParcelableIntPair
import app.device.model.Size2
import app.device.model.TrackSeries
import app.device.model.TrackedLocation
import app.usb.EntryDecoder
import app.gnss.ActiveState
import app.connection.ConnectionType
import app.gnss.FixMode
import app.device.protocol.MessageType
import app.hints.ScreenSize
import app.hints.SettingsSpec
import app.status.StatusUtils
import app.phone.ScaleResult
import app.phone.Gate
import app.phone.NetSource
import app.phone.NetworkStateTracker
import app.phone.ObservationKind
import app.phone.PhoneHubs
import app.phone.PhoneObservation
import app.setup.ByteOrder2
import app.setup.DeviceHelper
import app.sources.ParkAnchorRecord
import app.strings.StringDecoder
import app.tracking.OsrmSettings
import app.tracking.ConnectionTracker
import app.tracking.AppState
import app.tracking.FusionGate
import app.tracking.HuLinkState
import app.tracking.LinkedState
import app.tracking.LostState
import app.tracking.FusionNetwork
import app.tracking.NoKeyState
import app.tracking.PairKeyManager
import app.tracking.RejectedState
import androidx.core.content.ContextCompat
import com.google.android.material.resources.MaterialAttributes
import androidx.core.widget.PopupWindowCompat
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Collections
import java.util.Locale

abstract class CompatUtils {
    companion object {
        // ViewCompat reflection cache fields
        var setWindowLayoutTypeMethod: Method? = null
        /**
         * The flag turns true after the first lookup even when it fails, so the private method is
         * looked up at most once per process and a null method afterwards makes the call a no-op.
         */
        var setWindowLayoutTypeFetched = false

        // Finds the first entry starting with the prefix and reads the integer after '='
        fun findIntParam(prefix: String, entries: List<String>?): Int? {
            // Only the first entry with the prefix counts, so entries ["wifis=x", "wifis=3"] give
            // null, not 3. The value is everything after the first '=', so "wifis=3" gives 3. A
            // null list, no match or a non-integer value gives null.
            if (entries != null) {
                val entry = entries.firstOrNull { it.startsWith(prefix) }
                if (entry != null) {
                    return entry.substringAfter('=').toIntOrNull()
                }
            }
            return null
        }

        /**
         * Memory and free-space reads are wrapped in runCatching, so a failing service or StatFs
         * shows as "-" instead of throwing. Sizes use integer division by 1048576, so
         * 3,999,999,999 bytes reports 3814. abi32only is 1 when no 64-bit ABI is listed and 0
         * otherwise, and an empty ABI list prints "-". A result reads like #
         * HU_HW=abi:arm64-v8a;armeabi-v7a,abi32only:0,ram_mb:3814,free_mb:-,sdk: followed by the
         * API level.
         */
        fun formatHardwareInfo(context: Context): String {
            val ramMb = runCatching {
                val info = ActivityManager.MemoryInfo()
                val systemService = context.getSystemService("activity")
                (systemService as ActivityManager).getMemoryInfo(info)
                info.totalMem / 1048576
            }.getOrNull()
            val freeMb = runCatching {
                StatFs(context.filesDir.path).availableBytes / 1048576
            }.getOrNull()
            val abis = Build.SUPPORTED_ABIS?.toList() ?: emptyList()
            val abis64 = Build.SUPPORTED_64_BIT_ABIS
            val abi32Only = if (abis64 != null && abis64.size != 0) 0 else 1
            val sdk = Build.VERSION.SDK_INT
            val joined = abis.joinToString(";")
            return StringBuilder("# HU_HW=abi:").append(if (joined.length == 0) "-" else joined)
                .append(",abi32only:").append(abi32Only)
                .append(",ram_mb:").append(ramMb ?: "-")
                .append(",free_mb:").append(freeMb ?: "-")
                .append(",sdk:").append(sdk).toString()
        }

        /**
         * Maps each single flag 1, 2, 4 … 512 to its bit position 0 to 9, so 64 gives 6. A
         * combined value such as 3, or any other value, throws with the value in the message.
         */
        fun typeIndex(type: Int): Int = when (type) {
            1 -> 0; 2 -> 1; 4 -> 2; 8 -> 3
            16 -> 4; 32 -> 5; 64 -> 6; 128 -> 7
            256 -> 8; 512 -> 9
            else -> throw IllegalArgumentException(app.debuglog.Utils.concatStringInt(type, "type needs to be >= FIRST and <= LAST, type="))
        }

        /**
         * Tests whether dest lies further along the direction than source. For 17, dest.left must
         * be below source.left, and source must either reach past dest.right or start at or after
         * it. So source 100..200 against dest 0..50 gives true, and against dest 150..250 gives
         * false. The other three codes apply the same test to the top, right and bottom edges.
         */
        fun isInDirection(direction: Int, source: Rect, dest: Rect): Boolean = when (direction) {
            17 -> (source.right > dest.right || source.left >= dest.right) && source.left > dest.left
            33 -> (source.bottom > dest.bottom || source.top >= dest.bottom) && source.top > dest.top
            66 -> (source.left < dest.left || source.right <= dest.left) && source.right < dest.right
            130 -> (source.top < dest.top || source.bottom <= dest.top) && source.bottom < dest.bottom
            else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }

        /**
         * This is the gap between source's leading edge and dest's facing edge, clamped at 0. For
         * 17 with source.left 100 and dest.right 40 it is 60, and an overlapping dest gives 0. For
         * 66 and 130 the operands swap, so the gap is positive when dest lies ahead.
         */
        fun distanceAlongDirection(direction: Int, source: Rect, dest: Rect): Int {
            val near: Int
            val far: Int
            when (direction) {
                17 -> { near = source.left; far = dest.right }
                33 -> { near = source.top; far = dest.bottom }
                66 -> { near = dest.left; far = source.right }
                130 -> { near = dest.top; far = source.bottom }
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
            return Math.max(0, near - far)
        }

        /**
         * Sorts a copy, so the caller's list keeps its order. An odd size returns the middle
         * value, and an even size returns the mean of the two middle ones: [4, 1, 3, 2] sorts to
         * [1, 2, 3, 4] and gives 2.5. An empty list reaches list[-1] and throws
         * IndexOutOfBoundsException.
         */
        fun median(xs: ArrayList<Double>): Double {
            val list = xs.sorted()
            val size = list.size
            val half = size / 2
            if (size % 2 == 1) {
                return list[half]
            }
            val lower = list[half - 1]
            return (list[half] + lower) / 2.0
        }

        /**
         * Distance between the two centers on the axis across the movement: horizontal centers for
         * 33 and 130, vertical centers for 17 and 66. Centers use integer division, so source from
         * 0 with width 100 and dest from 40 with width 20 both center at 50, giving 0.
         */
        fun centerOffsetAcross(direction: Int, source: Rect, dest: Rect): Int = when (direction) {
            33, 130 -> Math.abs((source.width() / 2 + source.left) - (dest.width() / 2 + dest.left))
            17, 66 -> Math.abs((source.height() / 2 + source.top) - (dest.height() / 2 + dest.top))
            else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }

        /**
         * Byte 0 is a sequence number and byte 1 selects the MessageType. A payload under 2 bytes,
         * an unknown code or a type without a branch gives null, and each branch returns null when
         * the payload is shorter than its fixed layout. Multi-byte fields go through DeviceHelper
         * with the listed width and signedness, and fixed divisors then scale them.
         */
        fun parsePacket(data: ByteArray, source: ConnectionType): BaseFix? {
            if (data.size >= 2) {
                val typeCode = data[1]
                val type = MessageType.entries.firstOrNull { it.code.toInt() == typeCode.toInt() } ?: MessageType.UNKNOWN
                if (type == MessageType.PVT) {
                    if (data.size < 40) {
                        return null
                    }
                    // PVT layout: the year is at 4-5, month to second at 6-10 and nanoseconds at
                    // 11-14. Longitude and latitude at 15-22 are in units of 1e-7 degree.
                    // Accuracy, speed and bearing follow, divided by 1000, 1000 and 100000.
                    val year = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_16, data[4], data[5]).toInt()
                    val month = data[6]
                    val day = data[7]
                    val hour = data[8]
                    val minute = data[9]
                    val second = data[10]
                    val rawNanos = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_32, data[11], data[12], data[13], data[14]).toInt()
                    // An unsigned 32-bit value above Int.MAX_VALUE turns negative after toInt and
                    // is replaced by 0.
                    val nanos = if (rawNanos < 0) 0 else rawNanos
                    val sequence = data[0].toInt()
                    val valid = data[3].toInt() == 1
                    // The date fields are read as UTC. An out-of-range value such as month 0 or
                    // nanoseconds above 999999999 makes LocalDateTime.of throw DateTimeException
                    // instead of returning null.
                    val timeMs = LocalDateTime.of(year, month.toInt(), day.toInt(), hour.toInt(), minute.toInt(), second.toInt(), nanos)
                        .atZone(ZoneOffset.UTC).toInstant().toEpochMilli()
                    // A raw longitude of 375000000 becomes 37.5 degrees, and a raw bearing of
                    // 9000000 later becomes 90.0.
                    val lonDegrees = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_32, data[15], data[16], data[17], data[18]) / 1.0E7
                    val latDegrees = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_32, data[19], data[20], data[21], data[22]) / 1.0E7
                    val accuracy = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_32, data[23], data[24], data[25], data[26]) / 1000.0f
                    val speed = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_32, data[27], data[28], data[29], data[30]) / 1000.0f
                    val bearing = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_32, data[31], data[32], data[33], data[34]) / 100000.0f
                    // An unrecognized active-state byte falls back to NOT_ACTIVE, and an
                    // unrecognized fix-mode byte to FixMode.UNKNOWN, so the packet is not rejected
                    // for them.
                    val activeState = when (data[37].toInt()) {
                        0 -> ActiveState.NOT_ACTIVE
                        1 -> ActiveState.ACTIVE
                        2 -> ActiveState.SPOOFING
                        else -> ActiveState.NOT_ACTIVE
                    }
                    // Bytes 35-36 are read as unsigned 16-bit and divided by 100, so 1234 gives
                    // 12.34. Bytes 38-39 are a signed 16-bit value.
                    val horizontalSpeed = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_16, data[35], data[36]).toInt() / 100.0f
                    val satelliteCount = DeviceHelper.bytesToLong(ByteOrder2.SIGNED_16, data[38], data[39]).toInt()
                    val info = DeviceInfo(StringDecoder.decode(-8854448116422163395L), StringDecoder.decode(-8854448120717130691L))
                    val fixMode = when (data[2].toInt()) {
                        0 -> FixMode.NO
                        1 -> FixMode.DR
                        2 -> FixMode.D2
                        3 -> FixMode.D3
                        4 -> FixMode.GNSS_DR
                        5 -> FixMode.TIME
                        else -> FixMode.UNKNOWN
                    }
                    // The packet holds the longitude before the latitude.
                    return TrackedLocation(latDegrees, lonDegrees, accuracy, bearing, speed, timeMs, valid, fixMode, horizontalSpeed, activeState, sequence, source, info, satelliteCount, false)
                }
                if (type == MessageType.SAT) {
                    if (data.size < 3) {
                        return null
                    }
                    val sequence = data[0].toInt()
                    val count = data[2].toInt()
                    // One EntryDecoder over the whole packet maps each index from 0 to count - 1
                    // to an entry. The length check covers only the 3-byte header.
                    val list = (0 until count.toInt()).asSequence().map(EntryDecoder(data, 0)).toList()
                    return PagedList(sequence, count, list as List<MarkerStyle>)
                }
                if (type == MessageType.RF) {
                    if (data.size < 3) {
                        return null
                    }
                    val sequence = data[0].toInt()
                    val value = data[2].toInt()
                    return Size2(sequence, value)
                }
                if (type == MessageType.SPECTRUM) {
                    // SPECTRUM needs 271 bytes: 256 level bytes at 2-257 read as unsigned 0-255,
                    // three unsigned 32-bit values at 258-269, and one final byte at 270.
                    if (data.size < 271) {
                        return null
                    }
                    val sequence = data[0].toInt()
                    val bins = data.sliceArray(2 until 258)
                    val levels = ArrayList<Number>(bins.size)
                    for (bin in bins) {
                        levels.add(bin.toInt() and 0xff)
                    }
                    val first = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_32, data[258], data[259], data[260], data[261])
                    val second = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_32, data[262], data[263], data[264], data[265])
                    val third = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_32, data[266], data[267], data[268], data[269])
                    val last = data[270].toLong()
                    return TrackSeries(sequence, first, second, third, last, levels)
                }
                // OTP carries an unsigned 32-bit value at 2-5 and a status byte at 6. TIME, in the
                // next branch, carries only the 32-bit value and needs 6 bytes.
                if (type == MessageType.OTP) {
                    if (data.size < 7) {
                        return null
                    }
                    val sequence = data[0].toInt()
                    val value = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_32, data[2], data[3], data[4], data[5]).toInt()
                    val status = data[6].toInt()
                    return IntTriple(sequence, value, status)
                }
                if (type == MessageType.TIME) {
                    if (data.size < 6) {
                        return null
                    }
                    val sequence = data[0].toInt()
                    val value = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_32, data[2], data[3], data[4], data[5]).toInt()
                    return ParcelableIntPair(sequence, value)
                }
                if (type == MessageType.IMU) {
                    // IMU needs 16 bytes for its base fields. Bytes 14-19 are read only when at
                    // least 20 bytes arrived and bytes 20-25 only with 26; otherwise those fields
                    // are 0. Bits 0 and 1 of byte 12 give the two boolean flags.
                    if (data.size < 16) {
                        return null
                    }
                    val sequence = data[0].toInt()
                    val first = DeviceHelper.bytesToFloat(data[2], data[3], data[4], data[5])
                    val second = DeviceHelper.bytesToFloat(data[6], data[7], data[8], data[9])
                    val value = DeviceHelper.bytesToLong(ByteOrder2.UNSIGNED_16, data[10], data[11]).toInt()
                    val flags = data[12]
                    val z = (flags.toInt() and 1) != 0
                    val z2 = (flags.toInt() and 2) != 0
                    val status = data[13].toInt()
                    val horizontalSpeed = if (data.size >= 20) DeviceHelper.bytesToLong(ByteOrder2.SIGNED_16, data[14], data[15]) / 100.0f else 0.0f
                    val altitude = if (data.size >= 20) DeviceHelper.bytesToFloat(data[16], data[17], data[18], data[19]) else 0.0f
                    val heading = if (data.size >= 26) DeviceHelper.bytesToLong(ByteOrder2.SIGNED_16, data[20], data[21]).toInt() else 0
                    val verticalSpeed = if (data.size >= 26) DeviceHelper.bytesToLong(ByteOrder2.SIGNED_16, data[22], data[23]).toInt() else 0
                    val rawAccel = if (data.size >= 26) DeviceHelper.bytesToLong(ByteOrder2.SIGNED_16, data[24], data[25]).toInt() else 0
                    return DisplayConfig(sequence, first, second, value, z, z2, status, horizontalSpeed, altitude, heading, verticalSpeed, rawAccel)
                }
                return null
            }
            return null
        }

        // Format: lat,lon,int[,time[,flag]]
        fun parseAnchorRecord(line: String): ParkAnchorRecord? {
            // Accepts 3 to 5 fields; any other count, or a non-numeric first, second or third
            // field, gives null. The time is kept only when positive, and the flag is true only
            // for the text "1". So "10.5,20.25,15" gives time null and flag false, and
            // "10.5,20.25,15,0,1" gives time null and flag true.
            val parts = line.split(',')
            val size = parts.size
            if (3 <= size && size < 6) {
                val lat = parts[0].toDoubleOrNull() ?: return null
                val lon = parts[1].toDoubleOrNull() ?: return null
                val accuracy = parts[2].toIntOrNull() ?: return null
                val time = parts.getOrNull(3)?.toLongOrNull()?.takeIf { it > 0L }
                val flag = parts.getOrNull(4) == "1"
                return ParkAnchorRecord(lat, lon, accuracy, time, flag)
            }
            return null
        }

        /**
         * API 23 and above go through PopupWindowCompat. Older levels invoke the private method
         * found by reflection, and every lookup or invoke failure is swallowed, so the call can
         * end with no effect.
         */
        fun setWindowLayoutType(window: PopupWindow, layoutType: Int) {
            if (Build.VERSION.SDK_INT >= 23) {
                PopupWindowCompat.setWindowLayoutType(window, layoutType)
                return
            }
            if (!setWindowLayoutTypeFetched) {
                try {
                    val declared = PopupWindow::class.java.getDeclaredMethod("setWindowLayoutType", Int::class.javaPrimitiveType)
                    setWindowLayoutTypeMethod = declared
                    declared.isAccessible = true
                } catch (e: Exception) {
                    // best effort on older platforms
                }
                setWindowLayoutTypeFetched = true
            }
            val method = setWindowLayoutTypeMethod
            if (method != null) {
                try {
                    method.invoke(window, layoutType)
                } catch (e: Exception) {
                    // best effort on older platforms
                }
            }
        }

        /**
         * Each ScreenSize from getDeviceType maps to one fixed SettingsSpec. PHONE is the only row
         * with the short Latin labels; the other four use the same set of label texts.
         */
        fun getScreenDimensions(context: Context): SettingsSpec = when (getDeviceType(context)) {
            ScreenSize.SMALL_PHONE -> SettingsSpec(18f, 14f, 11f, 14f, 14f, 8, 1.0f, 14f, 11f, 320, 280, 1200, 280, 0.28f, 48, 8, 20f, 20f, 10, 6, "СКОРОСТЬ", "СПУТНИКИ", "ТОЧНОСТЬ", 28, 26)
            ScreenSize.PHONE -> SettingsSpec(22f, 18f, 14f, 18f, 18f, 16, 1.0f, 18f, 14f, 420, 340, 1600, 340, 0.25f, 50, 6, 18f, 18f, 12, 16, "SPEED", "SAT", "ACCU", 32, 26)
            ScreenSize.SMALL_TABLET -> SettingsSpec(30f, 24f, 18f, 24f, 24f, 16, 1.0f, 24f, 18f, 480, 400, 2200, 400, 0.22f, 64, 8, 22f, 22f, 14, 26, "СКОРОСТЬ", "СПУТНИКИ", "ТОЧНОСТЬ", 36, 38)
            ScreenSize.TABLET -> SettingsSpec(36f, 30f, 20f, 30f, 30f, 26, 1.4f, 30f, 20f, 560, 480, 1600, 480, 0.25f, 72, 10, 32f, 32f, 16, 100, "СКОРОСТЬ", "СПУТНИКИ", "ТОЧНОСТЬ", 48, 48)
            ScreenSize.LARGE_TABLET -> SettingsSpec(28f, 22f, 18f, 22f, 22f, 32, 2.0f, 22f, 18f, 640, 520, 4800, 520, 0.18f, 80, 16, 36f, 36f, 18, 120, "СКОРОСТЬ", "СПУТНИКИ", "ТОЧНОСТЬ", 56, 56)
        }

        /**
         * Reads one attribute from the platform Activity animation style, and an attribute the
         * style does not define gives -1. The typed array is recycled before returning.
         */
        fun getActivityAnimationResource(context: Context, attr: Int): Int {
            val obtainStyledAttributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            val resourceId = obtainStyledAttributes.getResourceId(0, -1)
            obtainStyledAttributes.recycle()
            return resourceId
        }

        // Whether the first candidate is a better focus target than the second
        fun beats(direction: Int, source: Rect, first: Rect, second: Rect): Boolean {
            // Returns false unless first overlaps the beam and second does not. It then returns
            // true when second's edge is not yet past source's leading edge (for 17, source.left
            // below second.right). Past that, for 33 and 130 first loses when its gap is at least
            // second's far-edge distance, with a minimum of 1. Moving 33 with first 30 away and
            // source.top - second.top = 20, 30 ≥ 20 gives false. For 17 and 66 the result is true.
            val firstOverlaps = overlapsInBeam(direction, source, first)
            if (!overlapsInBeam(direction, source, second) && firstOverlaps) {
                val secondNotAhead = when (direction) {
                    17 -> source.left < second.right
                    33 -> source.top < second.bottom
                    66 -> source.right > second.left
                    130 -> source.bottom > second.top
                    else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                }
                if (secondNotAhead) {
                    return true
                }
                if (direction != 17 && direction != 66) {
                    val distance = distanceAlongDirection(direction, source, first)
                    val farEdge = when (direction) {
                        17 -> source.left - second.left
                        33 -> source.top - second.top
                        66 -> second.right - source.right
                        130 -> second.bottom - source.bottom
                        else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                    }
                    if (distance >= Math.max(1, farEdge)) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        /**
         * A network observation takes its net source from the first hint equal to wifi, cell or
         * unknown, and its counts from the wifis= and cells= hints. Other kinds, or null hints,
         * leave these three null. The rest is copied from the fix, with receivedMs stored as
         * receivedAtHuElapsedMs.
         */
        fun buildLocationInfo(kind: ObservationKind, fix: ProviderFix, receivedMs: Long): PhoneObservation {
            val tags = fix.sourceHints
            val isNetwork = kind == ObservationKind.NETWORK
            val netSource: NetSource? = if (isNetwork) {
                when (tags?.firstOrNull { it == "wifi" || it == "cell" || it == "unknown" }) {
                    "wifi" -> NetSource.WIFI
                    "cell" -> NetSource.CELL
                    "unknown" -> NetSource.UNKNOWN
                    else -> null
                }
            } else {
                null
            }
            val wifiCount = if (isNetwork) findIntParam("wifis=", tags) else null
            val cellCount = if (isNetwork) findIntParam("cells=", tags) else null
            return PhoneObservation(
                kind = kind, lat = fix.lat, lon = fix.lon, accuracyM = fix.horizontalAccuracyM, capturedAtUnixMs = fix.capturedAtUnixMs,
                ageMs = fix.ageMs, receivedAtHuElapsedMs = receivedMs, isMock = fix.isMock, hasSpeed = fix.hasSpeed, speedMps = fix.speedMps,
                speedAccuracyMps = fix.speedAccuracyMps, hasBearing = fix.hasBearing, bearingDeg = fix.bearingDeg,
                bearingAccuracyDeg = fix.bearingAccuracyDeg, netSource = netSource, wifis = wifiCount, cells = cellCount,
                sourceHints = tags, sky = fix.sky
            )
        }

        /**
         * For 17 and 66 the vertical spans of source and dest must meet, and for 33 and 130 the
         * horizontal spans. Edges are inclusive, so a dest whose top equals source.bottom still
         * overlaps.
         */
        fun overlapsInBeam(direction: Int, source: Rect, dest: Rect): Boolean = when (direction) {
            17, 66 -> dest.bottom >= source.top && dest.top <= source.bottom
            33, 130 -> dest.right >= source.left && dest.left <= source.right
            else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }

        /**
         * The kind, receivedMs, network source and counts are not carried back into the
         * ProviderFix.
         */
        fun toProviderFix(obs: PhoneObservation): ProviderFix =
            ProviderFix(
                true, obs.lat, obs.lon, obs.accuracyM, obs.capturedAtUnixMs, obs.ageMs, obs.isMock, obs.hasSpeed,
                obs.speedMps, obs.speedAccuracyMps, obs.hasBearing, obs.bearingDeg, obs.bearingAccuracyDeg,
                obs.sourceHints?.map { it.toString() }, obs.sky
            )

        // Builds a CSV row for the header, right-aligning the tail's columns
        fun buildPhoneOnlyRow(timeMs: Long, tail: String, header: List<String>): String {
            // Starts with one empty cell per header column and fills timestamp and t_sys_ms with
            // timeMs and trust_reason with phone_only where those columns exist. It then writes
            // the tail's fields into the last columns, overwriting any of those three that fall
            // there. With a 5-column header and tail "a,b" the offset is 3, so a and b land in
            // columns 3 and 4. A tail with more fields than the header is dropped, and an empty
            // tail still blanks the last column.
            val size = header.size
            val cells = Array(size) { "" }
            val timestampIndex = header.indexOf("timestamp")
            if (timestampIndex >= 0) {
                cells[timestampIndex] = timeMs.toString()
            }
            val reasonIndex = header.indexOf("trust_reason")
            if (reasonIndex >= 0) {
                cells[reasonIndex] = "phone_only"
            }
            val sysTimeIndex = header.indexOf("t_sys_ms")
            if (sysTimeIndex >= 0) {
                cells[sysTimeIndex] = timeMs.toString()
            }
            val parts = tail.split(',')
            val offset = header.size - parts.size
            if (offset >= 0) {
                parts.forEachIndexed { index, part ->
                    cells[index + offset] = part
                }
            }
            return cells.joinToString(",")
        }

        /**
         * The message comes first and the condition second; a false condition throws
         * IllegalArgumentException with that message.
         */
        fun checkArgument(message: String, condition: Boolean) {
            if (!condition) {
                throw IllegalArgumentException(message)
            }
        }

        /**
         * Compares the main looper with the current thread's looper by identity. A thread without
         * a looper gets null and fails too.
         */
        fun checkMainThread() {
            if (Looper.getMainLooper() !== Looper.myLooper()) {
                throw IllegalStateException("Must be called from the main thread.")
            }
        }

        /**
         * Zero passes; only a negative value throws, with no message.
         */
        fun checkNonNegative(value: Int) {
            if (value < 0) {
                throw IllegalArgumentException()
            }
        }

        /**
         * The byte count is checked first, so a length mismatch is reported before any hashing.
         * The digest is formatted as two lowercase hex digits per byte and compared with the
         * expected hash ignoring case; Formatter treats a negative byte as unsigned, so -1 prints
         * ff. Both failures throw DiskAssistFailure naming the file.
         */
        @Throws(DiskAssistFailure::class, NoSuchAlgorithmException::class)
        fun verifySha256(f: DiskAssistFile, data: ByteArray) {
            val length = data.size
            val size = f.size
            val name = f.name
            if (length != size) {
                throw DiskAssistFailure(name + ": size " + data.size + " != " + f.size)
            }
            val digest = MessageDigest.getInstance("SHA-256").digest(data)
            if (!digest.joinToString("") { "%02x".format(it) }.equals(f.sha256, ignoreCase = true)) {
                throw DiskAssistFailure(app.debuglog.Utils.concatTwo(name, ": sha256 mismatch"))
            }
        }

        fun requireNonNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        /**
         * Collects the phone-side link state into a Gate for formatGateLine. The stored mode
         * decides most fields: local_hu selects the head-unit path, and standard turns the hub off
         * for the fusion status. The map mode is local for local, hu for local_hu and net for
         * anything else.
         */
        fun buildGateState(context: Context, nowMs: Long): Gate {
            val hasKey = PairKeyManager.loadPairKey(context) != null
            val mode = OsrmSettings.getMode(context)
            val isHuMode = mode == "local_hu"
            val isStandard = mode == "standard"
            val hubEnabled = !isStandard
            val linkStatus = ConnectionTracker.getLinkStatus(nowMs, hasKey)
            var host = AppState.foundIp
            if (host == null) {
                host = OsrmSettings.getBaseUrl(context).removePrefix("http://")
                    .substringBefore('/').substringBefore(':').takeIf { !it.isBlank() }
            }
            // The ARP lookup runs only with a pair key outside head-unit mode; otherwise both
            // values are "-".
            val (arp, arpDevice) = if (hasKey && !isHuMode) StatusUtils.lookupMacAddress(host) else Pair("-", "-")
            val mapMode = if (mode != "local") (if (mode == "local_hu") "hu" else "net") else "local"
            val discovery = AppState.status.name.lowercase(Locale.ROOT)
            // In head-unit mode the configured host is shown as the IP and the link field is na.
            val ip = if (isHuMode) OsrmSettings.getHost(context) else AppState.foundIp
            val link = if (isHuMode) "na" else PhoneHubs.hub.status.code
            val fusionState = NetworkStateTracker.PRIMARY.currentStatus(hubEnabled)
            // Head-unit mode renames FUSION_OK and FUSION_DOWN to fusion_hu and fusion_hu_down.
            // Any other status, and every status outside that mode, keeps its own code.
            val fusionMode = if (!isHuMode) {
                fusionState.code
            } else if (fusionState == ScaleResult.FUSION_OK) {
                "fusion_hu"
            } else if (fusionState == ScaleResult.FUSION_DOWN) {
                "fusion_hu_down"
            } else {
                fusionState.code
            }
            // reason stays searching when no branch below matches, for example a head-unit link
            // state other than the three handled.
            var reason = "searching"
            if (isHuMode) {
                val huLink = ConnectionTracker.getHuLinkState(nowMs)
                if (!isStandard) {
                    if (huLink == HuLinkState.LINKED) {
                        reason = "link_ok"
                    } else if (huLink == HuLinkState.NEEDS_HU_MODE) {
                        reason = "key_rejected"
                    } else if (huLink == HuLinkState.NOT_ANSWERING) {
                        reason = "link_lost"
                    }
                } else {
                    reason = "release"
                }
            } else {
                // Outside head-unit mode the link-status reason is reported only in debug mode;
                // otherwise it is release.
                if (OsrmSettings.isDebugMode(context)) {
                    when (linkStatus) {
                        is NoKeyState -> reason = "no_key"
                        is RejectedState -> reason = "key_rejected"
                        is LinkedState -> reason = "link_ok"
                        is LostState -> reason = "link_lost"
                    }
                } else {
                    reason = "release"
                }
            }
            return Gate(
                hasKey, mapMode, discovery, ip, link, fusionMode, reason,
                FusionNetwork.via, FusionNetwork.defaultRoute(context), FusionNetwork.lastError,
                FusionNetwork.errorCount, arp, arpDevice ?: "-", FusionNetwork.queryCount,
                FusionGate.getState().label
            )
        }

        /**
         * The value is scaled by the display metrics and truncated by toInt, so 10 at density
         * 2.625 gives 26.25, returned as 26.
         */
        fun dpToPx(context: Context, dp: Int): Int =
            TypedValue.applyDimension(1, dp.toFloat(), context.resources.displayMetrics).toInt()

        /**
         * Prints the Gate as one # PHONE_GATE line of key:value pairs in a fixed order, ending
         * with the given time. The key flag becomes 1 or 0 and a null IP prints "-"; other fields
         * are appended as they are.
         */
        fun formatGateLine(g: Gate, timeMs: Long): String {
            val builder = StringBuilder("# PHONE_GATE=key:").append(if (g.hasKey) 1 else 0).append(",map:").append(g.map)
                .append(",disc:").append(g.disc).append(",ip:")
            val ip = g.ip
            return builder.append(ip ?: "-").append(",link:").append(g.link).append(",mm:").append(g.mm)
                .append(",why:").append(g.why).append(",via:").append(g.via).append(",dflt:").append(g.dflt)
                .append(",err:").append(g.err).append(",err_n:").append(g.errN).append(",arp:").append(g.arp)
                .append(",arp_dev:").append(g.arpDev).append(",qry:").append(g.qry).append(",fb:").append(g.fb)
                .append(",t:").append(timeMs).toString()
        }

        /**
         * An unresolved attribute gives defaultColor. A value backed by a resource id is loaded
         * through ContextCompat, and otherwise its data is used directly as the color.
         */
        fun resolveColorOrDefault(context: Context, attr: Int, defaultColor: Int): Int {
            val value = MaterialAttributes.resolve(context, attr)
            val color: Int? = if (value != null) {
                val resourceId = value.resourceId
                if (resourceId != 0) ContextCompat.getColor(context, resourceId) else value.data
            } else {
                null
            }
            if (color != null) {
                return color
            }
            return defaultColor
        }

        /**
         * Looks up the platform EmojiConsistency class by reflection. A missing class or method,
         * any Throwable, a null result, or a set holding anything but IntArray elements (null
         * included) gives an empty set. A non-empty result therefore contains only IntArray
         * elements.
         */
        fun getEmojiConsistencySet(): Set<*> = try {
            val result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet").invoke(null)
            if (result == null) {
                Collections.EMPTY_SET
            } else {
                val set = result as Set<*>
                if (set.any { it !is IntArray }) Collections.EMPTY_SET else set
            }
        } catch (throwable: Throwable) {
            Collections.EMPTY_SET
        }

        /**
         * Works in dp by dividing pixels by density. Portrait screens under 700 dp tall are
         * SMALL_PHONE. Otherwise width decides, and portrait screens or those with a short side
         * under 500 dp use the short side. So landscape 1280 x 800 keeps 1280 and is TABLET, a
         * landscape 800 x 400 uses 400 and is PHONE, and portrait 800 x 1280 uses 800 and is
         * SMALL_TABLET.
         */
        fun getDeviceType(context: Context): ScreenSize {
            val displayMetrics = context.resources.displayMetrics
            var width = displayMetrics.widthPixels.toFloat() / displayMetrics.density
            val height = displayMetrics.heightPixels.toFloat() / displayMetrics.density
            val landscape = context.resources.configuration.orientation == 2
            val shortSide = Math.min(width, height)
            val smallPhone = !landscape && height < 700.0f
            // the full width counts only for large screens in landscape
            if (shortSide < 500.0f || !landscape) {
                width = shortSide
            }
            return when {
                smallPhone -> ScreenSize.SMALL_PHONE
                width < 700.0f -> ScreenSize.PHONE
                width < 1200.0f -> ScreenSize.SMALL_TABLET
                width < 2000.0f -> ScreenSize.TABLET
                else -> ScreenSize.LARGE_TABLET
            }
        }
    }
}
