package app.debuglog

import android.content.ContentProviderClient
import android.content.Context
import android.content.res.TypedArray
import android.drm.DrmManagerClient
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.widget.Toast
import androidx.lifecycle.T_2
import androidx.lifecycle.Z_2
import androidx.lifecycle.c0_2
import androidx.lifecycle.p_2
import app.concurrent.ExecutorUtils
import app.model.ModelExtras
import app.settings.LogLineHandler
import app.strings.StringDecoder
import app.tracking.LocationTracker
import app.ui.BaseFragment
import app.ui.ScopeHost
import java.util.concurrent.ExecutorService

internal fun isNotNull(value: Any?): Boolean {
    return value != null
}

// Maps an HTTP method name to its 1-based position in NanoHTTPD's method list
internal fun parseHttpMethod(name: String?): Int {
    // A null name throws NullPointerException rather than IllegalArgumentException, so callers
    // that want a fallback must test for null first.
    if (name == null) throw NullPointerException("Name is null")
    return when (name) {
        "GET" -> 1
        "PUT" -> 2
        "POST" -> 3
        "DELETE" -> 4
        "HEAD" -> 5
        "OPTIONS" -> 6
        "TRACE" -> 7
        "CONNECT" -> 8
        "PATCH" -> 9
        "PROPFIND" -> 10
        "PROPPATCH" -> 11
        "MKCOL" -> 12
        "MOVE" -> 13
        "COPY" -> 14
        "LOCK" -> 15
        "UNLOCK" -> 16
        else -> throw IllegalArgumentException("No enum constant fi.iki.elonen.NanoHTTPD.Method.$name")
    }
}

/**
 * Null and unknown names both give 0, which no listed method uses because positions start at 1.
 */
internal fun parseHttpMethodOrDefault(name: String?): Int {
    if (name == null) return 0
    return try {
        parseHttpMethod(name)
    } catch (_: IllegalArgumentException) {
        0
    }
}

/**
 * Example: hash 1, value 0f, multiplier 31 gives 31. Int arithmetic wraps on overflow; 0f and -0f
 * give different bits, while every NaN gives the same bits.
 */
internal fun combineHash(
    hash: Int,
    value: Float,
    multiplier: Int
): Int {
    return (hash + java.lang.Float.floatToIntBits(value)) * multiplier
}

internal fun <T : Z_2> createWithExtras(
    factory: c0_2,
    modelClass: Class<T>,
    extras: ModelExtras
): Z_2 {
    return factory.a(modelClass)
}

internal fun lookupForOwner(
    key: Long,
    checked: ScopeHost,
    owner: ScopeHost
): p_2 {
    return T_2.d(owner)
}

/**
 * Example: (7, "id=", ";") gives "id=7;".
 */
internal fun concatIntString(number: Int, prefix: String, suffix: String): String {
    return java.lang.StringBuilder(prefix).append(number).append(suffix).toString()
}

fun getContextString(keyDummy: Long, context: android.content.Context, keyReal: Long): String {
    return StringDecoder.decode(keyReal)
}

/**
 * Only the prefix goes into sb; the decoded suffix is returned and never appended.
 */
fun appendDecodedString(keyPrefix: Long, sb: java.lang.StringBuilder, keySuffix: Long): String {
    sb.append(StringDecoder.decode(keyPrefix))
    return StringDecoder.decode(keySuffix)
}

fun concatWithTag(prefix: String, tag: BaseFragment, suffix: String): String {
    return java.lang.StringBuilder(prefix).append(tag).append(suffix).toString()
}

fun concatTwo(a: String, b: String): String = java.lang.StringBuilder(a).append(b).toString()
fun concatThree(a: String, b: String, c: String): String =
    java.lang.StringBuilder(a).append(b).append(c).toString()

/**
 * Returns the whole builder content, including text already there; "x=" with 5 and ';' gives
 * "x=5;".
 */
fun appendIntAndChar(sb: java.lang.StringBuilder, value: Int, char: Char): String {
    sb.append(value)
    sb.append(char)
    return sb.toString()
}

fun appendDecodedLong(sb: java.lang.StringBuilder, keyDummy: Long): String {
    sb.append(StringDecoder.decode(keyDummy))
    return sb.toString()
}

/**
 * Returns the builder rather than a String so callers can keep appending; (3, "a", "b") holds
 * "a3b".
 */
fun newBuilderWithInt(value: Int, start: String, suffix: String): java.lang.StringBuilder {
    return java.lang.StringBuilder(start)
        .append(value)
        .append(suffix)
}

fun newBuilderFromThree(a: String, b: String, c: String): java.lang.StringBuilder {
    return java.lang.StringBuilder(a)
        .append(b)
        .append(c)
}

/**
 * Toast.makeText needs a thread with a Looper, so call this from the main thread.
 */
fun showToast(messageKey: Long, context: android.content.Context, duration: Int) {
    Toast.makeText(context, StringDecoder.decode(messageKey), duration).show()
}

fun invokeCallback(
    a: Long,
    b: String,
    callback: app.settings.LogLineHandler,
    message: String
) {
    callback.invoke(message)
}

fun writeTrackerLog(key: Long, checked: String, tag: String, message: String) {
    LocationTracker.writeLog(tag, message)
}

fun appendChecked(
    a: Long,
    b: String,
    sb: java.lang.StringBuilder,
    suffix: String
) {
    sb.append(suffix)
}

fun appendDecodedAndInt(p1: Long, sb: java.lang.StringBuilder, p2: Int) {
    sb.append(StringDecoder.decode(p1))
    sb.append(p2)
}

fun appendDecodedAndString(p1: Long, sb: java.lang.StringBuilder, p2: String) {
    sb.append(StringDecoder.decode(p1))
    sb.append(p2)
}

/**
 * Null passes; any non-null value throws ClassCastException.
 */
internal fun requireNull(value: Any?) {
    if (value != null) throw java.lang.ClassCastException()
}

@Throws(Exception::class)
internal fun closeResource(value: AutoCloseable?) {
    // A null value matches no branch and throws IllegalArgumentException.
    when (value) {
        is AutoCloseable -> value.close()
        is ExecutorService -> ExecutorUtils.close(value)
        is TypedArray -> value.recycle()
        is MediaMetadataRetriever -> value.release()
        is MediaDrm -> value.release()
        is DrmManagerClient -> value.release()
        is ContentProviderClient -> value.release()
        else -> throw IllegalArgumentException()
    }
}

/**
 * The double uses Java's text form: 1.0 appends "1.0", and 1e7 appends "1.0E7".
 */
internal fun appendDoubleAndDecoded(
    sb: java.lang.StringBuilder,
    value: Double,
    keyDiv: Long
) {
    sb.append(value)
    sb.append(StringDecoder.decode(keyDiv))
}

internal fun appendFloatAndDecoded(
    sb: java.lang.StringBuilder,
    value: Float,
    keyDiv: Long
) {
    sb.append(value)
    sb.append(StringDecoder.decode(keyDiv))
}

internal fun appendIntAndDecoded(
    sb: java.lang.StringBuilder,
    value: Int,
    keyDiv: Long
) {
    sb.append(value)
    sb.append(StringDecoder.decode(keyDiv))
}

internal fun appendStringAndDecoded(
    sb: java.lang.StringBuilder,
    value: String,
    keyDiv: Long
) {
    sb.append(value)
    sb.append(StringDecoder.decode(keyDiv))
}
