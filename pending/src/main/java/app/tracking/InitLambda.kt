package app.tracking

import app.log.Logger
import app.strings.StringDecoder

suspend fun initLambda() {
    // Failures are logged and not rethrown, so callers never see them.
    try {
        CalibRepository.flushWindow()
        Logger.Companion.getInstance().debug(StringDecoder.decode(-8854466056500558787L))
    } catch (e: Exception) {
        Logger.Companion.getInstance().error(e, StringDecoder.decode(-8854466254069054403L))
    }
}
