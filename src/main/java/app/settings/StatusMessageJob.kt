/*
 * Writes one status row on the settings page under a fixed decoded key. It shows the given text,
 * or a decoded fallback when the text is null.
 */
package app.settings

import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope

class StatusMessageJob(
    private val owner: SettingsFragment,
    private val text: String?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        owner.updateRow(
            StringDecoder.decode(-8855055794165005251L),
            text ?: StringDecoder.decode(-8855055871474416579L),
        )
    }
}
