/*
 * Runs one two-argument callback chosen by kind, which is fixed when the instance is built. Kinds
 * 0 and 1 apply toolkit and module field updates to FytHiworldConnection. Kinds 2 and 3 handle
 * speed reports on LocationTracker. Kind 4 returns its Boolean argument, and every other kind adds
 * an element to a coroutine context.
 */
package app.buffer

import app.log.Logger
import app.strings.StringDecoder
import app.tracking.LocationTracker
import kotlin.coroutines.CoroutineContext

/**
 * kind picks the branch. Any value outside 0–6 takes the context-plus branch (kinds 7–10, copies of
 * kotlinx-coroutines internals, are in pending/).
 */
internal class CallbackDispatcher(val kind: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> app.buffer.FytHiworldConnection.run {
                val field = p1 as Int
                val value = p2 as IntArray?
                when (field) {
                    // Stores the first int as canId. A null or empty array leaves canId unchanged.
                    1000 -> value?.firstOrNull()?.let { canId = it }
                    // The counter and the byte feed change together under the frameBuffer lock.
                    1019 -> { synchronized(frameBuffer) { rawCount++; frameBuffer.feedBytes(value) } }
                }
                Unit
            }
        1 -> app.buffer.FytHiworldConnection.run {
                val field = p1 as Int
                // A null or empty array ends the branch without changing any state.
                val value = p2 as IntArray? ?: return@run Unit
                val rawValue = value.firstOrNull() ?: return@run Unit
                when (field) {
                    12 -> {
                        reverseState = rawValue
                        // Only 1 counts as reverse. Any other value, such as 0 or 2, is reported
                        // as non-reverse.
                        val kind = if (rawValue == 1) CarSourceKind.REVERSE else CarSourceKind.NON_REVERSE
                        CarSensorHub.applyStatus("fyt_hiworld", kind, rawValue = rawValue)
                    }
                    40 -> {
                        temperature = rawValue
                        // Raw values are tenths of a degree offset by 1000, so 1235 gives (1235 -
                        // 1000) / 10 = 23.5. Values outside 400..1800, that is outside -60 to 80,
                        // are still stored in temperature but are not reported.
                        val celsius = if (rawValue in 400..1800) (rawValue - 1000) / 10f else null
                        if (celsius != null) {
                            CarSensorHub.updateVehicleInfo("fyt_hiworld", externalTemp = celsius)
                        }
                    }
                }
                Unit
            }
        2 -> LocationTracker.run {
                val kmh = p1 as Float
                val ext = p2 as Float
                val ts = System.currentTimeMillis()
                try {
                    // Appends a timestamped speed line. Write or flush errors are dropped so that
                    // the earlier callback still runs.
                    logWriter?.write(
                        StringDecoder.decode(-8854879743455542211L) + ts +
                            StringDecoder.decode(-8854879863714626499L) + kmh +
                            StringDecoder.decode(-8854879915254234051L) + ext + "\n"
                    )
                    logWriter?.flush()
                } catch (e: Exception) {}
                // Passes the same values on to the callback that was set before this one.
                previousCallback?.invoke(kmh, ext)
                Unit
            }
        3 -> LocationTracker.run {
                val kmh = p1 as Float
                val ext = p2 as Float
                Logger.infoValues(StringDecoder.decode(-8854879966793841603L), kmh, ext)
                writeLog(
                    StringDecoder.decode(-8854880194427108291L),
                    String.format(StringDecoder.decode(-8854880215901944771L), kmh, ext)
                )
                reportSpeed()
                Unit
            }
        // The element is cast but not used. Only the Boolean is returned.
        4 -> { val k = p1 as Boolean; val v = p2 as (kotlin.coroutines.CoroutineContext.Element); k }
        5 -> (p1 as kotlin.coroutines.CoroutineContext).plus(p2 as kotlin.coroutines.CoroutineContext.Element)
        6 -> (p1 as kotlin.coroutines.CoroutineContext).plus(p2 as kotlin.coroutines.CoroutineContext.Element)
        else -> (p1 as kotlin.coroutines.CoroutineContext).plus(p2 as kotlin.coroutines.CoroutineContext.Element)
    }
}
