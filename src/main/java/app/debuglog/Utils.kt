/*
 * Small static helpers that map HTTP method names to numbers, fold values into hashes, build
 * strings around StringBuilder, fetch text from StringDecoder and show a toast. Many entries are
 * alternate names that forward to another helper with the same arguments. Several parameters are
 * accepted but not read, and the comments below state which arguments actually matter.
 */
package app.debuglog

import android.content.ContentProviderClient
import android.content.Context
import android.content.res.TypedArray
import android.drm.DrmManagerClient
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.strings.StringDecoder

object Utils {

@JvmStatic
internal fun isNotNull(value: Any?): Boolean {
    return value != null
}

// Maps an HTTP method name to its 1-based position in NanoHTTPD's method list
@JvmStatic
internal fun parseHttpMethod(name: String?): Int {
    // Matching is exact: null throws NullPointerException, and an unknown or differently cased
    // name such as "get" throws IllegalArgumentException.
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
 * Returns 0 for null or for any name parseHttpMethod rejects; real methods start at 1, so 0 never
 * collides with one.
 */
@JvmStatic
internal fun parseHttpMethodOrDefault(name: String?): Int {
    if (name == null) return 0
    return try {
        parseHttpMethod(name)
    } catch (_: IllegalArgumentException) {
        0
    }
}

/**
 * Folds a float in by its raw IEEE bits, so 0.0f and -0.0f hash differently; e.g. hash 0, value
 * 1.0f and multiplier 31 give 0x3F800000 * 31, with Int overflow wrapping.
 */
@JvmStatic
internal fun combineHash(
    hash: Int,
    value: Float,
    multiplier: Int
): Int {
    return (hash + java.lang.Float.floatToIntBits(value)) * multiplier
}

/**
 * Only owner is read; key and checked are ignored, and the result is owner's lifecycleScope.
 */
@JvmStatic
fun lifecycleScopeOf(
    key: Long,
    checked: LifecycleOwner,
    owner: LifecycleOwner
): LifecycleCoroutineScope {
    return owner.lifecycleScope
}

@JvmStatic
internal fun concatIntString(number: Int, prefix: String, suffix: String): String {
    return java.lang.StringBuilder(prefix).append(number).append(suffix).toString()
}

/**
 * Returns the decoded text for keyReal; keyDummy and context are not read.
 */
@JvmStatic
fun getContextString(keyDummy: Long, context: android.content.Context, keyReal: Long): String {
    return StringDecoder.decode(keyReal)
}

/**
 * Appends the decoded keyPrefix to sb, but returns only the decoded keySuffix, which is not
 * appended.
 */
@JvmStatic
fun appendDecodedString(keyPrefix: Long, sb: java.lang.StringBuilder, keySuffix: Long): String {
    sb.append(StringDecoder.decode(keyPrefix))
    return StringDecoder.decode(keySuffix)
}

/**
 * The fragment is appended through its toString().
 */
@JvmStatic
fun concatWithTag(prefix: String, tag: Fragment, suffix: String): String {
    return java.lang.StringBuilder(prefix).append(tag).append(suffix).toString()
}

@JvmStatic
fun concatTwo(a: String, b: String): String = java.lang.StringBuilder(a).append(b).toString()
@JvmStatic
fun concatThree(a: String, b: String, c: String): String =
    java.lang.StringBuilder(a).append(b).append(c).toString()

/**
 * Mutates sb and returns its whole content, not only the added part; e.g. sb "a=" with 5 and ';'
 * returns "a=5;".
 */
@JvmStatic
fun appendIntAndChar(sb: java.lang.StringBuilder, value: Int, char: Char): String {
    sb.append(value)
    sb.append(char)
    return sb.toString()
}

/**
 * Like appendIntAndChar, this returns the entire builder content after appending.
 */
@JvmStatic
fun appendDecodedLong(sb: java.lang.StringBuilder, keyDummy: Long): String {
    sb.append(StringDecoder.decode(keyDummy))
    return sb.toString()
}

/**
 * Returns the builder itself so callers can keep appending.
 */
@JvmStatic
fun newBuilderWithInt(value: Int, start: String, suffix: String): java.lang.StringBuilder {
    return java.lang.StringBuilder(start)
        .append(value)
        .append(suffix)
}

@JvmStatic
fun newBuilderFromThree(a: String, b: String, c: String): java.lang.StringBuilder {
    return java.lang.StringBuilder(a)
        .append(b)
        .append(c)
}

/**
 * Toast.makeText and show need a thread with a Looper, usually the main thread.
 */
@JvmStatic
fun showToast(messageKey: Long, context: android.content.Context, duration: Int) {
    Toast.makeText(context, StringDecoder.decode(messageKey), duration).show()
}

/**
 * Only suffix is appended; a and b are not read.
 */
@JvmStatic
fun appendChecked(
    a: Long,
    b: String,
    sb: java.lang.StringBuilder,
    suffix: String
) {
    sb.append(suffix)
}

@JvmStatic
fun appendDecodedAndInt(p1: Long, sb: java.lang.StringBuilder, p2: Int) {
    sb.append(StringDecoder.decode(p1))
    sb.append(p2)
}

@JvmStatic
fun appendDecodedAndString(p1: Long, sb: java.lang.StringBuilder, p2: String) {
    sb.append(StringDecoder.decode(p1))
    sb.append(p2)
}

/**
 * Throws ClassCastException for any non-null value and simply returns for null.
 */
@JvmStatic
internal fun requireNull(value: Any?) {
    if (value != null) throw java.lang.ClassCastException()
}

/**
 * The four appendXAndDecoded helpers write the value and then the decoded separator, returning
 * nothing; callers read sb afterwards.
 */
@JvmStatic
@JvmName("appendDoubleAndDecoded")
internal fun appendDoubleAndDecoded(
    sb: java.lang.StringBuilder,
    value: Double,
    keyDiv: Long
) {
    sb.append(value)
    sb.append(StringDecoder.decode(keyDiv))
}

@JvmStatic
internal fun appendFloatAndDecoded(
    sb: java.lang.StringBuilder,
    value: Float,
    keyDiv: Long
) {
    sb.append(value)
    sb.append(StringDecoder.decode(keyDiv))
}

@JvmStatic
@JvmName("appendIntAndDecoded")
internal fun appendIntAndDecoded(
    sb: java.lang.StringBuilder,
    value: Int,
    keyDiv: Long
) {
    sb.append(value)
    sb.append(StringDecoder.decode(keyDiv))
}

/**
 * StringBuilder appends a null value as the text null.
 */
@JvmStatic
internal fun appendStringAndDecoded(
    sb: java.lang.StringBuilder,
    value: String?,
    keyDiv: Long
) {
    sb.append(value)
    sb.append(StringDecoder.decode(keyDiv))
}

// Helpers callers use under other names (R8 outlined them; kotlin.collections.c_2 named some).

/** Appends the value and the closing char, then returns the whole builder's content. */
@JvmStatic
fun appendAndClose(sb: java.lang.StringBuilder, value: Any?, end: Char): String =
    sb.append(value).append(end).toString()

/**
 * Same as appendAndClose; returns the full builder content.
 */
@JvmStatic
fun finishWith(sb: java.lang.StringBuilder, value: Any?, end: Char): String = appendAndClose(sb, value, end)

/**
 * appendIntAndClose and appendIntCharToString both forward to appendIntAndChar.
 */
@JvmStatic
fun appendIntAndClose(sb: java.lang.StringBuilder, value: Int, end: Char): String = appendIntAndChar(sb, value, end)

@JvmStatic
fun appendIntCharToString(sb: java.lang.StringBuilder, value: Int, end: Char): String = appendIntAndChar(sb, value, end)

@JvmStatic
fun appendIntThenDecoded(sb: java.lang.StringBuilder, value: Int, keyDiv: Long) = appendIntAndDecoded(sb, value, keyDiv)

/**
 * This overload returns the builder's full content, while the other appendDecoded returns Unit.
 */
@JvmStatic
fun appendDecoded(key: Long, sb: java.lang.StringBuilder, text: String): String {
    appendDecodedAndString(key, sb, text)
    return sb.toString()
}

@JvmStatic
fun appendDecoded(sb: java.lang.StringBuilder, text: String, keyDiv: Long) = appendStringAndDecoded(sb, text, keyDiv)

/**
 * Forwards to appendDecodedString, so only keyPrefix lands in sb and the decoded keySuffix is
 * returned.
 */
@JvmStatic
fun appendDecodedThenDecode(keyPrefix: Long, sb: java.lang.StringBuilder, keySuffix: Long): String =
    appendDecodedString(keyPrefix, sb, keySuffix)

@JvmStatic
fun appendDecodedToString(sb: java.lang.StringBuilder, key: Long): String = appendDecodedLong(sb, key)

/** Appends the decoded text and the error, then returns the whole builder's content. */
@JvmStatic
fun appendDecodedAndError(key: Long, sb: java.lang.StringBuilder, error: Throwable): String =
    sb.append(StringDecoder.decode(key)).append(error).toString()

/**
 * Forwards to appendChecked, so only suffix is appended.
 */
@JvmStatic
fun checkAndAppend(a: Long, b: String, sb: java.lang.StringBuilder, suffix: String) = appendChecked(a, b, sb, suffix)

/**
 * Forwards to getContextString; only keyReal affects the result.
 */
@JvmStatic
fun buildPrefKey(keyDummy: Long, context: Context, keyReal: Long): String = getContextString(keyDummy, context, keyReal)

/**
 * Forwards to lifecycleScopeOf, returning owner's lifecycleScope.
 */
@JvmStatic
fun createViewModelWithBundle(key: Long, checked: LifecycleOwner, owner: LifecycleOwner): LifecycleCoroutineScope =
    lifecycleScopeOf(key, checked, owner)

@JvmStatic
fun concatToBuilder(a: String, b: String, c: String): java.lang.StringBuilder = newBuilderFromThree(a, b, c)

/** The prefix, the value, then the closing char: ("/match/v1/", '/', "car") gives "/match/v1/car/". */
@JvmStatic
fun concatWithChar(prefix: String, end: Char, value: String?): String =
    java.lang.StringBuilder(prefix).append(value).append(end).toString()

/** The text followed by the number. */
@JvmStatic
fun concatStringInt(value: Int, text: String): String = text + value

/** Folds a string's hash into [hash] the way data classes do: (hash + s.hashCode()) * multiplier. */
@JvmStatic
fun hashString(value: String, hash: Int, multiplier: Int): Int = (hash + value.hashCode()) * multiplier

/**
 * Same folding as combineHash, by raw float bits.
 */
@JvmStatic
fun hashFloat(hash: Int, value: Float, multiplier: Int): Int = combineHash(hash, value, multiplier)

/**
 * Forwards to showToast with the caller's duration unchanged.
 */
@JvmStatic
fun showToastLong(messageKey: Long, context: Context, duration: Int) = showToast(messageKey, context, duration)

/**
 * Passes only message to log; a and b are not read.
 */
@JvmStatic
fun writeEntry(a: Long, b: String, log: (String) -> Unit, message: String) {
    log(message)
}
}
