/*
 * Flushes the route tracker's window, then writes the tracker state to both the logger and the
 * location tracker log. The flushed confidence is added only when a window came back. Any
 * exception is logged to both sinks and not rethrown.
 */
package app.tracking

import app.log.Logger
import app.strings.StringDecoder

suspend fun runDiagnosticsUpload() {
    try {
        val flushed = RouteTracker.flushWindow()
        val state = RouteTracker.describeState()
        Logger.deprecated(StringDecoder.decode(-8854881650421021635L) + state)
        LocationTracker.writeLog(tag = StringDecoder.decode(-8854881792154942403L), message = StringDecoder.decode(
            -8854881805039844291L) + state)
        // The flushed match confidence is logged only when flushWindow returned a window.
        if (flushed != null) {
            Logger.deprecated(StringDecoder.decode(-8854881843694549955L), flushed.confidence)
        }
    } catch (e: Exception) {
        // When e.message is null, Kotlin string concatenation appends the text "null" after the
        // decoded prefix.
        Logger.error(e, StringDecoder.decode(-8854882054147947459L))
        LocationTracker.writeLog(tag = StringDecoder.decode(-8854882213061737411L), message = StringDecoder.decode(-8854882225946639299L) + e.message)
    }
}
