/*
 * Flushes the route tracker's window and logs either success or the caught exception.
 */
package app.tracking

import app.log.Logger
import app.strings.StringDecoder

suspend fun initLambda() {
    try {
        RouteTracker.flushWindow()
        Logger.instance.debug(StringDecoder.decode(-8854466056500558787L))
    } catch (e: Exception) {
        Logger.instance.error(e, StringDecoder.decode(-8854466254069054403L))
    }
}
