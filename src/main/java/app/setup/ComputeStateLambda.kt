package app.setup

import app.strings.StringDecoder
import kotlin.collections.listOfNotNull

class ComputeStateLambda(
    private val owner: ConnectivityChecker,
    private val request: NetworkMode,
    private val allowCache: Boolean
) {

    suspend operator fun invoke(): SetupState {
        val strict = ConnectivityChecker.probe(owner,
            StringDecoder.decode(-8854686714740358083L),
            StringDecoder.decode(-8854686749100096451L)
        )

        // The fallback probe runs only when the primary probe fails. A primary success returns at
        // once with no error message.
        if (strict.success) {
            return SetupState(
                InternetState.PRIMARY_OK, true, false, System.currentTimeMillis(),
                request, allowCache, null
            )
        }

        val fallback = ConnectivityChecker.probe(owner,
            StringDecoder.decode(-8854686963848461251L),
            StringDecoder.decode(-8854686993913232323L)
        )
        val valid = fallback.success
        // A successful fallback marks the state FALLBACK_OK with valid true; otherwise the state
        // is UNREACHABLE.
        val state = if (valid) InternetState.FALLBACK_OK else InternetState.UNREACHABLE
        val ts = System.currentTimeMillis()

        // Messages from both probes are joined with nulls dropped. A blank result becomes null.
        val errorMsg = listOfNotNull<String>(strict.message, fallback.message)
            .joinToString(StringDecoder.decode(-8854687174301858755L))
            .ifBlank { null }

        return SetupState(state, false, valid, ts, request, allowCache, errorMsg)
    }
}
