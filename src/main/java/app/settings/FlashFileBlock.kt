package app.settings

import kotlinx.coroutines.CoroutineScope

/** VersionTask's other mode: ConfigFileLoader downloads the file [filename] and sends it to the module. */
class FlashFileBlock(
    private val fragment: SettingsFragment,
    private val filename: String,
    unused: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = ConfigFileLoader(fragment, filename).run()
}
